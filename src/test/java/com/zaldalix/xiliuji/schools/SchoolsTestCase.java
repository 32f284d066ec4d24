package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalix.xiliuji.AppTestCase;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.zaldalix.xiliuji.ui.activities.SchoolMetaActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import xiliuji.server.Store;

/** Sign-in, list rows and web pages for the schools tests. */
abstract class SchoolsTestCase extends AppTestCase {

    /** Each test starts signed out: the current user outlives a test in the process. */
    @Before
    public void signOut() {
        UserInfo.getCurrentUserInfo().xlj_uid = 0;
        UserInfo.getCurrentUserInfo().xlj_ukey = null;
    }

    /** Makes an account on the server and signs in with it through UserProcessor, as the login screen does. */
    protected Store.User login(String name) {
        Store.User u = server.store.addUser(name, "secret");
        UserInfo.getCurrentUserInfo().mUsername = name;
        UserInfo.getCurrentUserInfo().mPassword = "secret";
        final boolean[] done = {false};
        UserProcessor.getInstance().doUserLogin(listener(done));
        waitFor(() -> done[0]);
        assertTrue(UserInfo.getCurrentUserInfo().isLogin());
        return u;
    }

    protected static UserProcessor.Listener listener(final boolean[] done) {
        return new UserProcessor.Listener() {
            @Override
            public void onSuccess(int tag) {
                done[0] = true;
            }

            @Override
            public void onFail(int errCode, int tag) {
                done[0] = true;
            }
        };
    }

    /** The text that row i of the list (below its header rows) shows in the view id. */
    protected static String row(ListView list, int i, int id) {
        View v = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static SchoolMetaActivity open(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchoolMetaActivity.class);
        intent.putExtra(SchoolMetaActivity.KEY_SCHOOL_ID, id);
        return Robolectric.buildActivity(SchoolMetaActivity.class, intent).setup().get();
    }

    /** Lets the overview page of a school load the data. */
    protected WebView loaded(SchoolMetaActivity a) {
        WebView page = a.findViewById(R.id.school_meta_web);
        pageFinished(page);
        waitFor(() -> lastUrl(page).startsWith("javascript:initData("));
        return page;
    }

    /** The page the server serves at that URL, as the web view would get it. */
    protected static String fetch(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Tells the page's client that the page finished loading, as the WebView does. */
    protected static void pageFinished(WebView web) {
        ShadowWebView s = shadowOf(web);
        s.getWebViewClient().onPageFinished(web, s.getLastLoadedUrl());
    }

    protected static String lastUrl(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Calls the method of the "zaldalix" object that the screen registered on its page, as the page's script does. */
    protected static void js(WebView web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("zaldalix");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new AssertionError("no bridge method " + method);
    }
}
