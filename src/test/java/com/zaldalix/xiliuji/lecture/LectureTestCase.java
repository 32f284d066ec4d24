package com.zaldalix.xiliuji.lecture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.kyleduo.icomet.ICometClient;
import com.zaldalix.xiliuji.AppTestCase;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.chat.ICometLectureService;
import com.zaldalix.xiliuji.ui.activities.chat.LectureActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import xiliuji.server.LectureApi;
import xiliuji.server.Store;

/**
 * The lecture tests: the seeded accounts (王老师 moderates every lecture, 李明 and 赵磊 are members
 * of lecture 101), the lecture room opened as the app opens it, and what its list shows.
 */
public abstract class LectureTestCase extends AppTestCase {
    protected Store.User wang, li, zhao;
    private final List<ActivityController<LectureActivity>> rooms = new ArrayList<ActivityController<LectureActivity>>();

    @Before
    public void accounts() {
        wang = server.store.userByName("wanglaoshi");
        li = server.store.userByName("liming");
        zhao = server.store.userByName("zhaolei");
        UserInfo u = UserInfo.getCurrentUserInfo();
        u.xlj_uid = 0;
        u.xlj_ukey = null;
        u.mNickName = "";
        u.mAvatar = "";
        u.persist();
    }

    /** Leaves the rooms still open, so the push client is free for the next test. */
    @After
    public void leaveRooms() {
        for (ActivityController<LectureActivity> c : rooms) {
            if (!c.get().isDestroyed()) close(c.get());
        }
    }

    protected LectureApi.Lecture lecture(int id) {
        return server.store.lectures.lectures.get(id);
    }

    /** Opens a lecture room from the intent the caller built, and runs the push service it starts. */
    protected LectureActivity enter(Intent intent) {
        ActivityController<LectureActivity> c = Robolectric.buildActivity(LectureActivity.class, intent).setup();
        rooms.add(c);
        final LectureActivity a = c.get();
        Intent[] service = new Intent[1];
        waitFor(() -> (service[0] = startedService(ICometLectureService.class)) != null);
        Robolectric.buildService(ICometLectureService.class, service[0]).create().startCommand(0, 1);
        waitFor(() -> pushClient().currStatus() == ICometClient.STATE_COMET);
        return a;
    }

    /** The room of a lecture, opened by id as the main screen and the banner open it. */
    protected LectureActivity enter(int lectureId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LectureActivity.class);
        i.putExtra(LectureActivity.INIT_PARAMETER_LECTURE_ID, String.valueOf(lectureId));
        return enter(i);
    }

    /** Closes the room and waits until its push client has let the stream go. */
    protected void close(LectureActivity a) {
        for (ActivityController<LectureActivity> c : rooms) {
            if (c.get() == a && !a.isDestroyed()) c.pause().stop().destroy();
        }
        waitFor(() -> pushClient() == null || pushClient().currStatus() == ICometClient.STATE_NEW);
    }

    /** A text message that another member's app sends. */
    protected void say(Store.User from, int lectureId, String text) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/api.service.example/lecture/message/send").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("x-xlj-uid", String.valueOf(from.id));
        c.setRequestProperty("x-xlj-ukey", from.key);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("lectureId=" + lectureId + "&contentType=1&size=0&token=t" + System.nanoTime()
                    + "&content=" + URLEncoder.encode(text, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** The room's message rows as the screen lays them out. */
    protected static List<View> rows(Activity a) {
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.mega_lecture_list)).getRefreshableView();
        return rows(a, list);
    }

    /** The texts of the rows, one string a row. */
    protected static List<String> rowTexts(Activity a) {
        List<String> out = new ArrayList<String>();
        for (View row : rows(a)) out.add(String.join("|", texts(row)));
        return out;
    }

    /** The next service of that class that the app asked to start; null if none. */
    protected static Intent startedService(Class<?> service) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        }
        return null;
    }

    private static ICometClient pushClient() {
        try {
            Field f = ICometLectureService.class.getDeclaredField("mClient");
            f.setAccessible(true);
            return (ICometClient) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
