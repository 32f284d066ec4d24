/*
 * Opens ChaterListActivity through the test main screen's button and checks it against users added
 * to the test server. Only the users me follows are listed, tapping a row starts
 * LetterListActivity for that user, and the title's left button finishes the screen. The second
 * test points the app at a closed port to get the error view, then restores the address and
 * reloads.
 */
package com.zaldalix.xiliuji.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.test.TestMainActivity;
import com.zaldalix.xiliuji.ui.activities.chat.ChaterListActivity;
import com.zaldalix.xiliuji.ui.activities.chat.LetterListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.List;

import xiliuji.server.Store;

/** The test screen's chaters list: the users I follow, a row opens our letters, back closes it. */
public class ChaterListTest extends LettersTestCase {

    /** Taps the test screen's chaters button and opens the screen it starts. */
    private ChaterListActivity open() {
        TestMainActivity test = Robolectric.buildActivity(TestMainActivity.class, new Intent()).setup().get();
        test.findViewById(R.id.chater_list).performClick();
        Intent started = shadowOf(test).getNextStartedActivity();
        assertEquals(ChaterListActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ChaterListActivity.class, started).setup().get();
    }

    private static boolean shown(ChaterListActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsTheFollowedUsersAndOpensALetterThenGoesBack() {
        // me follows ann and cat while bob follows me, so only ann and cat are expected: two rows.
        Store.User ann = server.store.addUser("ann", "x"), bob = server.store.addUser("bob", "x"), cat = server.store.addUser("cat", "x");
        ann.nickName = "安";
        bob.nickName = "波";
        cat.nickName = "猫";
        server.store.userData.follow(me.id, ann.id, true);
        server.store.userData.follow(me.id, cat.id, true);
        server.store.userData.follow(bob.id, me.id, true);

        ChaterListActivity a = open();
        ListView list = (ListView) a.findViewById(R.id.chat_user_list);
        waitFor(() -> count(list) == 2);
        assertFalse(shown(a, R.id.list_loading_content));
        assertFalse(shown(a, R.id.empty));
        List<View> rows = rows(a, list);
        // The row order is not checked, so each name may be in either row.
        assertTrue(texts(rows.get(0)).contains("安") || texts(rows.get(1)).contains("安"));
        assertTrue(texts(rows.get(0)).contains("猫") || texts(rows.get(1)).contains("猫"));

        int catRow = texts(rows.get(0)).contains("猫") ? 0 : 1;
        // Passes the row index as both position and id.
        list.performItemClick(rows.get(catRow), catRow, catRow);
        Intent letters = shadowOf(a).getNextStartedActivity();
        assertEquals(LetterListActivity.class.getName(), letters.getComponent().getClassName());
        assertEquals("" + cat.id, letters.getStringExtra("INIT_PARAMETER_TARGET_ID"));

        a.findViewById(R.id.chat_user_title).findViewById(R.id.sub_title_left_button).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void anUnreachableServerShowsTheErrorAndReloadLoads() throws Exception {
        server.store.userData.follow(me.id, server.store.addUser("ann", "x").id, true);
        // Opening a server socket on port 0 picks a free port; closing it leaves nothing listening
        // there, so requests to it fail.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The app's server address comes from this property; the reload later succeeds once it
        // points back at the test server.
        System.setProperty("xiliuji.server", "http://127.0.0.1:" + port);
        ChaterListActivity a = open();
        waitFor(() -> shown(a, R.id.list_error_content));
        assertFalse(shown(a, R.id.list_loading_content));

        System.setProperty("xiliuji.server", server.base());
        a.findViewById(R.id.reload_btn).performClick();
        // The error view is hidden right after the click, before the load finishes.
        assertFalse(shown(a, R.id.list_error_content));
        ListView list = (ListView) a.findViewById(R.id.chat_user_list);
        waitFor(() -> count(list) == 1);
    }
}
