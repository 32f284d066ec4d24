/*
 * Checks the menu that a long press on a letter opens in a conversation. The tests build the
 * conversation screen for one peer, wait for its rows, then long-press a row through the list's
 * own listener and read the latest dialog. The first test checks which menu entries are visible
 * for each sender, then checks what delete, report and copy change: the server's store, the toast
 * and the clipboard. The second test checks that deleting the only letter leaves an empty list.
 */
package com.zaldalix.xiliuji.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.chat.LetterListActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import xiliuji.server.Store;
import xiliuji.server.TimelineData;

/** A long press on a letter offers delete (own), report (the peer's) and copy. */
public class LetterMenuTest extends LettersTestCase {

    /**
     * Bob's letter is sent first and mine second, so row 0 is Bob's and row 1 is mine throughout
     * this test.
     */
    @Test
    public void deleteOwnReportPeersCopy() throws Exception {
        Store.User bob = peer("bob", "鲍勃");
        send(bob, me, "你骗人");
        send(me, bob, "说错了");
        LetterListActivity a = Robolectric.buildActivity(LetterListActivity.class, conversation(bob)).setup().get();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.user_letters_list)).getRefreshableView();
        waitFor(() -> rows(a, list).size() == 2);
        // The server lists the pair's letters in sending order, so index 1 is my reply and index 0
        // is Bob's letter, matching the rows on screen.
        int mine = server.store.letters.between(me.id, bob.id).get(1).id;
        int bobs = server.store.letters.between(me.id, bob.id).get(0).id;

        // Row 1 is my own letter, so the menu offers delete and hides report.
        Dialog menu = longPress(a, list, 1);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sec_delete).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.sec_report).getVisibility());
        menu.findViewById(R.id.sec_delete).performClick();
        waitFor(() -> rows(a, list).size() == 1);
        // Delete must remove the letter on the server as well as on screen; the server no longer
        // finds it by its id.
        assertNull(server.store.letters.get(mine));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Exactly one toast so far, so the delete raised no other message.
        assertEquals(1, ShadowToast.shownToastCount());

        // After the delete, only Bob's letter is left, at row 0; its menu shows report and hides
        // delete.
        menu = longPress(a, list, 0);
        assertEquals(View.GONE, menu.findViewById(R.id.sec_delete).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sec_report).getVisibility());
        menu.findViewById(R.id.sec_report).performClick();
        waitFor(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        List<TimelineData.Report> reports = server.store.timeline.reports;
        assertEquals(1, reports.size());
        // The report names the letter by its numeric id written as a string, with type 2.
        assertEquals(String.valueOf(bobs), reports.get(0).id);
        assertEquals(2, reports.get(0).type);

        // Copy puts the letter's text on the system clipboard and confirms with a toast.
        longPress(a, list, 0).findViewById(R.id.sec_copy).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("你骗人", clip.getText().toString());
        assertEquals("内容已复制到剪贴板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingTheOnlyLetterEmptiesTheConversation() throws Exception {
        Store.User bob = peer("bob", "鲍勃");
        send(me, bob, "在吗");
        LetterListActivity a = Robolectric.buildActivity(LetterListActivity.class, conversation(bob)).setup().get();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.user_letters_list)).getRefreshableView();
        waitFor(() -> rows(a, list).size() == 1);
        longPress(a, list, 0).findViewById(R.id.sec_delete).performClick();
        waitFor(() -> rows(a, list).isEmpty());
    }

    /**
     * Calls the list's long-click listener directly with the position the list reports for that
     * view, so the position passed in matches the row view. The menu is then taken as the most
     * recently created dialog.
     */
    private static Dialog longPress(LetterListActivity a, ListView list, int row) {
        View v = rows(a, list).get(row);
        int pos = list.getPositionForView(v);
        list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
        return ShadowDialog.getLatestDialog();
    }
}
