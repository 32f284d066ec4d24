/*
 * Checks how the letter push connection keeps going when the connection changes. The tests start
 * the service by broadcasting a login to the main screen, or by setting a login key, and then run
 * the recorded start. One test stops the server and starts a new one on the same port, then waits
 * for the client to subscribe again and checks that a published message still raises a
 * notification and the red point. Another counts the service starts caused by one login. The last
 * test logs out, switches the current user, logs in again, and checks that a letter to the new
 * user arrives.
 */
package com.zaldalix.xiliuji.letters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.zaldalix.xiliuji.MainActivity;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.zaldalix.xiliuji.processor.chat.ICometLetterService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import xiliuji.server.ReplacementServer;
import xiliuji.server.Store;

/** The letter push connection: it comes back after the server drops it, and follows a new login. */
public class PushConnectionTest extends LettersTestCase {

    /**
     * The number of notifications posted so far, read from the notification manager's shadow.
     */
    private static int notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).size();
    }

    @Test
    public void reconnectsAfterTheServerDropsTheStream() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(UserProcessor.ACTION_USER_LOGIN));
        shadowOf(Looper.getMainLooper()).idle();
        runPushService();

        // The port is the text after the last colon of the server's base address; for a base
        // ending in ":8123" it gives 8123.
        int port = Integer.parseInt(server.base().substring(server.base().lastIndexOf(':') + 1));
        server.stop();
        // The new server listens on the same port, so the client's stored address still reaches it
        // and only the stream has to be opened again.
        server = ReplacementServer.start(port);
        // A reader appears on my channel only when the client has subscribed again by itself.
        waitFor(() -> server.push.readers("u" + me.id) == 1);
        // Published straight on the channel, this message only reaches the app if the new
        // subscription works.
        server.push.publish("u" + me.id, "{\"cmd\":\"CMD_UPDATE\",\"args\":\"77\"}");
        waitFor(() -> notifications() == 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.at_me_promote).getVisibility());
        screen.destroy();
    }

    @Test
    public void oneLoginStartsTheLetterServiceOnce() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains the service starts recorded while the screen was set up, so only starts caused by
        // the login are counted.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        // Sets the login key for my id and key, the path that a real login takes, instead of
        // sending the login broadcast by hand.
        UserProcessor.getInstance().setLoginKey(new JSONObject().put("id", me.id).put("uKey", me.key), false);
        shadowOf(Looper.getMainLooper()).idle();
        int starts = 0;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ICometLetterService.class.getName().equals(started.getComponent().getClassName())) {
                starts++;
            }
        }
        // One login must record exactly one start of the letter service.
        assertEquals(1, starts);
        screen.destroy();
    }

    @Test
    public void logoutThenLoginFollowsTheNewUser() throws Exception {
        Store.User bob = peer("bob", "鲍勃");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(main);
        lbm.sendBroadcast(new Intent(UserProcessor.ACTION_USER_LOGIN));
        shadowOf(Looper.getMainLooper()).idle();
        runPushService();

        // Logout has to close the running client before a new user's login can subscribe.
        lbm.sendBroadcast(new Intent(UserProcessor.ACTION_USER_LOGOUT));
        shadowOf(Looper.getMainLooper()).idle();
        waitPushStopped();
        // Replacing me makes runPushService look for a start for the new user's id, and the
        // channel wait watches that user's channel.
        me = peer("wang", "小王");
        UserInfo.getCurrentUserInfo().xlj_uid = me.id;
        UserInfo.getCurrentUserInfo().xlj_ukey = me.key;
        lbm.sendBroadcast(new Intent(UserProcessor.ACTION_USER_LOGIN));
        shadowOf(Looper.getMainLooper()).idle();
        // A start recorded for the old user would not match here, so this shows the login really
        // follows the new user.
        runPushService();

        send(bob, me, "欢迎");
        waitFor(() -> notifications() == 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.at_me_promote).getVisibility());
        screen.destroy();
    }
}
