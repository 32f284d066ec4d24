/*
 * Long-presses rows in lecture 101's room and works the menu that opens. As li, it copies wang's
 * message and deletes his own; as moderator wang, it deletes li's. Each delete is checked against
 * the server's message list.
 */
package com.zaldalix.xiliuji.lecture;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.chat.LectureActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The long-press menu copies a message, and deletes only the user's own (a moderator's any). */
public class LectureMessageMenuTest extends LectureTestCase {

    @Test
    public void copyAndDeleteOwnMessage() throws Exception {
        // Row 0 is wang's message and row 1 li's own, in the order sent.
        say(wang, 101, "先自我介绍一下");
        say(li, 101, "老师好");
        login(li);
        LectureActivity room = enter(101);
        waitFor(() -> rowTexts(room).size() == 2);

        // On someone else's message li sees neither delete nor report.
        View menu = longPress(room, 0);
        assertEquals(View.GONE, menu.findViewById(R.id.sec_delete).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.sec_report).getVisibility());
        menu.findViewById(R.id.sec_copy).performClick();
        ClipboardManager clip = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("先自我介绍一下", clip.getText().toString());
        assertEquals("内容已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        // His own message does offer delete.
        menu = longPress(room, 1);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sec_delete).getVisibility());
        menu.findViewById(R.id.sec_delete).performClick();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && rowTexts(room).size() == 1);
        // Only wang's message remains on the server.
        assertEquals(1, server.store.lectures.messages.size());
        assertEquals(wang.id, server.store.lectures.messages.get(0).uid);
    }

    @Test
    public void moderatorDeletesAnyonesMessage() throws Exception {
        say(li, 101, "广告：代写文书");
        login(wang);
        LectureActivity room = enter(101);
        waitFor(() -> rowTexts(room).size() == 1);
        longPress(room, 0).findViewById(R.id.sec_delete).performClick();
        waitFor(() -> server.store.lectures.messages.isEmpty());
    }

    /** Long-presses the row at that position and returns the menu that opens. */
    private static View longPress(LectureActivity room, int row) {
        ListView lv = ((PullToRefreshListView) room.findViewById(R.id.mega_lecture_list)).getRefreshableView();
        // rows(room) lists only message rows while positions count the header views, so a row's
        // position is the header count plus its index.
        int pos = lv.getHeaderViewsCount() + row;
        lv.getOnItemLongClickListener().onItemLongClick(lv, rows(room).get(row), pos, lv.getItemIdAtPosition(pos));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
