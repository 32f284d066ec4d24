/*
 * Covers the home timeline list in MainActivity: the first page and paging to older posts, the
 * banner among the list's rows, liking from a row, and reloading on local broadcasts. Posts are
 * written straight into the test server's store, then the feed is opened and rows are found by
 * their texts. The list is a PullToRefreshListView, so counts and positions are taken on its inner
 * ListView, whose adapter count includes header and footer views.
 */
package com.zaldalix.xiliuji.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalix.xiliuji.MainActivity;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.zaldalix.xiliuji.ui.activities.SchoolDetailWebActivity;
import com.zaldalix.xiliuji.ui.fragments.timeline.TimeLineFragment;
import com.zaldalix.xiliuji.widget.AdvLayoutView;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import xiliuji.server.Store;
import xiliuji.server.TimelineData;

public class FeedTest extends TimelineTestCase {

    @Test
    public void homeFeedShowsPostsAndPagesOlderOnes() {
        Store.User ann = user("ann");
        // 25 posts are more than the first load is waited for (20 rows), so the rest must come
        // from paging.
        for (int i = 1; i <= 25; i++) post(ann, "第" + i + "条 #留学生活#");
        logout();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.time_line_list);
        waitFor(() -> list.getRefreshableView().getAdapter() != null && list.getRefreshableView().getAdapter().getCount() >= 20);
        List<View> rows = rows(list);
        // The first row after the headers must be the newest post, 第25条, which was written last.
        List<String> first = texts(rows.get(list.getRefreshableView().getHeaderViewsCount()));
        assertTrue(first.toString(), first.contains("ann"));
        assertTrue(first.toString(), first.contains("第25条 #留学生活#"));
        // Pulling with false must fetch the older posts, bringing the count to 25.
        pull(list, false);
        waitFor(() -> list.getRefreshableView().getAdapter().getCount() >= 25);
        // Because the count includes headers and footers, exactly 25 posts means the second page
        // added no duplicates.
        assertEquals(25 + list.getRefreshableView().getHeaderViewsCount() + list.getRefreshableView().getFooterViewsCount(),
                list.getRefreshableView().getAdapter().getCount());
    }

    @Test
    public void bannerOpensItsTargetAndCloses() {
        post(user("ann"), "你好");
        logout();
        PullToRefreshListView feed = openFeed();
        ListView lv = feed.getRefreshableView();
        // The banner is the second row of the list.
        final View banner = rows(feed).get(1);
        assertTrue(banner instanceof AdvLayoutView);
        // The image's click listener is set only after the banner's content has loaded, so the
        // click waits for it.
        waitFor(() -> banner.findViewById(R.id.adv_image).hasOnClickListeners());
        banner.findViewById(R.id.adv_image).performClick();
        Intent next = shadowOf((Activity) feed.getContext()).getNextStartedActivity();
        assertEquals(SchoolDetailWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("harvard", next.getStringExtra("KEY_SCHOOL_URI"));
        banner.findViewById(R.id.adv_close_btn).performClick();
        // Closing the banner takes it out of the headers, leaving exactly one header view.
        assertEquals(1, lv.getHeaderViewsCount());
    }

    @Test
    public void likeAndUnlikeFromTheList() {
        Store.User ann = user("ann");
        TimelineData.Post p = post(ann, "求推荐选校");
        login(ann);
        PullToRefreshListView feed = openFeed();
        View row = rows(feed).get(rowWith(feed, "求推荐选校"));
        row.findViewById(R.id.favorite_btn).performClick();
        // The count changes to 1 on the click itself, before the server has answered; the button
        // is re-enabled only after that.
        assertEquals("1", ((TextView) row.findViewById(R.id.favorite)).getText().toString());
        waitFor(() -> p.likes.containsKey(ann.id) && row.findViewById(R.id.favorite_btn).isEnabled());
        row.findViewById(R.id.favorite_btn).performClick();
        waitFor(() -> !p.likes.containsKey(ann.id) && row.findViewById(R.id.favorite_btn).isEnabled());
        // With no likes left, the label goes back to the word 赞 rather than showing 0.
        assertEquals("赞", ((TextView) row.findViewById(R.id.favorite)).getText().toString());
    }

    @Test
    public void feedReloadsAfterLoginLogoutAndNewPost() {
        Store.User ann = user("ann");
        post(ann, "第一条");
        logout();
        PullToRefreshListView feed = openFeed();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(feed.getContext());
        String[] actions = {UserProcessor.ACTION_USER_LOGIN, UserProcessor.ACTION_USER_LOGOUT, TimeLineFragment.ACTION_REFRESH_DATA};
        // Each of the three broadcasts must cause a reload, and a new post is written before each
        // one so that the reload can be seen.
        for (int i = 0; i < actions.length; i++) {
            // The text differs in each round, so a post from an earlier round cannot satisfy the
            // wait.
            final String text = "新帖" + i;
            post(ann, text);
            lbm.sendBroadcast(new Intent(actions[i]));
            waitFor(() -> shows(feed, text));
        }
    }
}
