package com.zaldalix.xiliuji.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zaldalix.xiliuji.processor.ThirdpartyAuthManager;
import com.zaldalix.xiliuji.processor.URLManager;
import com.zaldalix.xiliuji.processor.UserProcessor;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat calls this activity back with the answer to the app's request. ThirdpartyAuthManager sets
 * the static fields before it sends the request: type 0 is a sign-in, whose code is posted to
 * WEIXIN_SERVER_URL and ends in userListener (tag 102); type 1 is a share, whose result is shown.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public static UserProcessor.Listener userListener;
    public static Activity activity;
    public static int type;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, ThirdpartyAuthManager.WEIXIN_APP_KEY, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (type == 0) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
                login(((SendAuth.Resp) resp).code);
            } else if (userListener != null) {
                userListener.onFail(ThirdpartyAuthManager.ERROR_CODE_WEIXIN_INTERNAL_FAIL,
                        ThirdpartyAuthManager.API_TAG_WEIXIN_LOGIN);
            }
        } else {
            String msg = resp.errCode == BaseResp.ErrCode.ERR_OK ? "分享成功"
                    : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "分享已取消" : "分享失败";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    private static void login(String code) {
        final UserProcessor.Listener listener = userListener;
        final int tag = ThirdpartyAuthManager.API_TAG_WEIXIN_LOGIN;
        RequestParams params = new RequestParams();
        params.add("code", code);
        new AsyncHttpClient().post(activity, URLManager.toServer(ThirdpartyAuthManager.WEIXIN_SERVER_URL),
                URLManager.addUserCookie(), params, null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            int code = response.getInt("code");
                            if (code == 0) {
                                UserProcessor.getInstance().setLoginKey(response, false);
                                if (listener != null) {
                                    listener.onSuccess(tag);
                                }
                            } else if (listener != null) {
                                listener.onFail(code, tag);
                            }
                        } catch (JSONException e) {
                            if (listener != null) {
                                listener.onFail(-99999, tag);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (listener != null) {
                            listener.onFail(-99998, tag);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (listener != null) {
                            listener.onFail(-99998, tag);
                        }
                    }
                });
    }
}
