/*
 * Checks playback of a voice letter in a conversation. The test stores a voice letter from a peer
 * on the server and gives the media player shadow a 4000 ms clip at that address. It also collects
 * every media player the app creates. A first tap on the left audio view must start one player on
 * that clip and run the bubble's animation. A second tap must stop the animation, leave the player
 * in its END state and show the play icon again.
 */
package com.zaldalix.xiliuji.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.chat.LetterListActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import xiliuji.server.Store;

/** Tapping a voice letter plays it, with the bubble animating; a second tap stops it. */
public class PlayVoiceLetterTest extends LettersTestCase {

    @Test
    public void tapPlaysThenStops() throws Exception {
        Store.User bob = peer("bob", "鲍勃");
        String clip = server.base() + "/files/1/voice.amr";
        // Stored directly with type 3, the type the app uses for voice letters, the clip's address
        // as data and 4 as size; the row shows that 4 as "4'".
        server.store.letters.add(bob.id, me.id, 3, clip, 4);
        // the device can decode the clip: 4 s long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(4000, 0));
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Each player the app creates is collected, so the test can check that one tap creates
        // exactly one player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        LetterListActivity a = Robolectric.buildActivity(LetterListActivity.class, conversation(bob)).setup().get();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.user_letters_list)).getRefreshableView();
        waitFor(() -> rows(a, list).size() == 1);
        assertTrue(texts(rows(a, list).get(0)).contains("4'"));
        assertFalse(playing(rows(a, list).get(0)));

        // A peer's letter is on the left, so the tap goes to audio_left.
        rows(a, list).get(0).findViewById(R.id.audio_left).performClick();
        assertTrue(playing(rows(a, list).get(0)));
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertEquals(DataSource.toDataSource(clip), shadowOf(players.get(0)).getDataSource());
        // Waits for the position to pass 1000 ms, which shows playback is really moving forward,
        // not just started.
        waitFor(() -> players.get(0).getCurrentPosition() >= 1000);

        rows(a, list).get(0).findViewById(R.id.audio_left).performClick();
        assertFalse(playing(rows(a, list).get(0)));
        // END means the second tap released the player as well as stopping it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(View.VISIBLE, rows(a, list).get(0).findViewById(R.id.audio_play_left).getVisibility());
    }

    /**
     * Playing means the play icon holds an animation that is running; a still drawable or a
     * stopped animation counts as not playing.
     */
    private static boolean playing(View row) {
        Drawable d = ((ImageView) row.findViewById(R.id.audio_play_left)).getDrawable();
        return d instanceof AnimationDrawable && ((AnimationDrawable) d).isRunning();
    }
}
