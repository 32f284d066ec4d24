package com.zaldalix.xiliuji;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import xiliuji.server.ReplacementServer;
import xiliuji.server.Store;

/**
 * Base of the app's tests: a replacement server on a free port for each test, with the setting
 * xiliuji.server pointing the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        // LocalBroadcastManager is a static singleton: each test starts with a new one, as a new
        // app process does, so no receiver of an earlier test's screens hears this test's broadcasts
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        server = ReplacementServer.start(0);
        System.setProperty("xiliuji.server", server.base());
    }

    @After
    public void stopServer() {
        System.clearProperty("xiliuji.server");
        if (server != null) server.stop();
    }

    /** Idles the main looper until cond holds; fails after about 10 s. */
    protected void waitFor(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("condition not met within 10 s");
    }

    /** Signs the app in as the server's account, as a login leaves the current user. */
    protected void login(Store.User u) {
        UserInfo info = UserInfo.getCurrentUserInfo();
        info.xlj_uid = u.id;
        info.xlj_ukey = u.key;
        info.mNickName = u.nickName;
        info.persist();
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

    /** Lays the screen out and returns the list's row views (headers and footers left out). */
    protected static List<View> rows(Activity a, ListView list) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 6000);
        List<View> out = new ArrayList<View>();
        int first = list.getFirstVisiblePosition();
        for (int i = 0; i < list.getChildCount(); i++) {
            int pos = first + i;
            if (pos >= list.getHeaderViewsCount() && pos < list.getCount() - list.getFooterViewsCount()) {
                out.add(list.getChildAt(i));
            }
        }
        return out;
    }

    /** The number of items the list holds (its header and footer left out). */
    protected static int count(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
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

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
