/*
 * Checks where a letter pushed on my channel ends up, depending on which screen is open. Each test
 * first starts the push service for me and waits until it reads my channel, then sends a letter
 * from a peer through the server's API. An open conversation or session list must show the letter
 * with no notification. With only the main screen open, the main screen's red point and the letter
 * dot must light up, and one notification must open the session list. The service is started
 * before the screens are built, so the letter can only arrive over the push channel.
 */
package com.zaldalix.xiliuji.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.zaldalix.xiliuji.MainActivity;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.zaldalix.xiliuji.processor.chat.ICometLetterService;
import com.zaldalix.xiliuji.ui.activities.chat.LetterListActivity;
import com.zaldalix.xiliuji.ui.activities.chat.LetterSessionsActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import xiliuji.server.Store;

/**
 * A letter from another user is pushed on my channel and reaches the open conversation, the
 * session list, or, with neither open, the main screen's red point, the Me page's dot and a
 * notification.
 */
public class LetterPushTest extends LettersTestCase {

    /**
     * The application's notification manager; its shadow counts the posted notifications.
     */
    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Asks the app to start the letter service for my user id, then runs the recorded start and
     * waits until my channel has a reader.
     */
    private void startService() {
        Application app = RuntimeEnvironment.getApplication();
        ICometLetterService.startICometService(app, String.valueOf(me.id));
        runPushService();
    }

    @Test
    public void reachesOpenConversation() throws Exception {
        Store.User bob = peer("bob", "鲍勃");
        send(bob, me, "在吗");
        // The service is running before the conversation opens, so the second letter below can
        // only arrive as a push.
        startService();
        LetterListActivity a = Robolectric.buildActivity(LetterListActivity.class, conversation(bob)).setup().get();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.user_letters_list)).getRefreshableView();
        waitFor(() -> rows(a, list).size() == 1);

        // This letter arrives after the first load, so it can only show up by way of the push.
        send(bob, me, "看到回我");
        waitFor(() -> rows(a, list).size() == 2);
        // The pushed letter is added after the earlier one, at row 1.
        assertEquals("看到回我", ConversationTest.content(rows(a, list).get(1)));
        // the conversation took the letter: no notification
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void firstLetterReachesEmptyConversation() throws Exception {
        Store.User bob = peer("bob", "鲍勃");
        startService();
        LetterListActivity a = Robolectric.buildActivity(LetterListActivity.class, conversation(bob)).setup().get();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.user_letters_list)).getRefreshableView();
        // An empty conversation has no row to wait for, so the test waits until the loading
        // indicator is hidden. The letter then arrives as a push, not in the first load.
        waitFor(() -> a.findViewById(R.id.list_loading_content).getVisibility() == View.GONE);

        send(bob, me, "初次见面");
        waitFor(() -> rows(a, list).size() == 1);
        assertEquals("初次见面", ConversationTest.content(rows(a, list).get(0)));
    }

    /**
     * The session list starts with Bob's session; a letter from a new peer must add a second row
     * with its text.
     */
    @Test
    public void reachesSessionList() throws Exception {
        Store.User bob = peer("bob", "鲍勃");
        send(bob, me, "在吗");
        startService();
        LetterSessionsActivity a = Robolectric.buildActivity(LetterSessionsActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.letter_session_list)).getRefreshableView();
        waitFor(() -> rows(a, list).size() == 1);

        Store.User carol = peer("carol", "卡萝");
        send(carol, me, "好久不见");
        waitFor(() -> rows(a, list).size() == 2);
        // The assertion message is the list's visible texts, so a failure shows what the list
        // held.
        assertTrue(texts(list).toString(), texts(list).contains("好久不见"));
        assertEquals(0, shadowOf(notifications()).size());
    }

    /**
     * Here the push service is started by the login broadcast, not by startService, so this checks
     * the main screen's own start path.
     */
    @Test
    public void withNoLetterScreenLightsDotsAndNotifies() throws Exception {
        Store.User bob = peer("bob", "鲍勃");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        // signing in starts the push service
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(UserProcessor.ACTION_USER_LOGIN));
        // Running the main looper delivers the local broadcast before the test looks for the
        // started service.
        shadowOf(Looper.getMainLooper()).idle();
        runPushService();
        View redPoint = main.findViewById(R.id.at_me_promote);
        View letterDot = main.findViewById(R.id.letter_red_point);
        // Nothing is unread yet, so the red point starts hidden.
        assertEquals(View.GONE, redPoint.getVisibility());

        send(bob, me, "你好");
        // The notification is the signal that the letter was handled; the dots are checked only
        // after it is posted.
        waitFor(() -> shadowOf(notifications()).size() == 1);
        assertEquals(View.VISIBLE, redPoint.getVisibility());
        assertEquals(View.VISIBLE, letterDot.getVisibility());
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        // The notification's content intent must open the session list activity.
        assertEquals(LetterSessionsActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Destroying the main screen keeps its receivers from reaching into later tests.
        screen.destroy();
    }
}
