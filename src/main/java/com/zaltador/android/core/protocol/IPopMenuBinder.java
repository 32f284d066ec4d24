/*
 * Receives popups whose script sets pop_by_menu, so the host attaches them itself.
 */
package com.zaltador.android.core.protocol;

import com.zaltador.helper.customview.CokePopupWindow;

public interface IPopMenuBinder {

	/**
	 * 通知宿主绑定菜单到对应的事件上
	 * 
	 * @param popupWindow
	 */
	public void bindPopMenu(CokePopupWindow popupWindow);
}
