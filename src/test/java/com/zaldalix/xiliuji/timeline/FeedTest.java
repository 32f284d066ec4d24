package com.zaldalix.xiliuji.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zaldalix.xiliuji.MainActivity;
import com.zaldalix.xiliuji.R;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import xiliuji.server.Store;

public class FeedTest extends TimelineTestCase {

    @Test
    public void j1_homeFeedShowsPostsAndPagesOlderOnes() {
        Store.User ann = user("ann");
        for (int i = 1; i <= 25; i++) post(ann, "第" + i + "条 #留学生活#");
        logout();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.time_line_list);
        waitFor(() -> list.getRefreshableView().getAdapter() != null && list.getRefreshableView().getAdapter().getCount() >= 20);
        List<View> rows = rows(list);
        List<String> first = texts(rows.get(list.getRefreshableView().getHeaderViewsCount()));
        assertTrue(first.toString(), first.contains("ann"));
        assertTrue(first.toString(), first.contains("第25条 #留学生活#"));
        pull(list, false);
        waitFor(() -> list.getRefreshableView().getAdapter().getCount() >= 25);
        assertEquals(25 + list.getRefreshableView().getHeaderViewsCount() + list.getRefreshableView().getFooterViewsCount(),
                list.getRefreshableView().getAdapter().getCount());
    }
}
