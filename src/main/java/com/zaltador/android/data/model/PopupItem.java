/*
 * Popup menu entry holding an int icon resource that defaults to -1, its text and a
 * CokePopupWindow click listener; serializing an instance with a non-null listener needs that
 * listener to be serializable too.
 */
package com.zaltador.android.data.model;

import com.zaltador.helper.customview.CokePopupWindow;

import java.io.Serializable;

public class PopupItem implements Serializable{
    private static final long serialVersionUID = -2059731304458742306L;
    public int iconResource = -1;
    public String itemText;
    public CokePopupWindow.IOnPopItemClickListener onPopItemClickListener;
}
