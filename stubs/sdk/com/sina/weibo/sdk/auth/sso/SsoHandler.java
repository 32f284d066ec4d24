/*
 * Stand-in for the Weibo SDK (not the real library): the sign-in through the Weibo app. This device has no Weibo app, so
 * isWeiboAppInstalled() is false, unless a test has called answerNextLogin: then the app counts as
 * installed and the next authorize() completes with the test's values (or with its exception).
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    private static Object nextLogin;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    /** For a test: a Bundle (uid, access_token, expires_in in seconds, refresh_token) or a WeiboException. */
    public static void answerNextLogin(Object result) {
        nextLogin = result;
    }

    public boolean isWeiboAppInstalled() {
        return nextLogin != null;
    }

    public void authorize(final WeiboAuthListener listener) {
        final Object answer = nextLogin;
        nextLogin = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer instanceof Bundle) {
                    listener.onComplete((Bundle) answer);
                } else if (answer instanceof WeiboException) {
                    listener.onWeiboException((WeiboException) answer);
                } else {
                    listener.onCancel();
                }
            }
        });
    }

    /** The result has already been delivered by authorize(). */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
