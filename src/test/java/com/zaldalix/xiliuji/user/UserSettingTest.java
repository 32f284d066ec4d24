/*
 * Tests the user settings screen for a signed-in account whose nickname, mail and signature are
 * set on the server. open seeds that account and waits for the screen to show it, and each test
 * then changes one thing. The avatar goes through pick and crop results and is uploaded; the
 * nickname comes back from its editor and is saved; the gender is chosen in a dialog; QQ is bound
 * to the same user; and logout clears the user. Results from started activities are delivered by
 * hand with receiveResult.
 */
package com.zaldalix.xiliuji.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.zaldalix.xiliuji.ui.activities.UserChangeNameActivity;
import com.zaldalix.xiliuji.ui.activities.UserSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import xiliuji.server.Store;

/** The settings screen shows the server's profile and saves avatar, nickname, gender; logout. */
public class UserSettingTest extends UserTestCase {

    /**
     * Set by open; each test uses it to check what reached the server.
     */
    private Store.User me;

    private UserSettingActivity open() throws Exception {
        me = loggedIn("13600000004", "pass123");
        me.nickName = "旧名字";
        me.email = "me@example.com";
        me.meta.put("signature", "你好");
        UserSettingActivity a = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        // Waits for the profile to arrive from the server, then checks the mail and signature that
        // came with it.
        waitFor(() -> "旧名字".equals(((TextView) a.findViewById(R.id.user_name)).getText().toString()));
        assertEquals("me@example.com", ((TextView) a.findViewById(R.id.user_email)).getText().toString());
        assertEquals("你好", ((TextView) a.findViewById(R.id.user_signature)).getText().toString());
        return a;
    }

    @Test
    public void avatarIsCroppedAndUploaded() throws Exception {
        UserSettingActivity a = open();
        click(a, R.id.section_avatar);
        ShadowActivity sa = shadowOf(a);
        // The first request picks an image; answering it with a content URI leads the screen to
        // ask for a crop.
        Intent pick = sa.getNextStartedActivityForResult().intent;
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = sa.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries a 30 by 30 red bitmap in its data extra.
        Bitmap photo = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The upload is asynchronous; the avatar becomes the server's http URL once it is done.
        waitFor(() -> UserInfo.getCurrentUserInfo().mAvatar.startsWith("http"));
        assertEquals(me.avatar, UserInfo.getCurrentUserInfo().mAvatar);
        // Reads the uploaded image back over HTTP; a non-empty body shows the upload reached the
        // server.
        try (java.io.InputStream in = new java.net.URL(me.avatar).openStream()) {
            assertTrue(in.readAllBytes().length > 0); // the server serves the uploaded image back
        }
    }

    @Test
    public void nicknameFromTheEditorIsSaved() throws Exception {
        UserSettingActivity a = open();
        click(a, R.id.sec_nickname);
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        UserChangeNameActivity editor = Robolectric.buildActivity(UserChangeNameActivity.class, edit).setup().get();
        // The editor starts from the current nickname.
        assertEquals("旧名字", ((TextView) editor.findViewById(R.id.input)).getText().toString());
        type(editor, R.id.input, "新名字");
        ((com.zaltador.helper.customview.SubTitleBar) editor.findViewById(R.id.sub_title_bar)).mTitleRightTextButton.performClick();
        assertTrue(editor.isFinishing());
        // The editor's result code and intent are passed on by hand, after which the screen saves
        // the new name.
        shadowOf(a).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Waits for the save on the server, then for the label to show the new name.
        waitFor(() -> "新名字".equals(me.nickName));
        waitFor(() -> "新名字".equals(((TextView) a.findViewById(R.id.user_name)).getText().toString()));
    }

    @Test
    public void genderIsChosenInTheDialog() throws Exception {
        UserSettingActivity a = open();
        click(a, R.id.sec_gender);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.sec_female).performClick();
        // Picking an option closes the dialog at once; the save follows asynchronously.
        assertFalse(d.isShowing());
        // Female is stored as 2 in the server meta.
        waitFor(() -> me.meta.optInt("gender") == 2);
        waitFor(() -> a.getString(R.string.gender_female).equals(((TextView) a.findViewById(R.id.user_gender)).getText().toString()));
    }

    @Test
    public void bindingQQKeepsTheUserAndShowsTheOpenId() throws Exception {
        UserSettingActivity a = open();
        // The QQ answer is set before the tap.
        com.tencent.tauth.Tencent.answerNextLogin(new org.json.JSONObject().put("openid", "QQBIND1").put("access_token", "t1"));
        click(a, R.id.sec_qq_bind);
        waitFor(() -> "QQBIND1".equals(((TextView) a.findViewById(R.id.qq_bind_btn)).getText().toString()));
        // Binding keeps the current id and key, so the app does not switch users, and the server
        // ties the openid to this user.
        assertEquals(me.id, UserInfo.getCurrentUserInfo().xlj_uid);
        assertEquals(me.key, UserInfo.getCurrentUserInfo().xlj_ukey);
        assertEquals(Integer.valueOf(me.id), server.store.userData.socialUser("qq", "QQBIND1"));
    }

    @Test
    public void logout() throws Exception {
        UserSettingActivity a = open();
        // Kept so the test can check that logout changes the key on the server.
        String oldKey = me.key;
        click(a, R.id.user_logout);
        waitFor(a::isFinishing);
        assertFalse(UserInfo.getCurrentUserInfo().isLogin());
        assertNotEquals(oldKey, me.key);
        assertTrue(broadcasts.contains(UserProcessor.ACTION_USER_LOGOUT));
        // The saved user is gone, so the read falls back to the default passed here.
        assertEquals("", com.zaltador.android.Configuration.sharedPreferences.getString(UserInfo.PKEY_USER_INFO, ""));
    }
}
