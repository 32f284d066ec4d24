package com.zaldalix.xiliuji.letters;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.kyleduo.icomet.ICometClient;
import com.zaldalix.xiliuji.AppTestCase;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.chat.ICometLetterService;
import com.zaldalix.xiliuji.processor.chat.LetterSessionProcessor;
import com.zaldalix.xiliuji.ui.activities.chat.LetterListActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import xiliuji.server.Store;

/**
 * The letters tests: a signed-in user with an empty local session table (as a logout leaves it),
 * peers who write through the server's API, and what a list on the screen shows.
 */
public abstract class LettersTestCase extends AppTestCase {
    protected Store.User me;
    private boolean pushStarted;

    @Before
    public void signIn() {
        me = server.store.addUser("lin", "secret");
        me.nickName = "小林";
        UserInfo u = UserInfo.getCurrentUserInfo();
        u.xlj_uid = me.id;
        u.xlj_ukey = me.key;
        u.mNickName = me.nickName;
        u.mAvatar = "";
        LetterSessionProcessor.getInstance(RuntimeEnvironment.getApplication()).truncateSessionData();
    }

    /**
     * Runs the letter push service that the app asked to start for me (the host only records a
     * start), and waits until it reads my channel.
     */
    protected void runPushService() {
        Intent mine = null;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ICometLetterService.class.getName().equals(started.getComponent().getClassName())
                    && String.valueOf(me.id).equals(started.getStringExtra("userId"))) {
                mine = started;
            }
        }
        assertNotNull("the letter service was not started", mine);
        Robolectric.buildService(ICometLetterService.class, mine).create().startCommand(0, 1);
        pushStarted = true;
        waitFor(() -> server.push.readers("u" + me.id) == 1);
    }

    /** The service's connection outlives a test (it is static): close it as a logout does. */
    @After
    public void stopPushService() throws Exception {
        if (!pushStarted) return;
        ICometLetterService.stopService();
        waitPushStopped();
    }

    /** Waits until the service's client is closed and could subscribe again. */
    protected void waitPushStopped() throws Exception {
        Field f = ICometLetterService.class.getDeclaredField("mClient");
        f.setAccessible(true);
        ICometClient client = (ICometClient) f.get(null);
        waitFor(() -> client.currStatus() == 0);
    }

    protected Store.User peer(String name, String nick) {
        Store.User u = server.store.addUser(name, "secret");
        u.nickName = nick;
        return u;
    }

    /** A text letter sent through the server's API, as the other user's app sends it. */
    protected void send(Store.User from, Store.User to, String text) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/api.service.example/chat/send").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("x-xlj-uid", String.valueOf(from.id));
        c.setRequestProperty("x-xlj-ukey", from.key);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("userId=" + to.id + "&contentType=1&content=" + URLEncoder.encode(text, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new AssertionError("send: HTTP " + c.getResponseCode());
        c.getInputStream().close();
    }

    /** The intent that a session row or a profile's letter button builds. */
    protected static Intent conversation(Store.User peer) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LetterListActivity.class);
        i.putExtra(LetterListActivity.INIT_PARAMETER_TARGET_ID, String.valueOf(peer.id));
        i.putExtra(LetterListActivity.INIT_PARAMETER_TARGET_NAME, peer.nickName);
        i.putExtra(LetterListActivity.INIT_PARAMETER_TARGET_AVATAR, "");
        return i;
    }

}
