package com.zaltador.android.core;

import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.zaltador.helper.customview.CokePopupWindow;

/**
 * [带Fragment的Activity基类] Hosts the pop menu that its web fragments bind
 * (BaseWebFragment.bindPopMenu) and shows it on the menu key.
 */
public class BaseFragmentActivity extends FragmentActivity {

	protected CokePopupWindow mPopMenu;

	public void showToast(final String msg, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseFragmentActivity.this, msg, duration).show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mPopMenu != null && keyCode == KeyEvent.KEYCODE_MENU) {
			View rootView = getWindow().getDecorView().getRootView();
			if (rootView != null) {
				mPopMenu.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
