package com.zaldalix.xiliuji.timeline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalix.xiliuji.AppTestCase;
import com.zaldalix.xiliuji.MainActivity;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import xiliuji.server.Store;
import xiliuji.server.TimelineData;

/** Helpers of the timeline tests: accounts and posts on the server, the signed-in user, what a screen shows. */
public abstract class TimelineTestCase extends AppTestCase {

    protected Store.User user(String nick) {
        return server.store.addUser(nick, "secret");
    }

    protected void login(Store.User u) {
        UserInfo info = UserInfo.getCurrentUserInfo();
        info.xlj_uid = u.id;
        info.xlj_ukey = u.key;
        info.mNickName = u.nickName;
        info.persist();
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

    /** The texts of the visible TextViews under root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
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

    /** A finger drag on the list: down pulls from the top (refresh), up from the bottom (more). */
    protected static void pull(PullToRefreshListView list, boolean down) {
        long t = SystemClock.uptimeMillis();
        float from = down ? 100 : 900, to = down ? 900 : 100;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 8; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 8, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, to, 0));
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

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
