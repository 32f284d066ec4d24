/*
 * Handles login and sharing through the QQ, Weibo and WeChat SDKs for the app. For QQ and Weibo
 * login, the token data the SDK returns is posted as form fields to a backend endpoint. A reply
 * whose "code" is 0 stores the login key through UserProcessor and calls listener.onSuccess with
 * the provider's API tag; any other outcome calls onFail with a code. WeChat login only sends an
 * auth request and hands the listener and activity to static fields on WXEntryActivity, so its
 * result is delivered there. regToWxapp must run before any WeChat call, because it creates the
 * shared static iwxapi. The share methods build provider-specific messages from caller strings
 * plus the launcher icon.
 */
package com.zaldalix.xiliuji.processor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zaltador.android.tools.system.ImageUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the two static SDK handles; every entry point is a static method, so
 * callers never create an instance.
 */
public class ThirdpartyAuthManager {
    /**
     * Tags passed back in every listener callback, so one listener can tell which provider's login
     * has finished.
     */
    public static final int API_TAG_WEIBO_LOGIN = 101;
    public static final int API_TAG_WEIXIN_LOGIN = 102;
    public static final int API_TAG_QQ_LOGIN = 103;

    /**
     * Local negative codes passed to onFail when the flow stops before a usable server reply. A
     * server reply with a nonzero "code" passes that server value through unchanged instead.
     */
    public static final int ERROR_CODE_WEIXIN_NOT_INSTALL = -9993;
    public static final int ERROR_CODE_WEIXIN_INTERNAL_FAIL = -9992;
    public static final int ERROR_CODE_WEIBO_NOT_INSTALL = -9991;
    public static final int ERROR_CODE_WEIBO_INTERNAL_FAIL = -9997;
    public static final int ERROR_CODE_WEIBO_CODE_FAIL = -9999;
    public static final int ERROR_CODE_WEBIO_CANCEL = -9998;
    public static final int ERROR_CODE_QQ_INTERNAL_FAIL = -9994;
    public static final int ERROR_CODE_QQ_CANCEL = -9995;
    public static final int ERROR_CODE_QQ_CODE_FAIL = -9996;

    /**
     * Backend endpoints; each is passed through URLManager.toServer before posting, so the stored
     * string is not necessarily the final address.
     */
    private static final String WEIBO_SERVIER_URL = "https://www.oauth-backend.example/api/oauth/weibo?_fmt=json&_t=app";
    private static final String QQ_SERVER_URL = "https://www.oauth-backend.example/api/oauth/qq?_fmt=json&_t=app";
    /**
     * Comma-separated Weibo permission list, used to build AuthInfo in both login and share.
     */
    private static final String WEIBO_ACCESS_SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "invitation_write";
    private static final String WEIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    public static final String WEIXIN_SERVER_URL = "https://www.oauth-backend.example/api/oauth/weixin?_fmt=json&_t=app";

    /**
     * Assigned afresh by every startWeiboLogin call and kept in a static field so the handler
     * outlives the method call.
     */
    public static SsoHandler ssoHandler;
    /**
     * Null until regToWxapp runs; startWeixinLogin reads it directly, so calling that first throws
     * a NullPointerException.
     */
    public static IWXAPI iwxapi;

    public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";

    public static final String WEIXIN_APP_KEY = "YOUR_WEIXIN_APP_ID";

    public static final String QQ_APP_KEY = "YOUR_QQ_APP_ID";

    /**
     * 进行QQ登陆
     *
     * @param activity
     * @param listener 不为null，则会将数据回传供调用者使用
     */
    public static void startQQLogin(final Activity activity, final UserProcessor.Listener listener) {
        // A new Tencent instance is created per login, built on the application context rather
        // than the activity.
        Tencent mTencent = Tencent.createInstance(QQ_APP_KEY, activity.getApplicationContext());
        mTencent.login(activity, "get_user_info", new IUiListener() {
            @Override
            public void onComplete(Object o) {
                try {
                    RequestParams params = new RequestParams();
                    // The SDK result is cast to JSONObject, and each key is copied as a string
                    // form field. For example {"openid":"a","access_token":"b"} is posted as
                    // openid=a&access_token=b, so the server receives whatever fields the SDK
                    // returned.
                    JSONObject jsonObject = (JSONObject) o;
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // getString can throw JSONException, which lands in the outer catch and
                        // reports ERROR_CODE_QQ_INTERNAL_FAIL without any request being sent.
                        params.add(key, jsonObject.getString(key));
                    }
                    //显示loading
                    if (activity instanceof UserCenterActivity) {
                        ((UserCenterActivity) activity).showLoading();
                    }
                    // A fresh client is made per request; the response handler below is the only
                    // place the outcome is reported.
                    AsyncHttpClient client = new AsyncHttpClient();
                    // Posts with the user cookie from URLManager.addUserCookie and a null content
                    // type; the JsonHttpResponseHandler parses the body into a JSONObject before
                    // the callbacks run.
                    client.post(activity, URLManager.toServer(QQ_SERVER_URL), URLManager.addUserCookie(), params, null, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            try {
                                // getInt throws if "code" is absent or not numeric, which routes
                                // to the catch and reports -99999.
                                int code = response.getInt("code");
                                if (listener != null) {
                                    // Only code 0 counts as success. The login key is stored
                                    // before onSuccess so the listener can rely on it already
                                    // being saved.
                                    if (code == 0) {
                                        UserProcessor.getInstance().setLoginKey(response, false);
                                        listener.onSuccess(API_TAG_QQ_LOGIN);
                                    } else {
                                        listener.onFail(code, API_TAG_QQ_LOGIN);
                                    }
                                }
                            } catch (JSONException e) {
                                // A reply that parsed as JSON but lacks a usable "code" is
                                // reported as -99999.
                                if (listener != null) {
                                    listener.onFail(-99999, API_TAG_QQ_LOGIN);
                                }
                            }
                        }

                        // Both onFailure overloads, one for a JSON error body and one for a raw
                        // string body, report the same -99998. The HTTP status is therefore not
                        // visible to the listener.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (listener != null) {
                                listener.onFail(-99998, API_TAG_QQ_LOGIN);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            if (listener != null) {
                                listener.onFail(-99998, API_TAG_QQ_LOGIN);
                            }
                        }
                    });
                } catch (JSONException e) {
                    listener.onFail(ERROR_CODE_QQ_INTERNAL_FAIL, API_TAG_QQ_LOGIN);
                }
            }

            // An SDK-side error maps to ERROR_CODE_QQ_INTERNAL_FAIL; no request reaches the
            // backend.
            @Override
            public void onError(UiError uiError) {
                listener.onFail(ERROR_CODE_QQ_INTERNAL_FAIL, API_TAG_QQ_LOGIN);
            }

            // User cancellation maps to ERROR_CODE_QQ_CANCEL.
            @Override
            public void onCancel() {
                listener.onFail(ERROR_CODE_QQ_CANCEL, API_TAG_QQ_LOGIN);
            }
        });
    }

    /**
     * Fills the Bundle keys the Tencent SDK reads for a share card, using the caller's title,
     * summary, link and image URL. The share result goes only to the caller-supplied mListener;
     * nothing here reports it.
     */
    public static void startQQShare(Activity context, Tencent mTencent, IUiListener mListener,
                                    String schoolLogo, String schoolName, String schoolDesc, String schoolUrl) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", schoolName);
        params.putString("summary", schoolDesc);
        params.putString("targetUrl", schoolUrl);
        params.putString("imageUrl", schoolLogo);
        params.putString("appName", "西留记");
        params.putInt("cflag", 2);
        mTencent.shareToQQ(context, params, mListener);
    }

    /**
     * 进行微博登陆
     *
     * @param activity
     * @param listener 不为null，则会将数据回传供调用者使用
     */
    public static void startWeiboLogin(final Activity activity, final UserProcessor.Listener listener) {
        // The app key, redirect URL and scope together identify this app to the Weibo
        // authorization flow.
        AuthInfo authInfo = new AuthInfo(activity, WEIBO_APP_KEY
                , WEIBO_REDIRECT_URL, WEIBO_ACCESS_SCOPE);
        ssoHandler = new SsoHandler(activity, authInfo);
        // If the Weibo app is absent, fails at once with ERROR_CODE_WEIBO_NOT_INSTALL and never
        // calls authorize.
        if(!ssoHandler.isWeiboAppInstalled()){
            listener.onFail(ERROR_CODE_WEIBO_NOT_INSTALL, API_TAG_WEIBO_LOGIN);
        }else {
            ssoHandler.authorize(new WeiboAuthListener() {
                @Override
                public void onComplete(Bundle bundle) {
                    Log.d("com.zaldalix.xiliuji.th", "weibo done");
                    // The token fields are read from the Bundle that the SDK delivers on
                    // completion.
                    Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(bundle);
                    // The token is stored only after isSessionValid accepts it, so an invalid
                    // token does not replace the saved one.
                    if (mAccessToken.isSessionValid()) {
                        AccessTokenKeeper.writeAccessToken(activity, mAccessToken);
                        RequestParams params = new RequestParams();
                        // The four token fields are posted as strings; expires_in is the string
                        // form of getExpiresTime().
                        params.add("uid", mAccessToken.getUid());
                        params.add("access_token", mAccessToken.getToken());
                        params.add("expires_in", mAccessToken.getExpiresTime() + "");
                        params.add("refresh_token", mAccessToken.getRefreshToken());
                        //显示loading
                        if (activity instanceof UserCenterActivity) {
                            ((UserCenterActivity) activity).showLoading();
                        }
                        //请求服务器，完成登陆
                        AsyncHttpClient client = new AsyncHttpClient();
                        // Same request and reply handling as the QQ flow, only tagged
                        // API_TAG_WEIBO_LOGIN.
                        client.post(activity, URLManager.toServer(WEIBO_SERVIER_URL), URLManager.addUserCookie(), params, null, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    // A missing or non-numeric "code" is caught below and reported
                                    // as -99999.
                                    int code = response.getInt("code");
                                    if (listener != null) {
                                        // Only code 0 stores the login key and reports success;
                                        // other server codes are passed to onFail unchanged.
                                        if (code == 0) {
                                            UserProcessor.getInstance().setLoginKey(response, false);
                                            listener.onSuccess(API_TAG_WEIBO_LOGIN);
                                        } else {
                                            listener.onFail(code, API_TAG_WEIBO_LOGIN);
                                        }
                                    }
                                } catch (JSONException e) {
                                    if (listener != null) {
                                        listener.onFail(-99999, API_TAG_WEIBO_LOGIN);
                                    }
                                }
                            }

                            // Transport or HTTP errors, with either a JSON or a string body, both
                            // report -99998.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                if (listener != null) {
                                    listener.onFail(-99998, API_TAG_WEIBO_LOGIN);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                if (listener != null) {
                                    listener.onFail(-99998, API_TAG_WEIBO_LOGIN);
                                }
                            }
                        });
                    } else {
                        // A token rejected by isSessionValid ends the flow with
                        // ERROR_CODE_WEIBO_CODE_FAIL, and no server call is made.
                        listener.onFail(ERROR_CODE_WEIBO_CODE_FAIL, API_TAG_WEIBO_LOGIN);
                    }
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    Log.d("com.zaldalix.xiliuji.th", "weibo failed");
                    if (listener != null) {
                        listener.onFail(ERROR_CODE_WEIBO_INTERNAL_FAIL, API_TAG_WEIBO_LOGIN);
                    }
                }

                @Override
                public void onCancel() {
                    Log.d("com.zaldalix.xiliuji.th", "weibo cancel");
                    if (listener != null) {
                        listener.onFail(ERROR_CODE_WEBIO_CANCEL, API_TAG_WEIBO_LOGIN);
                    }
                }
            });
        }
    }

    /**
     * 进行微博分享
     *
     * @param mWeiboShareAPI
     * @param context
     * @param schoolName
     * @param schoolDesc
     * @param schoolUrl
     */
    public static void startWeiboShare(IWeiboShareAPI mWeiboShareAPI, Activity context, String schoolName, String schoolDesc, String schoolUrl) {
        // Sharing goes ahead only when the Weibo app is installed; otherwise a toast is shown and
        // nothing is sent.
        boolean installed = mWeiboShareAPI.isWeiboAppInstalled();
        mWeiboShareAPI.getWeiboAppSupportAPI();
        if (installed) {
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            // The message carries three parts: the school name as text, the launcher icon as an
            // image, and a webpage card linking to schoolUrl.
            weiboMessage.textObject = getTextObj(schoolName);
            weiboMessage.imageObject = getImageObj(context);
            weiboMessage.mediaObject = getWebpageObj(context, schoolUrl, schoolName, schoolDesc);

            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // The current time in milliseconds serves as the transaction id, so requests made in
            // different milliseconds get distinct ids.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;
            new AuthInfo(context, WEIBO_APP_KEY
                    , WEIBO_REDIRECT_URL, WEIBO_ACCESS_SCOPE);
            Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(context);
            if (accessToken != null) {
                accessToken.getToken();
            }
            // Hands the request to the Weibo app; the share outcome is not observed in this
            // method.
            mWeiboShareAPI.sendRequest(context, request);
        } else {
            Toast.makeText(context, "分享请先安装微博客户端", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps plain text in the SDK's TextObject.
     */
    private static TextObject getTextObj(String contentText) {
        TextObject textObject = new TextObject();
        textObject.text = contentText;
        return textObject;
    }

    /**
     * Converts the launcher icon drawable to a Bitmap through ImageUtil before attaching it.
     */
    private static ImageObject getImageObj(Activity context) {
        ImageObject imageObject = new ImageObject();
        Drawable logo = context.getResources().getDrawable(R.drawable.launcher_icon);
        imageObject.setImageObject(ImageUtil.drawableToBitmap(logo));
        return imageObject;
    }

    /**
     * Builds the link card. identify is a new GUID on every call, the thumbnail is the launcher
     * icon, and defaultText repeats the title.
     */
    private static WebpageObject getWebpageObj(Activity context, String schoolUrl, String schoolName, String schoolDesc) {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = schoolName;
        mediaObject.description = schoolDesc;
        Drawable logo = context.getResources().getDrawable(R.drawable.launcher_icon);
        mediaObject.setThumbImage(ImageUtil.drawableToBitmap(logo));
        mediaObject.actionUrl = schoolUrl;
        mediaObject.defaultText = mediaObject.title;
        return mediaObject;
    }

    /**
     * 进行微信登陆
     *
     * @param activity
     * @param listener
     */
    public static void startWeixinLogin(Activity activity, final UserProcessor.Listener listener) {
        // Depends on regToWxapp having set iwxapi. A missing WeChat app reports
        // ERROR_CODE_WEIXIN_NOT_INSTALL straight away.
        if (!iwxapi.isWXAppInstalled()) {
            listener.onFail(ERROR_CODE_WEIXIN_NOT_INSTALL, API_TAG_WEIXIN_LOGIN);
        } else {
            final SendAuth.Req req = new SendAuth.Req();
            // Requests the user-info scope; state is a fixed string sent along with the request.
            req.scope = "snsapi_userinfo";
            req.state = "xiuliuji_social_login";
            // The listener and activity are parked in static fields of WXEntryActivity, because
            // the login result arrives there rather than here.
            WXEntryActivity.userListener = listener;
            WXEntryActivity.activity = activity;
            //设置当前请求为登陆请求
            WXEntryActivity.type = 0;
            // type has already been set to 0 at this point, so the response handler treats the
            // reply as a login.
            iwxapi.sendReq(req);
        }
    }

    /**
     * 进行微信分享
     *
     * @param context
     * @param iwxapi
     * @param isTimeline 进行朋友圈分享
     * @param schoolName 分享的学校名
     * @param schoolDesc 分享的学校描述
     * @param schoolUrl  分享的学校页面链接
     */
    public static void startWeixinShare(Activity context, IWXAPI iwxapi, boolean isTimeline, String schoolName, String schoolDesc, String schoolUrl) {

        // Shares only when the app is installed and supports the API. The else branches test
        // installation first, so a missing app always shows the install message even if the API
        // check would fail too.
        if (iwxapi.isWXAppInstalled() && iwxapi.isWXAppSupportAPI()) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = schoolUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = schoolName;
            msg.description = schoolDesc;
            // The thumbnail is decoded just to produce bytes, so bmpToByteArray is told to recycle
            // it.
            Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher_icon);
            msg.thumbData = bmpToByteArray(thumb, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Produces a tagged id, e.g. "webpage" followed by the millisecond clock, such as
            // webpage12345 at time 12345.
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            // isTimeline chooses between the timeline scene and a chat session.
            req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

            //设置当前请求为分享请求
            WXEntryActivity.type = 1;
            // type has been set to 1 before sending, so WXEntryActivity handles the reply as a
            // share.
            iwxapi.sendReq(req);
        } else if (!iwxapi.isWXAppInstalled()) {
            Toast.makeText(context, "微信分享需要安装微信客户端", Toast.LENGTH_LONG).show();
        } else if (!iwxapi.isWXAppSupportAPI()) {
            Toast.makeText(context, "您的微信客户端版本过低，请升级后重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 进行分享操作前，需先进行注册
     *
     * @param activity 分享进入的界面
     */
    public static void regToWxapp(Activity activity) {
        // Each call replaces the static iwxapi, then registers the same app id with WeChat.
        iwxapi = WXAPIFactory.createWXAPI(activity, WEIXIN_APP_KEY, true);
        iwxapi.registerApp(WEIXIN_APP_KEY);
    }

    public static String buildTransaction(final String type) {
        // A null type yields only the millisecond count; otherwise the count is appended to the
        // type text.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * BMP转byte数组
     *
     * @param bmp          待转bmp
     * @param needRecycler 是否需要recycler bmp
     * @return 转换后的byte数组
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycler) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling happens after compress has written the bytes. When needRecycler is true, the
        // caller must not use bmp afterwards.
        if (needRecycler) {
            bmp.recycle();
        }

        // The byte array is taken before close. Any exception from close is only printed, so the
        // result is still returned.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
