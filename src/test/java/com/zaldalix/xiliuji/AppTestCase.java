package com.zaldalix.xiliuji;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xiliuji.server.ReplacementServer;

/**
 * Base of the app's tests: a replacement server on a free port for each test, with the setting
 * xiliuji.server pointing the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = ReplacementServer.start(0);
        System.setProperty("xiliuji.server", server.base());
    }

    @After
    public void stopServer() {
        System.clearProperty("xiliuji.server");
        if (server != null) server.stop();
    }

    /** Idles the main looper until cond holds; fails after about 10 s. */
    protected void waitFor(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("condition not met within 10 s");
    }
}
