/*
 * Opens lecture 101's room the way the main screen does, from a lecture id extra on MainActivity's
 * intent. It checks the joined state on the server, the first page of history, the older page on a
 * pull, and leaving on close. A second test opens an id the store lacks and expects the room to
 * finish with a toast and no push service.
 */
package com.zaldalix.xiliuji.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.zaldalix.xiliuji.MainActivity;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.chat.ICometLectureService;
import com.zaldalix.xiliuji.ui.activities.chat.LectureActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;


/** The main screen opens a lecture by id; the room joins it, pages its history, and leaves on close. */
public class EnterLectureTest extends LectureTestCase {

    @Test
    public void enterByIdFromMainScreenThenLeave() throws Exception {
        // Adds 24 messages from zhao, each moved back 3600 in its occur time; with wang's message
        // that makes 25, so the first page of 20 holds messages 6 to 24 plus wang's, and the pull
        // brings 1 to 5.
        for (int i = 1; i <= 24; i++) server.store.lectures.add(101, zhao.id, 1, "旧消息" + i, 0, "old" + i).occur -= 3600;
        say(wang, 101, "大家好，今天聊文书");
        login(li);
        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        start.putExtra(MainActivity.INIT_PARAMETER_LECTURE_ID, "101");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // Runs the main looper for a second so main's posted work, including starting the room, is
        // done before the started intents are read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent open = shadowOf(main).getNextStartedActivity();
        // Main may start other screens first; intents are skipped until the one for
        // LectureActivity, and open ends null if there is none.
        while (open != null && !LectureActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(main).getNextStartedActivity();
        }
        LectureActivity room = enter(open);

        assertTrue(lecture(101).present.contains(li.id));
        // the latest 20 messages, oldest first; a pull at the top brings the older ones
        ListView list = ((PullToRefreshListView) room.findViewById(R.id.mega_lecture_list)).getRefreshableView();
        waitFor(() -> count(list) == 20);
        assertTrue(last(room, list), last(room, list).contains("王老师|大家好，今天聊文书"));
        // the newest message, an hour after the others, shows month-day hour:minute above it
        List<android.view.View> shown = rows(room, list);
        String time = ((android.widget.TextView) shown.get(shown.size() - 1).findViewById(R.id.message_date)).getText().toString();
        assertTrue(time, time.matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // Back at the top and laid out, so the pull down acts on the list's start.
        list.setSelection(0);
        rows(room, list);
        pull((PullToRefreshListView) room.findViewById(R.id.mega_lecture_list), true);
        waitFor(() -> count(list) == 25);
        list.setSelection(0);
        assertTrue(String.join("|", texts(rows(room, list).get(0))).contains("赵磊|旧消息1"));

        // Closing drops li from the lecture's present set but keeps him in members.
        close(room);
        waitFor(() -> !lecture(101).present.contains(li.id));
        assertTrue(lecture(101).members.containsKey(li.id));
    }

    @Test
    public void unknownLectureClosesWithMessage() {
        login(li);
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LectureActivity.class);
        i.putExtra(LectureActivity.INIT_PARAMETER_LECTURE_ID, "999");
        LectureActivity room = Robolectric.buildActivity(LectureActivity.class, i).setup().get();
        waitFor(room::isFinishing);
        assertEquals("讲座信息加入失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // startedService returns null when no start of the push service was queued.
        assertEquals(null, startedService(ICometLectureService.class));
    }

    /**
     * Joins the texts of the last row shown after scrolling to the end, so it reads the newest
     * message.
     */
    private static String last(LectureActivity room, ListView list) {
        list.setSelection(list.getCount() - 1);
        List<android.view.View> rows = rows(room, list);
        return String.join("|", texts(rows.get(rows.size() - 1)));
    }
}
