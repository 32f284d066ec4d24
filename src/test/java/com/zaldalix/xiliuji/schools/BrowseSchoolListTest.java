/*
 * Drives MainActivity's Schools tab end to end. The list first loads a 20-row page. Pulling up
 * past its end fetches the remaining 6 rows and turns pulling off. The fee sort button reorders
 * the list, and tapping a row starts SchoolDetailWebActivity with the school's URI. Rows are read
 * through row(), which renders the adapter's view for a position, so the asserts check the text a
 * user would see.
 */
package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zaldalix.xiliuji.MainActivity;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.SchoolDetailWebActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The school list on the Schools tab, by rank then by fee, a page at a time, and a row opening its school. */
public class BrowseSchoolListTest extends SchoolsTestCase {

    @Test
    public void listSortsByRankAndFeeAndPages() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.tab_button_school).performClick();
        // Pager index 2 is the Schools tab; the click must switch the pager before the list is
        // looked up.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.main_view_pager)).getCurrentItem());
        PullToRefreshListView ptr = a.findViewById(R.id.school_list);
        ListView list = ptr.getRefreshableView();
        // The first load is asynchronous, so waitFor polls until all 20 rows of the first page are
        // there.
        waitFor(() -> count(list) == 20);
        assertEquals("普林斯顿大学", row(list, 0, R.id.school_name_zh));
        assertEquals("Princeton University", row(list, 0, R.id.school_name_en));
        assertEquals("综排1", row(list, 0, R.id.school_rank));
        assertEquals("$43450/年  |  7%全校录取率", row(list, 0, R.id.school_attrs));
        assertEquals("文理1", row(list, 1, R.id.school_rank));

        // pulling up at the list's end fetches the second and last page
        list.setSelection(19);
        // Idling the main looper lets the selection settle, so the pull-to-refresh view sees the
        // list at its end before the drag.
        shadowOf(Looper.getMainLooper()).idle();
        pullUp(ptr);
        waitFor(() -> count(list) == 26);
        assertEquals("综排n/a", row(list, 25, R.id.school_rank));
        // 20 + 6 = 26 rows in all. The short second page marks the end of the list, so pulling is
        // disabled.
        assertEquals(PullToRefreshBase.Mode.DISABLED, ptr.getMode());

        a.findViewById(R.id.sort_fee_btn).performClick();
        waitFor(() -> row(list, 0, R.id.school_name_zh).equals("亚利桑那州立大学"));
        // A second tap on the same sort button changes the order again, so a different school
        // heads the list.
        a.findViewById(R.id.sort_fee_btn).performClick();
        waitFor(() -> row(list, 0, R.id.school_name_zh).equals("哥伦比亚大学"));

        // The clicked position counts the list's header rows, as ListView positions do; the
        // started intent carries the school's URI string under KEY_SCHOOL_URI.
        list.performItemClick(null, 1, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SchoolDetailWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("columbia", next.getStringExtra("KEY_SCHOOL_URI"));
        assertEquals(View.GONE, a.findViewById(R.id.list_error_content).getVisibility());
    }

    /**
     * Synthesises an upward drag: down at y 900, then eight moves 10 ms apart, then up at y 100
     * after 100 ms, an 800 px drag in all, which the test uses to start loading the next page.
     */
    private static void pullUp(PullToRefreshListView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 900, 0));
        for (int i = 1; i <= 8; i++) {
            // Move i lands at y 900 - 100 * i at t + 10 * i ms; for example, i = 3 gives y 600 at
            // t + 30.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 900 - 100 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
    }
}
