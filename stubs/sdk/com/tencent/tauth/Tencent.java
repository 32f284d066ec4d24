/*
 * Stand-in for the QQ (Tencent) SDK's Tencent (not the real library): only the members the app
 * calls. This device has no QQ: a sign-in or share is cancelled, unless a test has first called
 * answerNextLogin / answerNextShare, whose values the next call then completes with. Listeners are
 * called on the main looper, as the SDK does after its own screen closes.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Tencent {
    private static Object nextLogin;
    private static Object nextShare;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** For a test: the next login completes with this result (a JSONObject), or fails with a UiError. */
    public static void answerNextLogin(Object result) {
        nextLogin = result;
    }

    /** For a test: the next share completes with this result, or fails with a UiError. */
    public static void answerNextShare(Object result) {
        nextShare = result;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Object answer = nextLogin;
        nextLogin = null;
        deliver(answer, listener);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Object answer = nextShare;
        nextShare = null;
        deliver(answer, listener);
    }

    /** Results come back through deliver(); a returning activity result carries nothing more. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }

    private static void deliver(final Object answer, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (answer == null) {
                    listener.onCancel();
                } else if (answer instanceof UiError) {
                    listener.onError((UiError) answer);
                } else {
                    listener.onComplete(answer);
                }
            }
        });
    }
}
