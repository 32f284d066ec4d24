/*
 * Two launch tests built on UserTestCase. The first signs in and seeds a letter and a forced
 * release in the server store. It then follows the launcher intent to MainActivity and checks the
 * pager, the update screen's force flag, the red point, tab switching and the logout broadcast.
 * The second starts signed out: the me tab asks for login, and a delivered result moves the pager
 * to that tab.
 */
package com.zaldalix.xiliuji.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.zaldalix.xiliuji.MainActivity;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.zaldalix.xiliuji.ui.activities.UpdateInfoActivity;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.MainPlusActivity;
import com.zaltador.helper.customview.ExViewPager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import xiliuji.server.Store;

/**
 * The launcher opens MainActivity with its tabs; it offers a newer release, shows the red
 * point for an unread letter, and hides it on logout.
 */
public class AppStartTest extends UserTestCase {

    @Test
    public void startFromTheLauncher() throws Exception {
        Store.User me = loggedIn("13100000010", "pass123");
        Store.User friend = server.store.addUser("friend", "x");
        // A letter from friend to the signed-in user, for the red point to report.
        server.store.letters.add(friend.id, me.id, 1, "你好", 0);
        // force 1 is what makes the update screen get true for its force extra.
        server.store.appVersion = new JSONObject().put("version", "2.0").put("size", "6M")
                .put("url", "http://www.service.example/a.apk").put("desc", "新版本").put("force", 1);

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ExViewPager pager = (ExViewPager) a.findViewById(R.id.main_view_pager);
        // The pager holds four pages and starts on the first.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // the automatic update check offers the forced release
        waitFor(() -> {
            Intent i = shadowOf(a).peekNextStartedActivity();
            return i != null && UpdateInfoActivity.class.getName().equals(i.getComponent().getClassName());
        });
        assertEquals(true, shadowOf(a).getNextStartedActivity().getBooleanExtra("KEY_UPDATE_INFO_FORCE", false));

        // a second after onResume the unread letter lights the red point
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View redPoint = a.findViewById(R.id.at_me_promote);
        waitFor(() -> redPoint.getVisibility() == View.VISIBLE);

        // The school and me buttons switch to pages 2 and 3, while the send button starts
        // MainPlusActivity instead.
        a.findViewById(R.id.tab_button_school).performClick();
        assertEquals(2, pager.getCurrentItem());
        a.findViewById(R.id.tab_button_me).performClick();
        assertEquals(3, pager.getCurrentItem());
        a.findViewById(R.id.tab_button_send).performClick();
        Intent plus = shadowOf(a).getNextStartedActivity();
        assertNotNull(plus);
        assertEquals(MainPlusActivity.class.getName(), plus.getComponent().getClassName());

        // The logout arrives as a local broadcast; idling the main looper lets the receiver hide
        // the red point.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(UserProcessor.ACTION_USER_LOGOUT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, redPoint.getVisibility());
    }

    @Test
    public void loginFromTheMeTabShowsTheMePage() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.tab_button_me).performClick();
        // Signed out, the me tab starts the login screen for a result instead of switching page.
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(UserCenterActivity.class.getName(), login.getComponent().getClassName());
        // The account is signed in before the result arrives, so MainActivity sees a user when it
        // handles result code 1.
        loggedIn("13100000011", "pass123");
        shadowOf(a).receiveResult(login, 1, null);
        assertEquals(3, ((ExViewPager) a.findViewById(R.id.main_view_pager)).getCurrentItem());
    }
}
