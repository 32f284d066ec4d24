package com.zaldalix.xiliuji.letters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalix.xiliuji.AppTestCase;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.chat.LetterSessionProcessor;
import com.zaldalix.xiliuji.ui.activities.chat.LetterListActivity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.kyleduo.icomet.ICometClient;
import com.zaldalix.xiliuji.processor.chat.ICometLetterService;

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
import java.util.ArrayList;
import java.util.List;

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

    /** Runs the letter push service that the app asked to start, and waits until it reads my channel. */
    protected void runPushService() {
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("the letter service was not started", started);
        } while (!ICometLetterService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(ICometLetterService.class, started).create().startCommand(0, 1);
        pushStarted = true;
        waitFor(() -> server.push.readers("u" + me.id) == 1);
    }

    /** The service's connection outlives a test (it is static): close it as a logout does. */
    @After
    public void stopPushService() throws Exception {
        if (!pushStarted) return;
        ICometLetterService.stopService();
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

    /** Lays the screen out and returns the list's row views (headers and footers left out). */
    protected static List<View> rows(Activity a, ListView list) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        List<View> out = new ArrayList<View>();
        int first = list.getFirstVisiblePosition();
        for (int i = 0; i < list.getChildCount(); i++) {
            int pos = first + i;
            if (pos >= list.getHeaderViewsCount() && pos < list.getCount() - list.getFooterViewsCount()) {
                out.add(list.getChildAt(i));
            }
        }
        return out;
    }

    /** The texts a view shows (visible TextViews under it, in order). */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (!t.isEmpty()) out.add(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
