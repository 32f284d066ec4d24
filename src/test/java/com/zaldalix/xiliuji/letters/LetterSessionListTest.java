/*
 * Checks that the session list loads every session when it first opens, and updates when the user
 * comes back to it. Letters set up beforehand give one peer two unread letters and another a
 * letter from me. The test opens a session through a row click, builds the conversation from the
 * recorded intent and finishes it. It then sends a new letter and cycles the list's lifecycle,
 * expecting the new text, a fresh unread count and a cleared badge. Rows are found by the peer's
 * nickname among each row's texts.
 */
package com.zaldalix.xiliuji.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.chat.LetterListActivity;
import com.zaldalix.xiliuji.ui.activities.chat.LetterSessionsActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import xiliuji.server.Store;

/** The session list syncs all sessions on first open, then takes updates on each return. */
public class LetterSessionListTest extends LettersTestCase {

    @Test
    public void firstSyncThenUpdateOnReturn() throws Exception {
        Store.User bob = peer("bob", "鲍勃");
        Store.User carol = peer("carol", "卡萝");
        send(bob, me, "你好");
        send(bob, me, "周末有空吗");
        send(me, carol, "在吗");

        ActivityController<LetterSessionsActivity> c = Robolectric.buildActivity(LetterSessionsActivity.class).setup();
        LetterSessionsActivity a = c.get();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.letter_session_list)).getRefreshableView();
        // Three letters between two peers give two rows, one for each peer.
        waitFor(() -> rows(a, list).size() == 2);
        List<String> bobRow = row(a, list, "鲍勃");
        // Bob's row shows his latest letter and an unread count of 2 for his two letters.
        assertTrue(bobRow.toString(), bobRow.contains("周末有空吗") && bobRow.contains("2"));
        List<String> carolRow = row(a, list, "卡萝");
        // Carol's row has no "1", because the only letter in it came from me.
        assertTrue(carolRow.toString(), carolRow.contains("在吗") && !carolRow.contains("1"));

        // opening bob's conversation clears the badge; a new letter from carol comes in meanwhile
        View bobView = rowView(a, list, "鲍勃");
        // A row click only records the activity it starts; the test reads that intent and builds
        // the conversation from it.
        list.performItemClick(bobView, list.getPositionForView(bobView), 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(LetterListActivity.class.getName(), open.getComponent().getClassName());
        LetterListActivity talk = Robolectric.buildActivity(LetterListActivity.class, open).setup().get();
        ListView letters = ((PullToRefreshListView) talk.findViewById(R.id.user_letters_list)).getRefreshableView();
        waitFor(() -> rows(talk, letters).size() == 2);
        // The conversation is finished before the next letter, so Carol's letter has to reach the
        // list on the return, not through an open conversation.
        talk.finish();
        // The ampersand checks that the text comes back intact through the server and the list.
        send(carol, me, "我在 & 你呢");
        // Runs the list through pause, stop, restart and resume, as a return from another screen
        // does, which brings in the update.
        c.pause().stop().restart().start().resume();
        waitFor(() -> row(a, list, "卡萝").contains("我在 & 你呢"));
        assertTrue(row(a, list, "卡萝").contains("1"));
        // Opening Bob's conversation cleared his count of 2.
        assertTrue(row(a, list, "鲍勃").toString(), !row(a, list, "鲍勃").contains("2"));
    }

    /**
     * Returns the first row whose texts contain the name, and fails the test if no row does.
     */
    private static View rowView(LetterSessionsActivity a, ListView list, String name) {
        for (View v : rows(a, list)) {
            if (texts(v).contains(name)) return v;
        }
        throw new AssertionError("no row for " + name);
    }

    /**
     * The texts shown in that peer's row.
     */
    private static List<String> row(LetterSessionsActivity a, ListView list, String name) {
        return texts(rowView(a, list, name));
    }
}
