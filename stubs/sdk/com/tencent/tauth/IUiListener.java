/* Stand-in for the QQ (Tencent) SDK (not the real library): the listener of a sign-in or share. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
