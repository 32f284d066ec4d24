/*
 * Runs the manual update check from settings twice. With no newer release on the server, it toasts
 * that there is none. After the server offers 2.0, it starts the update screen, which shows the
 * version and description and hides the forced-update note. Its download button opens the URL with
 * a view intent, and its later button finishes the screen and records a later-check time.
 */
package com.zaldalix.xiliuji.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.CheckUpdateProcessor;
import com.zaldalix.xiliuji.ui.activities.SettingActivity;
import com.zaldalix.xiliuji.ui.activities.UpdateInfoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A manual update check offers the server's newer release, or says there is none. */
public class UpdateCheckTest extends UserTestCase {

    @Test
    public void manualCheck() throws Exception {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(a, R.id.check_update_content);
        // The server holds no newer version at first.
        waitFor(() -> a.getString(R.string.no_update).equals(toast()));

        // force 0 marks the release as optional, so the force note stays hidden below.
        server.store.appVersion = new JSONObject().put("version", "2.0").put("size", "6.1M")
                .put("url", "http://www.service.example/xiliuji-2.0.apk").put("desc", "全新的选校").put("force", 0);
        click(a, R.id.check_update_content);
        // The offer starts asynchronously, once the server has answered.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent offer = shadowOf(a).getNextStartedActivity();
        UpdateInfoActivity u = Robolectric.buildActivity(UpdateInfoActivity.class, offer).setup().get();
        assertEquals("2.0", ((android.widget.TextView) u.findViewById(R.id.versionName)).getText().toString());
        assertEquals("全新的选校", ((android.widget.TextView) u.findViewById(R.id.update_description_text)).getText().toString());
        assertEquals(View.GONE, u.findViewById(R.id.force_text).getVisibility());

        click(u, R.id.nowBtn);
        Intent download = shadowOf(u).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://www.service.example/xiliuji-2.0.apk", download.getDataString());

        // Taken before the tap so the recorded later-check time can be compared with it; that time
        // must be this moment or later.
        long before = System.currentTimeMillis();
        click(u, R.id.lateBtn);
        assertTrue(u.isFinishing());
        assertTrue(CheckUpdateProcessor.getInstance().getLaterCheckTime() >= before);
    }
}
