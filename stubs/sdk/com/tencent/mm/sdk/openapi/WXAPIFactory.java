/*
 * Stand-in for the WeChat SDK (not the real library): makes the WeChat API. This device has no WeChat: isWXAppInstalled() and
 * isWXAppSupportAPI() are false and nothing is sent, unless a test has called answerNext(resp): then WeChat counts as
 * installed, and the next sendReq() starts the app's <package>.wxapi.WXEntryActivity as WeChat
 * would; its handleIntent() hands that answer (with the request's transaction, and for a sign-in
 * its state) to onResp.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
    private static final String EXTRA_ANSWER = "wx_standin_answer";
    private static BaseResp nextAnswer;
    private static BaseResp sentAnswer;

    /** For a test: the next request is answered with resp (e.g. a SendAuth.Resp with its code). */
    public static void answerNext(BaseResp resp) {
        nextAnswer = resp;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                return nextAnswer != null;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return nextAnswer != null;
            }

            @Override
            public boolean registerApp(String id) {
                return nextAnswer != null;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                BaseResp answer = nextAnswer;
                nextAnswer = null;
                if (answer == null) {
                    return false;
                }
                answer.transaction = req.transaction;
                if (req instanceof SendAuth.Req && answer instanceof SendAuth.Resp) {
                    ((SendAuth.Resp) answer).state = ((SendAuth.Req) req).state;
                }
                sentAnswer = answer;
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.putExtra(EXTRA_ANSWER, true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.getBooleanExtra(EXTRA_ANSWER, false) || sentAnswer == null) {
                    return false;
                }
                BaseResp answer = sentAnswer;
                sentAnswer = null;
                handler.onResp(answer);
                return true;
            }
        };
    }
}
