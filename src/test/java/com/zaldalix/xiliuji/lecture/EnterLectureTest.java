package com.zaldalix.xiliuji.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zaldalix.xiliuji.MainActivity;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.chat.LectureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;


/** J2: the main screen opens a lecture by id; the room joins it, shows its history, and leaves on close. */
public class EnterLectureTest extends LectureTestCase {

    @Test
    public void enterByIdFromMainScreenThenLeave() throws Exception {
        say(wang, 101, "大家好，今天聊文书");
        login(li);
        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        start.putExtra(MainActivity.INIT_PARAMETER_LECTURE_ID, "101");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent open = shadowOf(main).getNextStartedActivity();
        while (open != null && !LectureActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(main).getNextStartedActivity();
        }
        LectureActivity room = enter(open);

        assertTrue(lecture(101).present.contains(li.id));
        waitFor(() -> rowTexts(room).size() == 1);
        assertTrue(rowTexts(room).get(0), rowTexts(room).get(0).contains("王老师|大家好，今天聊文书"));

        close(room);
        waitFor(() -> !lecture(101).present.contains(li.id));
        assertTrue(lecture(101).members.containsKey(li.id));
    }
}
