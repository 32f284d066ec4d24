/*
 * Tests the container's screens against the pages in assets. The screens are start-up, the main
 * tabs with their slide menu, a single page, a tabbed page, the popup menu and pull-to-refresh.
 * Each test builds its activity with Robolectric and drains the main looper. It then either calls
 * a bridge object as the page would or dispatches touches and clicks, and it checks the views and
 * the URLs the WebView loaded. RecordingWebView, installed through @Config, keeps every loaded
 * URL, so pageUrl can find the page itself behind later javascript: calls. lastUrl reads only the
 * newest URL.
 */
package com.zaltador.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaltador.android.CokeApplication;
import com.zaltador.android.R;
import com.zaltador.android.core.context.CokeWebView;
import com.zaltador.android.core.context.InitializationActivity;
import com.zaltador.android.core.context.SingleWebActivity;
import com.zaltador.android.core.context.VPWebActivity;
import com.zaltador.android.core.protocol.JsDataAndNetworkInterface;
import com.zaltador.android.core.protocol.JsUiContainerInterface;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase;
import com.zaltador.helper.uiwidget.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Coke container's screens, driven from the pages in assets. Under Robolectric the WebView
 * runs no JavaScript: the tests call the bridge objects a page would call, and read the
 * "javascript:" URLs the container loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CokeContainerTest.RecordingWebView.class)
public class CokeContainerTest {

	/**
	 * The page that openDetail opens. The tests expect it to title its bar 详情 and to show a back
	 * button and a right button.
	 */
	private static final String DETAIL = "file:///android_asset/pages/detail.html";

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * After a bridge callback this is a javascript: URL, not the page; pageUrl is used when the
	 * page itself is needed.
	 */
	private static String lastUrl(CokeWebView view) {
		return ((ShadowWebView) Shadow.extract(view.getRefreshableView())).getLastLoadedUrl();
	}

	/** Keeps every URL a WebView loads, so that a page load is still seen after later javascript: calls. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Every URL passed to loadUrl, in load order, with repeats kept.
		 */
		final List<String> urls = new ArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// The URL is recorded before the call is passed on, so the base shadow still tracks
			// the last loaded URL for lastUrl.
			urls.add(url);
			super.loadUrl(url);
		}
	}

	/** The last page the view loaded, javascript: calls aside. */
	private static String pageUrl(CokeWebView view) {
		List<String> urls = ((RecordingWebView) Shadow.extract(view.getRefreshableView())).urls;
		// Scans from the newest URL back. For [detail.html, javascript:onInitData(...)] the result
		// is detail.html. The method gives null if nothing was loaded or only javascript: URLs
		// were.
		for (int i = urls.size() - 1; i >= 0; i--) {
			if (!urls.get(i).startsWith("javascript:")) {
				return urls.get(i);
			}
		}
		return null;
	}

	private static SingleWebActivity openDetail(String params) {
		Intent intent = new Intent(CokeApplication.getApplication(), SingleWebActivity.class);
		intent.putExtra("WB_INTENT_URL_FLAG", DETAIL);
		intent.putExtra("WB_INTENT_PARAMS_FLAG", params);
		SingleWebActivity activity = Robolectric.buildActivity(SingleWebActivity.class, intent).setup().get();
		// Drains the main looper so the page load and the bar setup have run before the test reads
		// them.
		idle();
		return activity;
	}

	@Test
	public void initializationShowsPromptAndHandsOverToMain() throws Exception {
		InitializationActivity activity = Robolectric
				.buildActivity(InitializationActivity.class, new Intent("com.zaltador.android.action.INIT")).setup().get();
		assertEquals(activity.getString(R.string.init_promote),
				((TextView) activity.findViewById(R.id.init_text)).getText().toString());
		// Waits up to 5 s of wall-clock time. Each turn drains the main looper, checks for a
		// started activity and sleeps 10 ms, so a hand-over that comes late is still caught. On
		// timeout next stays null and assertNotNull fails with "nothing started".
		long deadline = System.currentTimeMillis() + 5000;
		Intent next = null;
		while (next == null && System.currentTimeMillis() < deadline) {
			idle();
			next = shadowOf(activity).getNextStartedActivity();
			Thread.sleep(10);
		}
		assertNotNull("nothing started", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mainBuildsTabsAndSlideMenuFromMainHtml() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.main_view_pager);
		// main.html names two tabs.
		assertEquals(2, pager.getAdapter().getCount());
		// main.html puts the tab strip at the bottom
		TabPageIndicator bottom = (TabPageIndicator) activity.findViewById(R.id.main_viewpager_indicator_btm);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.main_viewpager_indicator_top).getVisibility());
		// The indicator's first child holds one view per tab.
		assertEquals(2, ((android.view.ViewGroup) bottom.getChildAt(0)).getChildCount());
		// the first tab's page is loaded
		CokeWebView page = (CokeWebView) pager.findViewById(R.id.single_web_webview);
		assertEquals("file:///android_asset/pages/home.html", pageUrl(page));
		// the left menu shows the page that main.html names
		View menu = activity.findViewById(R.id.left_setting_fragment);
		CokeWebView menuPage = (CokeWebView) menu.findViewById(R.id.single_web_webview);
		assertNotNull(menu);
		assertEquals("file:///android_asset/pages/left_menu.html", pageUrl(menuPage));
		// swiping right on the first page pulls the left menu out
		android.view.ViewGroup slide = (android.view.ViewGroup) activity.findViewById(R.id.slide_menu);
		// Child 0 is the menu, hidden until a swipe, and child 1 is the content.
		assertEquals(View.INVISIBLE, slide.getChildAt(0).getVisibility());
		// A rightward swipe at y = 300 from x = 50 to x = 500.
		swipe(slide, 50, 500);
		idle();
		assertEquals(View.VISIBLE, slide.getChildAt(0).getVisibility());
		// The content's left edge has moved right, showing the menu beside it.
		assertTrue(slide.getChildAt(1).getLeft() > 0);
		// tapping the second tab shows its page
		((android.view.ViewGroup) bottom.getChildAt(0)).getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void tabPageBarButtonCallsThePageOnlyWhenTapped() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		View tab = ((ViewPager) activity.findViewById(R.id.main_view_pager)).getChildAt(0);
		CokeWebView page = (CokeWebView) tab.findViewById(R.id.single_web_webview);
		SubTitleBar bar = (SubTitleBar) tab.findViewById(R.id.single_web_navigation_bar);
		JsUiContainerInterface ui = (JsUiContainerInterface) shadowOf(page.getRefreshableView())
				.getJavascriptInterface("coke.ui_container");
		ui.setRightButtonEnable(true);
		ui.setRightButtonAction("onRight", "x");
		idle();
		// Enabling the button and setting its action must not call the page; only the click below
		// does.
		assertTrue(!"javascript:onRight('x');".equals(lastUrl(page)));
		bar.getRight_button().performClick();
		assertEquals("javascript:onRight('x');", lastUrl(page));
	}

	@Test
	public void singlePageBindsItsBarAndGetsItsInitData() {
		SingleWebActivity activity = openDetail("{\"from\":\"home\"}");
		SubTitleBar bar = (SubTitleBar) activity.findViewById(R.id.single_web_navigation_bar);
		CokeWebView web = (CokeWebView) activity.findViewById(R.id.single_web_webview);
		assertEquals(DETAIL, pageUrl(web));
		assertEquals("详情", bar.getTitleText());
		ImageView back = bar.getLeft_button();
		assertEquals(View.VISIBLE, back.getVisibility());
		assertNotNull(back.getDrawable());

		// the page's onload asks for its init data
		JsDataAndNetworkInterface data = (JsDataAndNetworkInterface) shadowOf(web.getRefreshableView())
				.getJavascriptInterface("coke.data_and_network");
		data.getInitData("onInitData");
		// The params JSON is passed inside a quoted string with its quotes escaped by backslashes:
		// {"from":"home"} reaches the page as '{\"from\":\"home\"}'. The Java literal doubles each
		// backslash.
		assertEquals("javascript:onInitData('{\\\"from\\\":\\\"home\\\"}');", lastUrl(web));

		back.performClick();
		// The back button does not finish the activity itself here; it calls the page's goBack
		// with an empty argument.
		assertEquals("javascript:goBack('');", lastUrl(web));
	}

	@Test
	public void outsideLinkOpensInAnotherAppAndOwnPagesStay() {
		SingleWebActivity activity = openDetail("");
		WebView view = ((CokeWebView) activity.findViewById(R.id.single_web_webview)).getRefreshableView();
		WebViewClient client = shadowOf(view).getWebViewClient();
		// false means the WebView loads the asset page itself.
		assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/pages/home.html"));
		// true means the container takes the outside link, which it hands to another app through
		// an ACTION_VIEW intent holding the URL.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.org/"));
		Intent out = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("https://www.example.org/", out.getDataString());
	}

	@Test
	public void viewPagerPageShowsItsTabsWhereTheBlockSays() {
		Intent intent = new Intent(CokeApplication.getApplication(), VPWebActivity.class);
		intent.putExtra("WB_INTENT_URL_FLAG", "file:///android_asset/pages/tabs.html");
		intent.putExtra("WB_INTENT_PARAMS_FLAG", "");
		VPWebActivity activity = Robolectric.buildActivity(VPWebActivity.class, intent).setup().get();
		idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.main_view_pager);
		assertEquals(2, pager.getAdapter().getCount());
		// tabs.html puts the strip on top
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_viewpager_indicator_top).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.main_viewpager_indicator_btm).getVisibility());
		CokeWebView page = (CokeWebView) pager.findViewById(R.id.single_web_webview);
		assertEquals("file:///android_asset/pages/home.html", pageUrl(page));
	}

	@Test
	public void popupMenuOpensFromBarButtonAndCallsBackWithRow() {
		SingleWebActivity activity = openDetail("");
		SubTitleBar bar = (SubTitleBar) activity.findViewById(R.id.single_web_navigation_bar);
		CokeWebView web = (CokeWebView) activity.findViewById(R.id.single_web_webview);
		ImageView more = bar.getRight_button();
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		idle();
		PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no popup", popup);
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.popup_window_list);
		assertEquals(2, list.getAdapter().getCount());
		// Clicks the row at position 1 (its id is also 1); the page gets that row number as a
		// quoted string.
		list.performItemClick(null, 1, 1);
		assertEquals("javascript:onMenuItem('1');", lastUrl(web));
	}

	@Test
	public void pullToRefreshCallsPageAndCompletes() throws Exception {
		SingleWebActivity activity = openDetail("");
		CokeWebView web = (CokeWebView) activity.findViewById(R.id.single_web_webview);
		final JsUiContainerInterface ui = (JsUiContainerInterface) shadowOf(web.getRefreshableView())
				.getJavascriptInterface("coke.ui_container");

		// A downward drag from y = 100 to y = 700 must leave the view refreshing and call the
		// page's onRefresh.
		drag(web, 100, 700);
		assertEquals(PullToRefreshBase.State.REFRESHING, web.getState());
		assertTrue(ui.isWebViewRefreshing());
		assertEquals("javascript:onRefresh('');", lastUrl(web));
		ui.refreshComplete();
		idle();
		// After refreshComplete and a drained looper, the view is back to RESET.
		assertEquals(PullToRefreshBase.State.RESET, web.getState());

		// An upward drag from y = 700 to y = 100 starts a load-more and calls onLoadMore.
		drag(web, 700, 100);
		assertTrue(ui.isWebViewLoadMore());
		assertEquals("javascript:onLoadMore('');", lastUrl(web));
		// a real WebView calls the bridge on its own thread, between frames
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		// An exception on the other thread would not fail the test by itself, so it is kept here
		// and checked after join.
		final Throwable[] thrown = new Throwable[1];
		Thread bridge = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ui.loadMoreComplete();
				} catch (Throwable e) {
					thrown[0] = e;
				}
			}
		});
		bridge.start();
		bridge.join();
		// Runs whatever loadMoreComplete posted to the main looper before the state is read.
		idle();
		assertNull(thrown[0]);
		assertEquals(PullToRefreshBase.State.RESET, web.getState());
	}

	/**
	 * Sends DOWN, then ten MOVEs 10 ms apart at even steps, then UP at 200 ms, all at y = 300.
	 * From 50 to 500 each step moves 45 px.
	 */
	private static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, 300, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	/**
	 * The vertical form of swipe at x = 100. From 100 to 700 each step moves 60 px, and the UP
	 * event comes at 200 ms.
	 */
	private static void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100,
					fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0));
	}

}
