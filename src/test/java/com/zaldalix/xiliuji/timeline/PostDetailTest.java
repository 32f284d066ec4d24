/*
 * Exercises the timeline post detail screen: the comments, forwards and likes of one post, sending
 * text, picture and voice comments, forwarding, the post and comment menus, voice playback, and
 * the full-screen image pager. Most tests call openAnnPost, which seeds ann's post with one
 * comment, one forward and one like from bob, logs in as one of the two, and opens the post from
 * the feed. It also sets the shared fields the assertions read. The detail list keeps the post in
 * its headers, and the rows below show whichever tab the comment, forward or like button chose.
 */
package com.zaldalix.xiliuji.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.ui.activities.timeline.TimeLineDetailActivity;
import com.zaldalix.xiliuji.widget.RecordButton;
import com.zaltador.android.tools.text.StringUtil;
import com.zaltador.helper.compotent.imagepager.ImagePagerActivity;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import xiliuji.server.ServerFiles;
import xiliuji.server.Store;
import xiliuji.server.TimelineData;

public class PostDetailTest extends TimelineTestCase {

    /**
     * These fields are set by openAnnPost, or ann alone by fullScreenImages, and stay null until
     * one of them runs.
     */
    private Store.User ann, bob;
    private TimelineData.Post annPost;

    /** ann's post with bob's comment, forward and like; the feed is opened logged in as ann or bob. */
    private TimeLineDetailActivity openAnnPost(boolean asAnn) {
        ann = user("ann");
        bob = user("bob");
        annPost = post(ann, "今天拿到录取了 #申请季#");
        // Type 1 is a text comment, and the last argument is the voice length, which is 0 here;
        // type 2 and type 3 comments are checked further down.
        server.store.timeline.addComment(annPost.id, bob.id, 1, "恭喜恭喜", 0);
        // bob's forward refers to annPost by its id.
        server.store.timeline.addPost(bob.id, "转给大家看", null, annPost.id, annPost.id);
        annPost.likes.put(bob.id, 1L);
        login(asAnn ? ann : bob);
        PullToRefreshListView feed = openFeed();
        // The feed row is found by the post's text and tapped, and the detail activity it starts
        // is returned.
        return openRow(feed, "今天拿到录取了 #申请季#", TimeLineDetailActivity.class);
    }

    private static PullToRefreshListView list(Activity a) {
        return (PullToRefreshListView) a.findViewById(R.id.time_line_detail);
    }

    /**
     * The header rows are included, so the post's own texts are counted too.
     */
    private List<String> listTexts(Activity a) {
        List<String> out = new ArrayList<String>();
        for (View row : rows(list(a))) out.addAll(texts(row));
        return out;
    }

    /** The texts of the list's rows below the post. */
    private List<String> rowTexts(Activity a) {
        List<String> out = new ArrayList<String>();
        List<View> rows = rows(list(a));
        // The header views are skipped, so the post and its author are left out; ann wrote the
        // post, so her name would otherwise always be found.
        for (View row : rows.subList(list(a).getRefreshableView().getHeaderViewsCount(), rows.size())) out.addAll(texts(row));
        return out;
    }

    private void waitForText(Activity a, String text) {
        waitFor(() -> listTexts(a).contains(text));
    }

    private void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.chat_send_edit)).setText(text);
        // The same button sends when the field has text and opens the gallery when the field is
        // empty, which the picture step relies on.
        a.findViewById(R.id.send_image_btn).performClick();
    }

    @Test
    public void openPostShowsCommentsForwardsAndLikes() {
        TimeLineDetailActivity detail = openAnnPost(true);
        waitForText(detail, "恭喜恭喜");
        assertTrue(listTexts(detail).contains("今天拿到录取了 #申请季#"));
        detail.findViewById(R.id.reach_btn).performClick();
        waitForText(detail, "转给大家看");
        detail.findViewById(R.id.like_btn).performClick();
        // The like tab must show the label 赞 1 and bob as the one who liked.
        waitFor(() -> listTexts(detail).contains("赞 1") && listTexts(detail).contains("bob"));
    }

    @Test
    public void commentWithTextPictureAndVoice() throws Exception {
        TimeLineDetailActivity detail = openAnnPost(false);
        waitForText(detail, "恭喜恭喜");
        send(detail, "同喜 @ann");
        waitForText(detail, "同喜 @ann");
        assertEquals("发送成功", toast());
        // The @ann in the comment must create exactly one mention record on the server.
        assertEquals(1, server.store.timeline.atMes.size());

        // picture: the empty field's button opens the gallery, whose pick comes back as a Uri
        detail.findViewById(R.id.send_image_btn).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivity();
        File png = new File(detail.getCacheDir(), "pick.png");
        writePng(png);
        // The picked file's Uri is handed to the activity as the gallery's result.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The newest comment comes first, and type 2 marks a picture whose value is a URL under
        // the server's /files/ path.
        waitFor(() -> server.store.timeline.commentsOf(annPost.id).get(0).type == 2);
        assertTrue(server.store.timeline.commentsOf(annPost.id).get(0).value.startsWith(server.base() + "/files/"));

        // voice: switch to the record button, hold it while the microphone writes, release
        detail.findViewById(R.id.mode_change_btn).performClick();
        RecordButton record = (RecordButton) detail.findViewById(R.id.audio_send_btn);
        assertEquals(View.VISIBLE, record.getVisibility());
        long t = SystemClock.uptimeMillis();
        // Pressing starts a recording into the file whose path recordingFile reads from the
        // button.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The bytes start with the AMR header text, so the uploaded file is saved as .amr.
        writeBytes(new File(recordingFile(record)), new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        // Release is timed 2000 ms after the press, and the saved comment's size is expected to be
        // 2, the seconds held.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> server.store.timeline.commentsOf(annPost.id).get(0).type == 3);
        TimelineData.Comment voice = server.store.timeline.commentsOf(annPost.id).get(0);
        assertTrue(voice.value.endsWith(".amr"));
        assertEquals(2, voice.size);
    }

    @Test
    public void forwardWithText() {
        TimeLineDetailActivity detail = openAnnPost(false);
        detail.findViewById(R.id.reach_btn).performClick();
        waitForText(detail, "转给大家看");
        send(detail, "值得一看");
        waitForText(detail, "值得一看");
        // bob's earlier forward plus this one give the label 转发 2.
        assertEquals("转发 2", ((android.widget.TextView) detail.findViewById(R.id.reach_btn)).getText().toString());
        // The newest forward comes first; it must be bob's and must refer to annPost.
        TimelineData.Post fwd = server.store.timeline.forwardsOf(annPost.id).get(0);
        assertEquals(bob.id, fwd.uid);
        assertEquals(annPost.id, fwd.refId);
    }

    @Test
    public void likeAndUnlikeInDetail() {
        TimeLineDetailActivity detail = openAnnPost(true);
        detail.findViewById(R.id.like_btn).performClick();
        waitFor(() -> listTexts(detail).contains("bob"));
        detail.findViewById(R.id.send_like_btn).performClick();
        // ann's name must appear in the rows below the header, where only the likers are shown,
        // and not merely in the post header.
        waitFor(() -> rowTexts(detail).contains("ann") && annPost.likes.containsKey(ann.id));
        assertEquals("取消赞", ((android.widget.TextView) detail.findViewById(R.id.send_send_like_text)).getText().toString());
        detail.findViewById(R.id.send_like_btn).performClick();
        waitFor(() -> !annPost.likes.containsKey(ann.id) && !rowTexts(detail).contains("ann"));
        assertEquals("赞一下", ((android.widget.TextView) detail.findViewById(R.id.send_send_like_text)).getText().toString());
    }

    @Test
    public void aLikeTheServerHoldsAlreadyStaysAndCanBeUndone() {
        TimeLineDetailActivity detail = openAnnPost(true);
        waitForText(detail, "恭喜恭喜");
        annPost.likes.put(ann.id, 1L); // liked in an earlier detail, the feed not refreshed since
        // The screen still treats ann as not having liked, so this click sends a like the server
        // already holds; afterwards the button must be enabled again and show the liked state.
        detail.findViewById(R.id.send_like_btn).performClick();
        waitFor(() -> detail.findViewById(R.id.send_like_btn).isEnabled());
        assertEquals("取消赞", ((android.widget.TextView) detail.findViewById(R.id.send_send_like_text)).getText().toString());
        detail.findViewById(R.id.send_like_btn).performClick();
        // The second click must then remove the like from the store.
        waitFor(() -> !annPost.likes.containsKey(ann.id));
    }

    @Test
    public void postMenuCopyReportAndDeleteOwn() {
        TimeLineDetailActivity detail = openAnnPost(true);
        detail.findViewById(R.id.menu).performClick();
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Delete is offered because ann owns the post.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sec_delete).getVisibility());
        menu.findViewById(R.id.sec_copy).performClick();
        ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("今天拿到录取了 #申请季#", clip.getText().toString());
        // Each menu action follows a fresh click on the menu button.
        detail.findViewById(R.id.menu).performClick();
        menu.findViewById(R.id.sec_report).performClick();
        waitFor(() -> "举报成功".equals(toast()));
        assertEquals(3, server.store.timeline.reports.get(0).type);
        detail.findViewById(R.id.menu).performClick();
        menu.findViewById(R.id.sec_delete).performClick();
        waitFor(detail::isFinishing);
        assertEquals("删除成功", toast());
        // Deleting removes the post from the store entirely, and the detail screen closes.
        assertTrue(server.store.timeline.post(annPost.id) == null);
    }

    @Test
    public void commentMenuDeletesOwnComment() {
        TimeLineDetailActivity detail = openAnnPost(false);
        waitForText(detail, "恭喜恭喜");
        // ann's comment goes straight into the store, so a refresh pull is needed before it
        // appears.
        server.store.timeline.addComment(annPost.id, ann.id, 1, "谢谢", 0);
        pull(list(detail), true);
        waitForText(detail, "谢谢");
        // the newest comment, ann's, is the first row below the post: its menu offers no delete
        ListView lv = list(detail).getRefreshableView();
        int first = rowWith(list(detail), "谢谢");
        // The row's view, its position in ListView terms (headers included) and its id are passed,
        // as a real tap would pass them.
        lv.performItemClick(lv.getChildAt(first), first, lv.getItemIdAtPosition(first));
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // bob is logged in, so the menu on ann's comment offers no delete.
        assertEquals(View.GONE, menu.findViewById(R.id.sec_delete).getVisibility());
        // bob's own is the second row
        int row = rowWith(list(detail), "恭喜恭喜");
        lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
        menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sec_delete).getVisibility());
        menu.findViewById(R.id.sec_delete).performClick();
        waitFor(() -> !listTexts(detail).contains("恭喜恭喜"));
        // Only ann's comment remains, which shows that bob's was the one deleted.
        assertEquals("谢谢", server.store.timeline.commentsOf(annPost.id).get(0).value);
        assertEquals(1, server.store.timeline.commentsOf(annPost.id).size());
    }

    @Test
    public void playVoiceComment() throws Exception {
        TimeLineDetailActivity detail = openAnnPost(true);
        waitForText(detail, "恭喜恭喜");
        // bob's voice comment, uploaded earlier
        String url = ServerFiles.put(server, "voice.amr", new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        server.store.timeline.addComment(annPost.id, bob.id, 3, url, 4);
        // The media info is registered for the path where the app caches the download, the MD5 of
        // the URL in the audio temp folder, with a duration of 4000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtil.getAudioTempPath() + StringUtil.toMd5(url)),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        pull(list(detail), true);
        // The row shows the voice length 4' from the 4 stored with the comment.
        waitForText(detail, "4'");
        View row = rows(list(detail)).get(rowWith(list(detail), "4'"));
        android.widget.ImageView audio = (android.widget.ImageView) row.findViewById(R.id.audio_image);
        audio.performClick();
        // The icon changing to comment_audio_play shows that playback has started.
        waitFor(() -> shadowOf(audio.getDrawable()).getCreatedFromResId() == R.drawable.comment_audio_play);
    }

    @Test
    public void fullScreenImages() {
        ann = user("ann");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        server.store.timeline.addPost(ann.id, "校园风景", java.util.Arrays.asList(
                ServerFiles.put(server, "a.png", png), ServerFiles.put(server, "b.png", png)), 0, 0);
        logout();
        PullToRefreshListView feed = openFeed();
        View row = rows(feed).get(rowWith(feed, "校园风景"));
        // thumb_02 is the second thumbnail, so the pager must be told index 1.
        row.findViewById(R.id.thumb_02).performClick();
        Activity main = (Activity) feed.getContext();
        // Peeking leaves the Intent queued, so started can still take it next.
        Intent next = shadowOf(main).peekNextStartedActivity();
        assertEquals(1, next.getIntExtra("image_index", -1));
        ImagePagerActivity pager = started(main, ImagePagerActivity.class);
        assertFalse(pager.isFinishing());
    }

    private static String recordingFile(RecordButton b) throws Exception {
        // mFile is private in RecordButton, so reflection is used to read the path it records to.
        Field f = RecordButton.class.getDeclaredField("mFile");
        f.setAccessible(true);
        return (String) f.get(b);
    }

    private static void writeBytes(File f, byte[] b) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
    }

    private static void writePng(File f) throws Exception {
        // A real 40 by 30 bitmap is compressed to PNG, so the picked file is an actual image.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
