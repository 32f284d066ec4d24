package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.SchoolDetailWebActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolListActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1: the school list, by rank then by fee, a page at a time, and a row opening its school. */
public class BrowseSchoolListTest extends SchoolsTestCase {

    @Test
    public void listSortsByRankAndFeeAndPages() {
        SchoolListActivity a = Robolectric.buildActivity(SchoolListActivity.class).setup().get();
        PullToRefreshListView ptr = a.findViewById(R.id.school_list);
        ListView list = ptr.getRefreshableView();
        waitFor(() -> count(list) == 20);
        assertEquals("普林斯顿大学", row(list, 0, R.id.school_name_zh));
        assertEquals("Princeton University", row(list, 0, R.id.school_name_en));
        assertEquals("综排1", row(list, 0, R.id.school_rank));
        assertEquals("$43450/年  |  7%全校录取率", row(list, 0, R.id.school_attrs));
        assertEquals("文理1", row(list, 1, R.id.school_rank));

        // pulling up the list fetches the second and last page
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((PullToRefreshBase.OnRefreshListener2) f).onPullUpToRefresh(ptr);
        waitFor(() -> count(list) == 26);
        assertEquals("综排n/a", row(list, 25, R.id.school_rank));
        assertEquals(PullToRefreshBase.Mode.DISABLED, ptr.getMode());

        a.findViewById(R.id.sort_fee_btn).performClick();
        waitFor(() -> row(list, 0, R.id.school_name_zh).equals("亚利桑那州立大学"));
        a.findViewById(R.id.sort_fee_btn).performClick();
        waitFor(() -> row(list, 0, R.id.school_name_zh).equals("哥伦比亚大学"));

        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SchoolDetailWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("columbia", next.getStringExtra("KEY_SCHOOL_URI"));
        assertEquals(View.GONE, a.findViewById(R.id.list_error_content).getVisibility());
    }
}
