/*
 * Drives the lectures tab of MainActivity against the test server's lecture store. One test adds
 * lectures, pages through the list and taps the first row while logged out, then logs in through
 * the screen that tap starts and follows the result into the lecture room. The other empties the
 * store, waits for the empty text, refills it and refreshes. Both use the base class's server,
 * waiting and row-reading helpers.
 */
package com.zaldalix.xiliuji.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldalix.xiliuji.MainActivity;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.chat.Lecture;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.ui.activities.chat.LectureActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import xiliuji.server.LectureApi;

/**
 * The lectures tab lists the lectures page by page; a tap while logged out asks for the login
 * first, then opens the tapped lecture.
 */
public class BrowseLecturesTest extends LectureTestCase {

    @Test
    public void listPagesThenLoginOpensTappedLecture() {
        // Adds 20 lectures with ids 201 to 220 (i = 1 gives 201, i = 20 gives 220); the map is
        // keyed by id, so a repeated id would replace the earlier entry.
        for (int i = 1; i <= 20; i++) {
            LectureApi.Lecture l = new LectureApi.Lecture();
            l.id = 200 + i;
            l.status = 1;
            l.start = "2027-01-" + (10 + i) + " 19:30";
            l.title = "讲座" + i;
            l.desc = "第" + i + "场";
            l.logo = "";
            server.store.lectures.lectures.put(l.id, l);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_button_lecture).performClick();
        PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.mega_lecture_list);
        ListView list = ptr.getRefreshableView();
        waitFor(() -> count(list) == 20);
        // Row texts are joined with "|", so the contains check needs status, title, speaker, date
        // and start time next to each other in that order.
        String first = String.join("|", texts(rows(main, list).get(0)));
        assertTrue(first, first.contains("进行中|从选题到成稿，讲讲个人陈述的常见问题|主讲人: 王老师|2026-12-16|开始时间： 20:00"));

        // Selects the last row and lays the rows out before pulling up, so the pull happens at the
        // list's end; the next page brings the count from 20 to 23.
        list.setSelection(list.getCount() - 1);
        rows(main, list);
        pull(ptr, false);
        waitFor(() -> count(list) == 23);

        // The first data row sits after the header views, so its adapter position is the header
        // count, not 0.
        int pos = list.getHeaderViewsCount();
        list.performItemClick(rows(main, list).get(0), pos, list.getItemIdAtPosition(pos));
        // The base class clears the current user before each test, so the tap starts the login
        // screen for a result instead of the lecture.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UserCenterActivity.class.getName(), ask.intent.getComponent().getClassName());
        UserCenterActivity login = Robolectric.buildActivity(UserCenterActivity.class, ask.intent).setup().get();
        ((EditText) login.findViewById(R.id.user_name_edit)).setText("liming");
        ((EditText) login.findViewById(R.id.user_pwd_edit)).setText("lecture123");
        login.findViewById(R.id.user_login_btn).performClick();
        waitFor(login::isFinishing);
        // Delivers the login screen's result code and intent to main through its shadow, since the
        // two activities were built separately; the lecture start is read only after this.
        shadowOf(main).receiveResult(ask.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        Intent open = shadowOf(main).getNextStartedActivity();
        // The first row is lecture 101, passed as a serializable Lecture extra whose id is a
        // string.
        assertEquals("101", ((Lecture) open.getSerializableExtra(LectureActivity.INIT_PARAMETER_LECTURE)).id);
        LectureActivity room = enter(open);
        assertTrue(texts(room.getWindow().getDecorView()).contains("美国研究生申请：文书怎么写"));
        assertTrue(lecture(101).present.contains(li.id));
    }

    @Test
    public void aLectureAddedAfterAnEmptyListShowsOnRefresh() {
        java.util.Map<Integer, LectureApi.Lecture> all = new java.util.HashMap<>(server.store.lectures.lectures);
        server.store.lectures.lectures.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_button_lecture).performClick();
        PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.mega_lecture_list);
        // Waits for the empty-list text anywhere in the window, then refills the store from the
        // copy and pulls down to refresh.
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("暂无讲座"));
        server.store.lectures.lectures.putAll(all);
        pull(ptr, true);
        waitFor(() -> count(ptr.getRefreshableView()) == all.size());
    }
}
