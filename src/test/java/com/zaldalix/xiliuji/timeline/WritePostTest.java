/*
 * Tests writing a post with text and two album pictures. The flow runs from the main tab's send
 * button to MainPlusActivity, through its gallery button to the multi-image selector, and back
 * with the selection to MainPlusActivity. From there SendTimeLineActivity uploads and posts. Album
 * is registered under the MediaStore authority and answers every query with the paths in its
 * static field, so the selector lists the files photo() writes. The result is checked in the
 * server store: owner, text and uploaded image addresses.
 */
package com.zaldalix.xiliuji.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.zaldalix.xiliuji.MainActivity;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.timeline.MainPlusActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.SendTimeLineActivity;
import com.zaldalix.xiliuji.widget.HorizontalListView;
import com.zaltador.helper.customview.SubTitleBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import xiliuji.server.Store;
import xiliuji.server.TimelineData;

public class WritePostTest extends TimelineTestCase {

    @Test
    public void writePostWithTextAndPicturesFromTheAlbum() throws Exception {
        Store.User ann = user("ann");
        login(ann);
        // two photos in the device's album
        File a = photo("a.png"), b = photo("b.png");
        // paths must be set before the provider is registered, since query reads it on each call.
        Album.paths = new String[]{a.getAbsolutePath(), b.getAbsolutePath()};
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_button_send).performClick();
        MainPlusActivity plus = started(main, MainPlusActivity.class);
        plus.findViewById(R.id.plus_send_btn_gallery).performClick();
        // Peeking leaves the for-result intent queued for started(), and keeps it for
        // receiveResult below.
        Intent pickIntent = shadowOf(plus).peekNextStartedActivityForResult().intent;
        MultiImageSelectorActivity picker = started(plus, MultiImageSelectorActivity.class);
        GridView grid = (GridView) picker.findViewById(R.id.mis_grid);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        picker.findViewById(R.id.mis_commit).performClick();
        // Robolectric does not pass results between activities, so the picker's code and intent go
        // back to plus by hand, keyed by the original request.
        shadowOf(plus).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Receiving the selection makes plus start the send screen.
        SendTimeLineActivity send = started(plus, SendTimeLineActivity.class);
        HorizontalListView strip = (HorizontalListView) send.findViewById(R.id.select_images_list);
        // The strip lists the chosen photos and then one extra tile.
        assertEquals(3, strip.getAdapter().getCount()); // two photos and the add tile
        ((EditText) send.findViewById(R.id.time_line_edit)).setText("新学期开始了 #留学生活#");
        ((SubTitleBar) send.findViewById(R.id.send_time_line_title)).mTitleRightTextButton.performClick();
        // Sending finishes the activity, which marks the upload and post as done.
        waitFor(send::isFinishing);
        assertEquals("发送成功", toast());
        // The store held no posts before, so the new post has id 1.
        TimelineData.Post p = server.store.timeline.post(1);
        assertEquals(ann.id, p.uid);
        assertEquals("新学期开始了 #留学生活#", p.text);
        assertEquals(2, p.images.size());
        // Images are kept as server file addresses, which shows they were uploaded.
        assertTrue(p.images.get(0).startsWith(server.base() + "/files/"));
    }

    /** The device's media store, holding the album's photos. */
    public static class Album extends ContentProvider {
        /**
         * Shared and static because Robolectric creates the provider itself.
         */
        static String[] paths = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String p : paths) c.addRow(new Object[]{p});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private File photo(String name) throws Exception {
        // The photo goes under the app's external files directory, so the path points to a real
        // readable file.
        File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        f.getParentFile().mkdirs();
        // A 60 by 40 bitmap written as PNG; PNG is lossless and ignores the quality value.
        Bitmap bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
