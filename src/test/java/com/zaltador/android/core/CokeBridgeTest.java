/*
 * Tests call the bridge objects that a page reaches on a CokeWebView and check what each call
 * does. openPage runs before each test: it opens SingleWebActivity on home.html, drains the main
 * looper, and keeps the shadow of the inner WebView. Each test gets the bridge objects from that
 * shadow by their registered names, and reads each callback to the page as its last loaded URL.
 * Network replies are awaited through waitFor. UI calls are checked only after the main looper has
 * been drained.
 */
package com.zaltador.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zaldalix.xiliuji.AppTestCase;
import com.zaltador.android.CokeApplication;
import com.zaltador.android.R;
import com.zaltador.android.core.context.CokeWebView;
import com.zaltador.android.core.context.SingleWebActivity;
import com.zaltador.android.core.protocol.JsContextInterface;
import com.zaltador.android.core.protocol.JsDataAndNetworkInterface;
import com.zaltador.android.core.protocol.JsUiContainerInterface;
import com.zaltador.helper.customview.SubTitleBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * The three bridge objects a page reaches on a CokeWebView, called as the page's script would
 * call them (Robolectric's WebView runs no JavaScript); the page is called back through the
 * "javascript:" URLs the view loads.
 */
public class CokeBridgeTest extends AppTestCase {

	private SingleWebActivity activity;
	private CokeWebView web;
	/**
	 * The shadow of the WebView inside the refreshable CokeWebView. It holds the registered bridge
	 * objects, and its last loaded URL is where every callback to the page shows up.
	 */
	private ShadowWebView page;

	@Before
	public void openPage() {
		Intent intent = new Intent(CokeApplication.getApplication(), SingleWebActivity.class);
		intent.putExtra("WB_INTENT_URL_FLAG", "file:///android_asset/pages/home.html");
		activity = Robolectric.buildActivity(SingleWebActivity.class, intent).setup().get();
		// Runs the work queued on the main looper during setup before the views are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		web = (CokeWebView) activity.findViewById(R.id.single_web_webview);
		page = shadowOf(web.getRefreshableView());
	}

	private void waitForCall(final String function) {
		// Matches the prefix "javascript:name(", so a call counts whatever its argument is. The
		// "(" also keeps "onBoot" from matching a "javascript:onBootFailed(...)" URL.
		waitFor(() -> page.getLastLoadedUrl().startsWith("javascript:" + function + "("));
	}

	@Test
	public void contextStartsPages() {
		JsContextInterface context = (JsContextInterface) page.getJavascriptInterface("coke.context");
		context.startSingleActivity("file:///android_asset/pages/detail.html", "{\"from\":\"home\"}");
		// getNextStartedActivity removes the intent it returns, so the later call reads the intent
		// from startViewPagerActivity and not this one again.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SingleWebActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("file:///android_asset/pages/detail.html", started.getStringExtra("WB_INTENT_URL_FLAG"));
		assertEquals("{\"from\":\"home\"}", started.getStringExtra("WB_INTENT_PARAMS_FLAG"));

		context.startViewPagerActivity("file:///android_asset/pages/tabs.html", "");
		assertEquals("com.zaltador.android.core.context.VPWebActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		context.finishActivity();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dataAndNetworkFetchesFromServerAndKeepsPreferences() throws Exception {
		JsDataAndNetworkInterface data = (JsDataAndNetworkInterface) page.getJavascriptInterface("coke.data_and_network");
		// The boot reply is built from this stored version and download URL.
		server.store.appVersion = new JSONObject().put("version", "9.0").put("url", "http://x/app.apk");

		// GET: the page's query string is appended to the URL, the reply goes to its success callback
		data.loadDataByGet(server.base() + "/www.service.example/api/app/boot", "onBoot", "onBootFailed",
				"?os=android&version=1.0", "", "");
		waitForCall("onBoot");
		String url = page.getLastLoadedUrl();
		// The page names version 1.0, which is older than the server's 9.0, so the reply must
		// carry the new version and an upgrade.
		assertTrue(url, url.contains("9.0") && url.contains("upgrade"));

		// the server's version is older than the one the page names: no upgrade
		data.loadDataByGet(server.base() + "/www.service.example/api/app/boot", "onBoot", "onBootFailed",
				"?os=android&version=10.0", "", "");
		// The URL left by the first call already starts with "javascript:onBoot(" but contains
		// "upgrade", so only a URL without "upgrade" shows that the second reply has arrived.
		waitFor(() -> page.getLastLoadedUrl().startsWith("javascript:onBoot(") && !page.getLastLoadedUrl().contains("upgrade"));

		// POST with form fields and headers; an error status goes to the failure callback with the body
		data.loadDataByPost(server.base() + "/www.service.example/api/none", "onSent", "onSendFailed",
				"a=1&b=%E4%BD%A0", "x-xlj-uid=1", "");
		waitForCall("onSendFailed");
		assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().contains("no route: POST /www.service.example/api/none"));

		// nothing listens there: the failure callback still comes, with an empty body
		server.stop();
		data.loadDataByGet(server.base() + "/www.service.example/api/app/boot", "onBoot", "onBootFailed", "", "", "");
		waitForCall("onBootFailed");
		// With no reply body, the callback gets an empty string quoted as ''.
		assertEquals("javascript:onBootFailed('');", page.getLastLoadedUrl());

		data.setPreference("visits", "3");
		// The value was stored as the string "3" and comes back as "3" when asked for as type
		// "int".
		assertEquals("3", data.getPreference("visits", "int"));
		// A key that was never set reads as "" for type "string".
		assertEquals("", data.getPreference("never_set", "string"));
	}

	@Test
	public void uiContainerSetsTitleAndButtons() {
		JsUiContainerInterface ui = (JsUiContainerInterface) page.getJavascriptInterface("coke.ui_container");
		SubTitleBar bar = (SubTitleBar) activity.findViewById(R.id.single_web_navigation_bar);

		ui.setTitle("新标题", "#FF0000", 20);
		// Drains the main looper so the title change has run before the bar is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("新标题", bar.getTitleText());

		ui.setLeftButtonEnable(true);
		ui.setLeftButtonResource("images/back.png");
		ui.setLeftButtonAction("share", "weibo");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bar.getLeft_button().getVisibility());
		bar.getLeft_button().performClick();
		// A click loads the function and argument given to setLeftButtonAction, with the argument
		// quoted.
		assertEquals("javascript:share('weibo');", page.getLastLoadedUrl());

		ui.setLeftButtonEnable(false);
		shadowOf(Looper.getMainLooper()).idle();
		// Disabling the button hides it as GONE, not INVISIBLE.
		assertEquals(View.GONE, bar.getLeft_button().getVisibility());
	}
}
