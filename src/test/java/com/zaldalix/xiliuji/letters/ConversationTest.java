/*
 * Opens LetterListActivity on a conversation between me and bob built on the test server and
 * checks paging. It expects the latest 20 letters, the rest on a pull down, and a newer one after
 * the receive-letter broadcast. A second test pulls down on an empty conversation, then reloads
 * after a letter arrives.
 */
package com.zaldalix.xiliuji.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.chat.LetterListActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import xiliuji.server.Store;

/** A conversation shows the latest letters, older ones on a pull down, newer ones when told. */
public class ConversationTest extends LettersTestCase {

    @Test
    public void latestThenOlderThenNewer() throws Exception {
        Store.User bob = peer("bob", "鲍勃");
        // Odd-numbered letters come from bob and even ones from me, 25 in all.
        for (int i = 1; i <= 25; i++) {
            if (i % 2 == 1) send(bob, me, "第" + i + "条");
            else send(me, bob, "第" + i + "条");
        }
        LetterListActivity a = Robolectric.buildActivity(LetterListActivity.class, conversation(bob)).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.user_letters_list);
        ListView list = ptr.getRefreshableView();
        // The first page holds the latest 20, letters 6 to 25, oldest at the top.
        waitFor(() -> rows(a, list).size() == 20);
        assertTrue(texts(a.findViewById(R.id.letter_list_title)).contains("鲍勃"));
        assertEquals("第6条", content(rows(a, list).get(0)));
        assertEquals("第25条", content(rows(a, list).get(19)));
        // own letters on the right, bob's on the left
        assertEquals(View.VISIBLE, rows(a, list).get(0).findViewById(R.id.message_right).getVisibility());
        assertEquals(View.VISIBLE, rows(a, list).get(19).findViewById(R.id.message_left).getVisibility());

        a.onPullDownToRefresh(ptr);
        // The pull brings the 5 older letters, so letter 1 tops the list.
        waitFor(() -> rows(a, list).size() == 25);
        assertEquals("第1条", content(rows(a, list).get(0)));

        send(bob, me, "第26条");
        // The broadcast carries bob's id as a string and is limited to the app's package; the
        // screen then loads letter 26.
        Intent pushed = new Intent("com.xiliuji.RECEIVE_LETTER_ACTION");
        pushed.putExtra("RECEIVE_LETTER_KEY", String.valueOf(bob.id));
        pushed.setPackage(a.getPackageName());
        a.sendOrderedBroadcast(pushed, null);
        waitFor(() -> rows(a, list).size() == 26);
        List<View> rows = rows(a, list);
        assertEquals("第26条", content(rows.get(25)));
    }

    @Test
    public void pullDownOnEmptyConversation() throws Exception {
        Store.User bob = peer("bob", "鲍勃");
        LetterListActivity a = Robolectric.buildActivity(LetterListActivity.class, conversation(bob)).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.user_letters_list);
        waitFor(() -> a.findViewById(R.id.list_loading_content).getVisibility() == View.GONE);
        a.onPullDownToRefresh(ptr);
        send(bob, me, "你好");
        a.findViewById(R.id.reload_btn).performClick();
        waitFor(() -> rows(a, ptr.getRefreshableView()).size() == 1);
    }

    /** The text a letter row shows, on whichever side. */
    static String content(View row) {
        int id = row.findViewById(R.id.message_left).getVisibility() == View.VISIBLE ? R.id.content_left : R.id.content_right;
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
