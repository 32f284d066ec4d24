/*
 * Logs li into lecture 101 and sends, through the room's own buttons, a text, a picture picked
 * from the gallery and a voice clip from the record button. Each send is checked on the server's
 * message list. Then wang sends by HTTP and the test waits for the push to add his row. A second
 * test shows a frozen member's send refused in lecture 103.
 */
package com.zaldalix.xiliuji.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.chat.LectureActivity;
import com.zaldalix.xiliuji.widget.RecordButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import xiliuji.server.LectureApi;

/** A member sends text, a picture and voice; another member's message arrives by push. */
public class SendLectureMessageTest extends LectureTestCase {

    @Test
    public void sendTextPictureVoiceAndReceiveByPush() throws Exception {
        login(li);
        LectureActivity room = enter(101);
        // A reference to the server's message list, read again in each wait to see what arrived.
        List<LectureApi.Message> held = server.store.lectures.messages;

        ((EditText) room.findViewById(R.id.chat_send_edit)).setText("文书要写多长？");
        // With text in the field this button sends the text.
        room.findViewById(R.id.send_image_btn).performClick();
        waitFor(() -> held.size() == 1 && rowTexts(room).size() == 1);
        assertEquals("文书要写多长？", held.get(0).data);
        assertEquals(li.id, held.get(0).uid);

        // picture: with the field empty the button opens the gallery; the pick comes back as a Uri
        room.findViewById(R.id.send_image_btn).performClick();
        Intent pick = shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Writes an 8 by 8 PNG into the cache dir and returns its file Uri as the gallery's
        // result.
        File png = new File(room.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> held.size() == 2);
        assertEquals(2, held.get(1).type);
        assertTrue(held.get(1).data.startsWith(server.base() + "/files/"));

        // voice: hold the record button while the microphone writes, then release
        room.findViewById(R.id.mode_change_btn).performClick();
        RecordButton record = (RecordButton) room.findViewById(R.id.audio_send_btn);
        assertEquals(View.VISIBLE, record.getVisibility());
        long t = SystemClock.uptimeMillis();
        // After the press, writes a few bytes into the file the button records to, read from its
        // private mFile field, so there is a clip to send on release.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Field file = RecordButton.class.getDeclaredField("mFile");
        file.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream((String) file.get(record))) {
            out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        }
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> held.size() == 3);
        assertEquals(3, held.get(2).type);
        assertTrue(held.get(2).data.endsWith(".amr"));

        // the moderator speaks on his own device: the push brings it in, once, after the three sent
        say(wang, 101, "一般不超过两页");
        // Four rows, the fourth wang's: the pushed message is added once, after the three sent.
        waitFor(() -> rowTexts(room).size() == 4 && rowTexts(room).get(3).contains("王老师|一般不超过两页"));
        // The three sent rows are on the right, and menu_right, which shows on the refused row in
        // the frozen test, stays hidden on each.
        for (View row : rows(room).subList(0, 3)) {
            assertEquals(View.VISIBLE, row.findViewById(R.id.message_right).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.menu_right).getVisibility());
        }
    }

    @Test
    public void frozenMemberCannotSend() {
        login(zhao);
        LectureActivity room = enter(103);
        ((EditText) room.findViewById(R.id.chat_send_edit)).setText("我也想问");
        room.findViewById(R.id.send_image_btn).performClick();
        // The refused text still gets a row, with menu_right shown, while the server stores
        // nothing.
        waitFor(() -> rows(room).size() == 1 && rows(room).get(0).findViewById(R.id.menu_right).getVisibility() == View.VISIBLE);
        assertEquals("您已被禁言，暂时不能发言", ShadowToast.getTextOfLatestToast());
        assertTrue(server.store.lectures.messages.isEmpty());
    }
}
