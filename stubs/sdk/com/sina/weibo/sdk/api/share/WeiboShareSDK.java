/*
 * Stand-in for the Weibo SDK (not the real library): makes the share API. This device has no Weibo app: isWeiboAppInstalled()
 * is false and nothing is sent, unless a test has called answerNextShare(errCode, errMsg): then the
 * app counts as installed and the next sendRequest() answers, on the main looper, with that result
 * to the handler last given to handleWeiboResponse().
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class WeiboShareSDK {
    private static BaseResponse nextShare;

    public static void answerNextShare(int errCode, String errMsg) {
        nextShare = new BaseResponse();
        nextShare.errCode = errCode;
        nextShare.errMsg = errMsg;
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            private IWeiboHandler.Response handler;

            @Override
            public boolean isWeiboAppInstalled() {
                return nextShare != null;
            }

            @Override
            public int getWeiboAppSupportAPI() {
                return nextShare != null ? 1 : -1;
            }

            @Override
            public boolean registerApp() {
                return nextShare != null;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response h) {
                handler = h;
                return false;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                final BaseResponse answer = nextShare;
                nextShare = null;
                if (answer == null) {
                    return false;
                }
                answer.transaction = request.transaction;
                final IWeiboHandler.Response h = handler;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (h != null) {
                            h.onResponse(answer);
                        }
                    }
                });
                return true;
            }
        };
    }
}
