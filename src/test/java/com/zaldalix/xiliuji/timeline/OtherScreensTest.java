/*
 * Opens two secondary screens directly by Intent. The message centre is checked by its title text,
 * and the test screen must download and cache its GIF and open the user centre from a button.
 */
package com.zaldalix.xiliuji.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.URLManager;
import com.zaldalix.xiliuji.test.TestMainActivity;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.ui.activities.timeline.TMessageCenterActivity;
import com.zaltador.android.tools.text.StringUtil;
import com.zaltador.helper.uiwidget.gifview.GIFImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class OtherScreensTest extends TimelineTestCase {

    @Test
    public void messageCentreByItsIntent() {
        TMessageCenterActivity centre = Robolectric.buildActivity(TMessageCenterActivity.class, new Intent()).setup().get();
        assertTrue(texts(centre.getWindow().getDecorView()).contains("消息中心"));
    }

    @Test
    public void testScreenLoadsItsGifAndOpensLogin() {
        logout();
        TestMainActivity test = Robolectric.buildActivity(TestMainActivity.class, new Intent()).setup().get();
        GIFImageView gif = (GIFImageView) test.findViewById(R.id.test_image);
        waitFor(() -> gif.getDrawable() != null);
        // The cache file is named by the MD5 of the URL after URLManager.toServer has mapped it,
        // so the test builds the same name.
        String url = URLManager.toServer("http://s1.dwstatic.com/group1/M00/B4/F8/4aeece39cd0f1f5aeb056fb4dc2f778c.gif");
        assertTrue(new File(FileUtil.getGifTempPath() + StringUtil.toMd5(url)).exists());
        // With nobody logged in, this button must start the user centre.
        test.findViewById(R.id.lecture_list).performClick();
        assertEquals(UserCenterActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
    }
}
