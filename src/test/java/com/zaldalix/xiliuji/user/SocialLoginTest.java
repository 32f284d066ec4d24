/*
 * Signs in with QQ, Weibo and WeChat on the login screen. Each test gives the SDK class its answer
 * before the tap, then waits for the screen to finish. It then checks that the current UserInfo
 * holds the id and key of the server user tied to that provider id. WeChat answers by starting
 * WXEntryActivity, which the test builds from that intent; with no answer set, the WeChat tap
 * shows the no-WeChat message.
 */
package com.zaldalix.xiliuji.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.AccessTokenKeeper;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** QQ, Weibo and WeChat sign-ins, completed through the stand-ins, sign the user in. */
public class SocialLoginTest extends UserTestCase {

    /**
     * Gives each test a fresh login screen.
     */
    private UserCenterActivity open() {
        return Robolectric.buildActivity(UserCenterActivity.class).setup().get();
    }

    /**
     * Looks up the server user that the provider id was tied to; if none was made, the null fails
     * at intValue.
     */
    private void assertSignedInAs(String provider, String id) {
        Integer uid = server.store.userData.socialUser(provider, id);
        assertEquals(uid.intValue(), UserInfo.getCurrentUserInfo().xlj_uid);
        assertEquals(server.store.user(uid).key, UserInfo.getCurrentUserInfo().xlj_ukey);
    }

    @Test
    public void qq() throws Exception {
        // The QQ answer carries the openid that the server ties to a user.
        Tencent.answerNextLogin(new JSONObject().put("openid", "QQOPEN1").put("access_token", "t1").put("expires_in", "7776000"));
        UserCenterActivity a = open();
        click(a, R.id.social_login_qq);
        waitFor(a::isFinishing);
        assertEquals(1, shadowOf(a).getResultCode());
        assertSignedInAs("qq", "QQOPEN1");
    }

    @Test
    public void weibo() {
        Bundle b = new Bundle();
        b.putString("uid", "5550001");
        b.putString("access_token", "wbtoken");
        b.putString("expires_in", "3600");
        // The Weibo answer is a bundle; its uid becomes the provider id checked below.
        SsoHandler.answerNextLogin(b);
        UserCenterActivity a = open();
        click(a, R.id.social_login_weibo);
        waitFor(a::isFinishing);
        assertSignedInAs("weibo", "5550001");
        // The Weibo token is also kept on the device and is still valid right after login.
        Oauth2AccessToken kept = AccessTokenKeeper.readAccessToken(a);
        assertEquals("wbtoken", kept.getToken());
        assertTrue(kept.isSessionValid());
    }

    @Test
    public void weixin() {
        SendAuth.Resp resp = new SendAuth.Resp();
        // The authorisation code is what the server records as the WeChat id, as the last check
        // shows.
        resp.code = "WXCODE9";
        WXAPIFactory.answerNext(resp);
        UserCenterActivity a = open();
        click(a, R.id.social_login_weixin);
        // WeChat answers by starting the app's entry activity
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), started.getComponent().getClassName());
        // Building the entry activity lets it hand the WeChat answer back, after which the login
        // screen finishes.
        Robolectric.buildActivity(WXEntryActivity.class, started).setup();
        waitFor(a::isFinishing);
        assertSignedInAs("weixin", "WXCODE9");
    }

    @Test
    public void noWeixinAppIsTold() {
        UserCenterActivity a = open();
        click(a, R.id.social_login_weixin);
        // No answer was set, so the tap is refused at once and the message is read without
        // waiting.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_weixin), toast());
    }
}
