/*
 * Hosts the Me page fragment in a plain FragmentActivity and checks three paths. For a signed-in
 * user, the name, signature and follower, following and post counts come from the server. For a
 * logged-out user, tapping a row opens the login screen for a result, and result 1 then opens the
 * followed-users list. Removing the fragment while the update check and profile fetch are still
 * running must neither crash nor start an activity. host waits for the fragment's view before any
 * test reads it.
 */
package com.zaldalix.xiliuji.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.CheckUpdateProcessor;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.ui.activities.UserSettingActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.LinkedUsersActivity;
import com.zaldalix.xiliuji.ui.fragments.my.MyPageFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import xiliuji.server.Store;

/** The Me page shows the user's name and counts from the server; its rows log in first. */
public class MyPageTest extends UserTestCase {

    /**
     * The fragment transaction commits asynchronously, so host waits until the fragment's
     * user_name view exists before returning.
     */
    private FragmentActivity host() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, MyPageFragment.newInstance()).commit();
        waitFor(() -> a.findViewById(R.id.user_name) != null);
        return a;
    }

    /**
     * Reads a label's current text; the view must be a TextView or the cast throws.
     */
    private static String text(FragmentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserAndOpensSettings() throws Exception {
        Store.User me = loggedIn("13400000006", "pass123");
        me.nickName = "留学生小王";
        me.meta.put("signature", "目标藤校");
        Store.User fan1 = server.store.addUser("fan1", "x"), fan2 = server.store.addUser("fan2", "x");
        // fan1 and fan2 follow me and me follows fan1, which gives the 2 followers and 1 followed
        // checked below.
        server.store.userData.follow(fan1.id, me.id, true);
        server.store.userData.follow(fan2.id, me.id, true);
        server.store.userData.follow(me.id, fan1.id, true);
        server.store.timeline.addPost(me.id, "第一条动态", null, 0, 0);

        FragmentActivity a = host();
        // The name arrives with the server's answer, so the test waits for it before reading the
        // other labels.
        waitFor(() -> "留学生小王".equals(text(a, R.id.user_name)));
        assertEquals("目标藤校", text(a, R.id.user_signature));
        assertEquals("2", text(a, R.id.user_follow_count));   // under 粉丝
        assertEquals("1", text(a, R.id.user_followed_count)); // under 关注
        assertEquals("1", text(a, R.id.user_post_count));

        // The tap runs on this thread, so the settings screen's intent is already queued
        // afterwards.
        a.findViewById(R.id.user_detail).performClick();
        assertEquals(UserSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutRowLogsInThenOpens() {
        FragmentActivity a = host();
        // Nobody is signed in here, so the name label shows the logged-out text.
        assertEquals("未登录", text(a, R.id.user_name));
        a.findViewById(R.id.user_follow).performClick();
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.IntentForResult login = sa.getNextStartedActivityForResult();
        assertEquals(UserCenterActivity.class.getName(), login.intent.getComponent().getClassName());

        // Signs the user in directly, then delivers result code 1 as a successful login screen
        // would.
        Store.User me = loggedIn("13400000007", "pass123");
        sa.receiveResult(login.intent, 1, null);
        android.content.Intent list = sa.getNextStartedActivity();
        assertEquals(LinkedUsersActivity.class.getName(), list.getComponent().getClassName());
        // The list opens in followed mode, for the signed-in user's id passed as a string.
        assertTrue(list.getBooleanExtra("KEY_IS_FOCUS_VIEW", false));
        assertEquals("" + me.id, list.getStringExtra("KEY_TARGET_UID"));
        assertEquals(me.id, UserInfo.getCurrentUserInfo().xlj_uid);
    }

    @Test
    public void leavingBeforeTheAnswersComeDoesNotCrash() throws Exception {
        Store.User me = loggedIn("13400000008", "pass123");
        me.nickName = "新名字";
        // A new nickname and avatar on the server give the profile fetch something to bring back
        // after the page is removed.
        me.avatar = server.base() + "/files/me.jpg";
        // A server release of 9.0 gives the update check a newer version to find.
        server.store.appVersion = new JSONObject().put("version", "9.0").put("size", "6.1M")
                .put("url", server.base() + "/files/xiliuji-9.0.apk").put("desc", "新版").put("force", 0);
        FragmentActivity a = host();
        a.findViewById(R.id.user_checkupdate).performClick();
        Fragment page = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The fragment is removed right after the update tap, before either answer arrives.
        a.getSupportFragmentManager().beginTransaction().remove(page).commit();
        // Waits until both answers have been handled: the update check has recorded 9.0 and the
        // profile fetch has updated the nickname.
        waitFor(() -> "9.0".equals(CheckUpdateProcessor.getInstance().getLastCheckVersion())
                && "新名字".equals(UserInfo.getCurrentUserInfo().mNickName));
        // With the page gone, the newer release must not open any activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
