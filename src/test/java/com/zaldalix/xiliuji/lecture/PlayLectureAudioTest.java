/*
 * Puts a voice message from wang into lecture 101 on the server and opens the room as zhao. It
 * checks the unheard mark and the play animation on the first and second tap. It also checks that
 * the mark stays cleared when the room is opened again.
 */
package com.zaldalix.xiliuji.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.chat.LectureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import xiliuji.server.ServerFiles;

/** Another member's voice message shows unheard until played; a tap plays it, a second stops it. */
public class PlayLectureAudioTest extends LectureTestCase {

    @Test
    public void playVoiceClearsUnreadMark() {
        // Stores the bytes as a server file and gets back the string used as the message content
        // and as the media player's data source.
        String clip = ServerFiles.put(server, "voice.amr", new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        // Arguments: lecture 101, sender wang, type 3, the clip, and 4, which the row shows as 4'.
        server.store.lectures.add(101, wang.id, 3, clip, 4, "voice-1");
        // the device can decode the clip: 4 s long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(4000, 0));
        login(zhao);
        LectureActivity room = enter(101);
        waitFor(() -> rowTexts(room).size() == 1);
        assertTrue(rowTexts(room).get(0), rowTexts(room).get(0).contains("王老师|4'"));
        assertEquals(View.VISIBLE, rows(room).get(0).findViewById(R.id.unread_left).getVisibility());

        rows(room).get(0).findViewById(R.id.audio_left).performClick();
        assertTrue(playing(rows(room).get(0)));
        assertEquals(View.GONE, rows(room).get(0).findViewById(R.id.unread_left).getVisibility());
        rows(room).get(0).findViewById(R.id.audio_left).performClick();
        assertFalse(playing(rows(room).get(0)));

        // heard stays heard in a later visit
        close(room);
        LectureActivity again = enter(101);
        waitFor(() -> rowTexts(again).size() == 1);
        assertEquals(View.GONE, rows(again).get(0).findViewById(R.id.unread_left).getVisibility());
    }

    /**
     * Playback is read from the play icon: its drawable must be an AnimationDrawable that is
     * running.
     */
    private static boolean playing(View row) {
        Drawable d = ((ImageView) row.findViewById(R.id.audio_play_left)).getDrawable();
        return d instanceof AnimationDrawable && ((AnimationDrawable) d).isRunning();
    }
}
