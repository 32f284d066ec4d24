/*
 * Logs in as the moderator wang and opens lecture 101's detail screen from the room's title
 * button. It then freezes and frees member li through the long-press menu on his grid cell. After
 * each step it checks the menu's buttons, the cell's mark, the toast and the value the server
 * stores for him.
 */
package com.zaldalix.xiliuji.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.chat.LectureActivity;
import com.zaldalix.xiliuji.ui.activities.chat.LectureDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The lecture's detail shows its members; the moderator freezes a member and frees him again. */
public class LectureDetailModerationTest extends LectureTestCase {

    @Test
    public void moderatorFreezesThenFreesMember() {
        login(wang);
        LectureActivity room = enter(101);
        room.findViewById(R.id.sub_title_right_button).performClick();
        Intent open = shadowOf(room).getNextStartedActivity();
        LectureDetailActivity detail = Robolectric.buildActivity(LectureDetailActivity.class, open).setup().get();
        assertTrue(texts(detail.getWindow().getDecorView()).contains("从选题到成稿，讲讲个人陈述的常见问题"));
        GridView grid = (GridView) detail.findViewById(R.id.lecture_detail_grid);
        waitFor(() -> grid.getAdapter().getCount() == 3);
        assertEquals("[王老师, 李明, 赵磊]", names(detail, grid));
        // Cell 1 is li; his selected mark stays hidden while he is not frozen.
        assertEquals(View.GONE, cell(detail, grid, 1).findViewById(R.id.image_item_selected).getVisibility());

        View menu = longPress(detail, grid, 1);
        assertEquals(View.GONE, menu.findViewById(R.id.sec_unfreeze).getVisibility());
        menu.findViewById(R.id.sec_freeze).performClick();
        waitFor(() -> "禁言成功".equals(ShadowToast.getTextOfLatestToast())
                && cell(detail, grid, 1).findViewById(R.id.image_item_selected).getVisibility() == View.VISIBLE);
        // The server holds li's member value at 2 after freezing and at 1 after freeing.
        assertEquals(2, (int) lecture(101).members.get(li.id));

        menu = longPress(detail, grid, 1);
        assertEquals(View.GONE, menu.findViewById(R.id.sec_freeze).getVisibility());
        menu.findViewById(R.id.sec_unfreeze).performClick();
        waitFor(() -> "解禁成功".equals(ShadowToast.getTextOfLatestToast())
                && cell(detail, grid, 1).findViewById(R.id.image_item_selected).getVisibility() == View.GONE);
        assertEquals(1, (int) lecture(101).members.get(li.id));
    }

    /**
     * Measures and lays out the whole window at an exact 480 by 2000 so the grid creates its
     * cells; getChildAt counts shown children, so i matches the adapter position only while the
     * grid starts at its first item.
     */
    private static View cell(LectureDetailActivity a, GridView grid, int i) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
        return grid.getChildAt(i);
    }

    /**
     * Takes the first text of each cell and joins them with ", " inside brackets, to compare
     * against a list-like string.
     */
    private static String names(LectureDetailActivity a, GridView grid) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) b.append(i == 0 ? "" : ", ").append(texts(cell(a, grid, i)).get(0));
        return "[" + b + "]";
    }

    /**
     * Calls the grid's long-click listener directly, with i as both position and id, and returns
     * the root view of the newest dialog, the menu it opened.
     */
    private static View longPress(LectureDetailActivity a, GridView grid, int i) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(a, grid, i), i, i);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
