/*
 * Launches the app under Robolectric against a ReplacementServer and reports what its first screen
 * shows. The server's address goes into the xiliuji.server property before the activity is built.
 * The finally block clears that property and stops the server, even when launching fails. The
 * launcher activity is found from the package manager's launch intent, and the main looper runs
 * for about 3 s. The visible texts are then printed and the decor view is drawn to a PNG.
 */
package com.zaldalix.xiliuji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import xiliuji.server.ReplacementServer;

/**
 * The start command, not one of the tests (surefire runs the *Test classes):
 *
 *     mvn -B test -Dtest=StartApp
 *
 * starts the replacement server, then the app in Robolectric from the manifest's launcher, prints
 * the texts its first screen shows and writes the screen to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port.
        ReplacementServer server = ReplacementServer.start(0);
        System.setProperty("xiliuji.server", server.base());
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass throws ClassCastException if the launcher class is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // let the first screen's requests come back
            long end = System.currentTimeMillis() + 3000;
            // Replies arrive on other threads in real time, so each pass both sleeps and advances
            // the looper's clock by 100 ms to run what they posted.
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }

            View root = activity.getWindow().getDecorView();
            System.out.println("== " + launcher.getName() + " shows:");
            printTexts(root);

            // Drawing into a bitmap yields real pixels because of the NATIVE graphics mode.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/first-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to " + png.getAbsolutePath()
                    + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } finally {
            System.clearProperty("xiliuji.server");
            server.stop();
        }
    }

    private static void printTexts(View v) {
        // on the screen: shown, and not on a pager page beside the current one
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Trimmed, with line breaks turned into spaces, so each text prints on one line.
                System.out.println("  " + text.toString().trim().replace('\n', ' '));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }
}
