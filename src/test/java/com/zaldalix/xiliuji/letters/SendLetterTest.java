/*
 * Checks sending letters from an open conversation with Bob: text, a picked picture, a recorded
 * voice clip, and a text that the server refuses and the user then resends. Before each test, Bob
 * sends a letter so the conversation has one row; each sent letter appears as row 1. Results are
 * read from the server's store by keeping only letters from me, and from the local session table
 * by Bob's id. The text and picture tests also check the last message stored for the session.
 */
package com.zaldalix.xiliuji.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.chat.LetterSessionTable;
import com.zaldalix.xiliuji.processor.chat.LetterSessionProcessor;
import com.zaldalix.xiliuji.ui.activities.chat.LetterListActivity;
import com.zaldalix.xiliuji.widget.RecordButton;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import xiliuji.server.LetterData;
import xiliuji.server.Store;

/** A letter written in the conversation, as text, a picture or a voice clip, reaches the server. */
public class SendLetterTest extends LettersTestCase {
    /**
     * Created fresh before each test, along with the screen and list below.
     */
    private Store.User bob;
    private LetterListActivity a;
    private ListView list;

    /**
     * Bob's letter gives the list one row to wait for, so the screen is loaded before a test sends
     * anything.
     */
    @Before
    public void openConversation() throws Exception {
        bob = peer("bob", "鲍勃");
        send(bob, me, "在吗");
        a = Robolectric.buildActivity(LetterListActivity.class, conversation(bob)).setup().get();
        list = ((PullToRefreshListView) a.findViewById(R.id.user_letters_list)).getRefreshableView();
        waitFor(() -> rows(a, list).size() == 1);
    }

    @Test
    public void sendText() {
        ((EditText) a.findViewById(R.id.chat_send_edit)).setText("晚上一起吃饭");
        // With text in the box, this button sends the text; sendPicture clicks it with the box
        // empty and gets a picture picker instead.
        a.findViewById(R.id.send_image_btn).performClick();
        waitFor(() -> sent().size() == 1);
        // Type 1 is a text letter, whose data is the text itself.
        assertEquals(1, sent().get(0).type);
        assertEquals("晚上一起吃饭", sent().get(0).data);
        View row = rows(a, list).get(1);
        assertEquals("晚上一起吃饭", ConversationTest.content(row));
        // The resend button hidden and a session row present mean the send finished and the local
        // session was written.
        waitFor(() -> row.findViewById(R.id.menu_right).getVisibility() == View.GONE && session() != null);
        assertEquals("晚上一起吃饭", session().lastMsg);
        // A successful send clears the input box.
        assertEquals("", ((EditText) a.findViewById(R.id.chat_send_edit)).getText().toString());
    }

    @Test
    public void sendPicture() throws Exception {
        a.findViewById(R.id.send_image_btn).performClick();
        // The click starts a pick for a result; the test answers it with a file instead of a real
        // picker.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(a.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 64 by 48 PNG, so the app can decode the picture it sends.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> sent().size() == 1);
        LetterData.Letter l = sent().get(0);
        // Type 2 is a picture; its data is the address where the server stored the upload.
        assertEquals(2, l.type);
        assertTrue(l.data, l.data.startsWith(server.base() + "/files/"));
        View row = rows(a, list).get(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_right).getVisibility());
        // A picture letter shows in the session as "[图片]" instead of its address.
        waitFor(() -> session() != null && "[图片]".equals(session().lastMsg));
    }

    @Test
    public void sendVoice() throws Exception {
        // The mode button swaps the text box for the record button.
        a.findViewById(R.id.mode_change_btn).performClick();
        RecordButton record = (RecordButton) a.findViewById(R.id.audio_send_btn);
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.chat_send_edit).getVisibility());
        long t = SystemClock.uptimeMillis();
        // Pressing down starts the recorder; the shadow recorder writes no file itself.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // the microphone fills the file the recorder was given
        Field f = RecordButton.class.getDeclaredField("mRecorder");
        f.setAccessible(true);
        String path = shadowOf((MediaRecorder) f.get(record)).getOutputPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The file gets the AMR header text and three more bytes, enough content to be
            // uploaded.
            out.write(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        }
        // The release comes 2000 ms after the press, so the clip is two seconds long by the event
        // times.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor(() -> sent().size() == 1);
        assertEquals(3, sent().get(0).type);
        // The size the server stores is the clip's length, and must be at least 1.
        assertTrue(sent().get(0).size >= 1);
        View row = rows(a, list).get(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.audio_right).getVisibility());
        // The row shows the same length followed by an apostrophe, as in "2'".
        assertTrue(texts(row).contains(sent().get(0).size + "'"));
    }

    @Test
    public void refusedLetterCanBeResent() {
        // A wrong key makes the server refuse the send, so the letter stays on screen marked as
        // failed.
        UserInfo.getCurrentUserInfo().xlj_ukey = "expired";
        ((EditText) a.findViewById(R.id.chat_send_edit)).setText("收到请回复");
        a.findViewById(R.id.send_image_btn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // The refused letter never reached the server's store.
        assertEquals(0, sent().size());
        View resend = rows(a, list).get(1).findViewById(R.id.menu_right);
        assertEquals(View.VISIBLE, resend.getVisibility());

        // With the right key back, resend must deliver the same text that failed.
        UserInfo.getCurrentUserInfo().xlj_ukey = me.key;
        resend.performClick();
        waitFor(() -> sent().size() == 1);
        assertEquals("收到请回复", sent().get(0).data);
        // Once the resend succeeds, the resend button is hidden again.
        waitFor(() -> rows(a, list).get(1).findViewById(R.id.menu_right).getVisibility() == View.GONE);
    }

    /** The letters the server holds from me to bob. */
    private List<LetterData.Letter> sent() {
        List<LetterData.Letter> out = server.store.letters.between(me.id, bob.id);
        out.removeIf(l -> l.from != me.id);
        return out;
    }

    /**
     * Finds Bob's session in the local table by his id as a string; null until the app has written
     * it.
     */
    private LetterSessionTable session() {
        for (LetterSessionTable s : LetterSessionProcessor.getInstance(a).getSessionsByUid()) {
            if (String.valueOf(bob.id).equals(s.targetId)) return s;
        }
        return null;
    }
}
