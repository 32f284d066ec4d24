/*
 * Serializable popup menu entry holding its text, an icon path and a callback, all as plain
 * strings.
 */
package com.zaltador.android.data.model;

import java.io.Serializable;

public class JsPopupItem implements Serializable{
    private static final long serialVersionUID = -6180731304458742306L;
    /**
     * menuItem的文案
     */
    public String itemText;
    public String iconPath;
    public String callback;
    
}
