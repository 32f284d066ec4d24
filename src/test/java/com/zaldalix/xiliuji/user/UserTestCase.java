/*
 * Base for the user tests. Before each test it returns the shared current UserInfo to a logged-out
 * state, drops UserProcessor's cached meta object, and starts recording the local login and logout
 * broadcasts in a list. loggedIn signs a new server account in on the app without going through a
 * login screen, and type and click drive views by id.
 */
package com.zaldalix.xiliuji.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.zaldalix.xiliuji.AppTestCase;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.UserProcessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import xiliuji.server.Store;

/**
 * The user area's tests: each starts logged out (the current UserInfo is one object for the whole
 * JVM, so it is reset here), and records the local login/logout broadcasts.
 */
public abstract class UserTestCase extends AppTestCase {
    /**
     * Starts empty for every test, since JUnit creates a new instance for each test method.
     */
    protected final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void resetUser() throws Exception {
        UserInfo u = UserInfo.getCurrentUserInfo();
        // Resets each instance field by its type: Strings become empty, ints and longs become 0.
        // Static fields are skipped, and fields of other types are set below or left as they are.
        for (Field f : UserInfo.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            if (f.getType() == String.class) f.set(u, "");
            else if (f.getType() == int.class || f.getType() == long.class) f.set(u, f.getType() == int.class ? (Object) 0 : (Object) 0L);
        }
        // The key is set to null after the loop emptied it.
        u.xlj_ukey = null;
        // Restored here because the loop zeroed it.
        u.mMinIntervalSendCode = 60;
        u.mRegisterType = UserInfo.UserRegisterType.TYPE_MOBILE;
        // A fresh Meta, so no signature or other meta carries over from an earlier test.
        u.mMeta = new UserInfo.Meta();
        u.remove();
        // Read through reflection with setAccessible; setting it to null drops any meta an earlier
        // test left cached in the singleton.
        Field meta = UserProcessor.class.getDeclaredField("mMetaObject");
        meta.setAccessible(true);
        meta.set(UserProcessor.getInstance(), null);

        IntentFilter filter = new IntentFilter(UserProcessor.ACTION_USER_LOGIN);
        filter.addAction(UserProcessor.ACTION_USER_LOGOUT);
        // Registered on the application's LocalBroadcastManager, so only local broadcasts of the
        // two actions land in the list.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** A server account, signed in on the app as a login would leave it. */
    protected Store.User loggedIn(String name, String password) {
        // addUser makes the account on the server; its id, key and nickname are then copied into
        // the current UserInfo as a login would leave them.
        Store.User s = server.store.addUser(name, password);
        UserInfo u = UserInfo.getCurrentUserInfo();
        u.xlj_uid = s.id;
        u.xlj_ukey = s.key;
        u.mUsername = name;
        u.mPassword = password;
        u.mNickName = s.nickName;
        // Saves the user so that code reading the saved user also sees the login.
        u.persist();
        return s;
    }

    /**
     * setText fires the field's text watchers, so counters and similar views update at once.
     */
    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // performClick runs the view's listener on the calling thread; if findViewById returned
        // null, the call fails here.
        v.performClick();
    }

}
