package com.zaldalix.xiliuji.timeline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zaldalix.xiliuji.AppTestCase;
import com.zaldalix.xiliuji.MainActivity;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import xiliuji.server.Store;
import xiliuji.server.TimelineData;

/** Helpers of the timeline tests: accounts and posts on the server, the signed-in user, what a screen shows. */
public abstract class TimelineTestCase extends AppTestCase {

    protected Store.User user(String nick) {
        return server.store.addUser(nick, "secret");
    }

    protected void logout() {
        UserInfo info = UserInfo.getCurrentUserInfo();
        info.xlj_uid = 0;
        info.xlj_ukey = null;
        info.persist();
    }

    protected TimelineData.Post post(Store.User u, String text) {
        return server.store.timeline.addPost(u.id, text, null, 0, 0);
    }

    /** The list's rows as the screen lays them out (header rows included). */
    protected static List<View> rows(PullToRefreshListView list) {
        ListView lv = list.getRefreshableView();
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 20000);
        List<View> out = new ArrayList<View>();
        for (int i = 0; i < lv.getChildCount(); i++) out.add(lv.getChildAt(i));
        return out;
    }

    /** Opens the home feed (MainActivity's first page) and waits for its first page of posts. */
    protected PullToRefreshListView openFeed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.time_line_list);
        waitFor(() -> list.getRefreshableView().getAdapter() != null
                && list.getRefreshableView().getAdapter().getCount() > list.getRefreshableView().getHeaderViewsCount());
        return list;
    }

    /** Whether a row of the list shows that text. */
    protected static boolean shows(PullToRefreshListView list, String text) {
        for (View row : rows(list)) {
            if (texts(row).contains(text)) return true;
        }
        return false;
    }

    /** The row of the feed showing that text. */
    protected static int rowWith(PullToRefreshListView list, String text) {
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (texts(rows.get(i)).contains(text)) return i;
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the feed's row showing text and starts the activity that the tap asks for. */
    protected <T extends Activity> T openRow(PullToRefreshListView list, String text, Class<T> expected) {
        int i = rowWith(list, text);
        ListView lv = list.getRefreshableView();
        lv.performItemClick(lv.getChildAt(i), i, lv.getItemIdAtPosition(i));
        Intent next = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The activity that the given one has just started, set up from the intent it built. */
    protected static <T extends Activity> T started(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

}
