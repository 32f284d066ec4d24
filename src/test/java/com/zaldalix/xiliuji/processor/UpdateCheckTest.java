/*
 * Runs the app's update check against the test server and records what its listener reports.
 * check() starts CheckUpdateProcessor's check and then blocks in waitFor until the callback has
 * fired, copying the result code and UpdateInfo into fields that each test asserts on. One test
 * puts a version record in the server's store and expects code 1 with that record's fields. The
 * other clears the record and expects code 2 with no info.
 */
package com.zaldalix.xiliuji.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaldalix.xiliuji.AppTestCase;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

/** The update check (S1) as the app runs it, through the setting, against the replacement server. */
public class UpdateCheckTest extends AppTestCase {
    /**
     * Written by the anonymous listener; an instance field lets the callback store its result for
     * the test to read afterwards.
     */
    private int code;
    private CheckUpdateProcessor.UpdateInfo info;

    private void check() {
        // The callback cannot reassign a captured local, so this holder gives it an effectively
        // final flag that waitFor polls.
        final AtomicReference<Boolean> done = new AtomicReference<Boolean>(false);
        CheckUpdateProcessor.getInstance().checkUpdate(new CheckUpdateProcessor.CheckUpdateListener() {
            @Override
            public void onChecked(int c, CheckUpdateProcessor.UpdateInfo i) {
                code = c;
                info = i;
                done.set(true);
            }
        });
        waitFor(done::get);
    }

    @Test
    public void newerVersionHeldIsOffered() throws Exception {
        server.store.appVersion = new JSONObject().put("version", "1.2").put("size", "6.5M")
                .put("url", server.base() + "/files/xiliuji-1.2.apk").put("desc", "修复若干问题").put("force", 1);

        check();

        assertEquals(1, code);
        assertEquals("1.2", info.version);
        assertEquals("6.5M", info.size);
        assertEquals("修复若干问题", info.desc);
        // The JSON "force": 1 reaches UpdateInfo as boolean true, and the processor also remembers
        // 1.2 as the last checked version.
        assertEquals(true, info.force);
        assertEquals("1.2", CheckUpdateProcessor.getInstance().getLastCheckVersion());
    }

    @Test
    public void noVersionHeldMeansNoUpdate() {
        server.store.appVersion = null;

        check();

        assertEquals(2, code);
        assertNull(info);
    }
}
