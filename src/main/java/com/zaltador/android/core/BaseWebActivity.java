/*
 * Base for activities that host a CokeWebView. Once setWorkWebView registers the view and makes
 * this activity its container, each lifecycle callback from onStart to onStop is forwarded to it
 * with mHtmlTag. getInitData hands initData to a named JavaScript callback, and onWebLoadFinished
 * records that loading ended. Touch dispatch detects long horizontal swipes and reports them
 * through onActivityGesture, and the menu key shows a bound popup menu.
 */
package com.zaltador.android.core;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zaltador.android.core.context.CokeWebView;
import com.zaltador.android.core.protocol.IPopMenuBinder;
import com.zaltador.android.core.protocol.IWebContainerCallback;
import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.system.SystemUtil;
import com.zaltador.helper.customview.CokePopupWindow;

public abstract class BaseWebActivity extends BaseActivity implements IWebContainerCallback, IPopMenuBinder {

	public static final String WB_INTENT_URL_FLAG = "WB_INTENT_URL_FLAG";
	public static final String WB_INTENT_PARAMS_FLAG = "WB_INTENT_PARAMS_FLAG";

	protected CokeWebView mWebView = null;

	protected String mHtmlTag = "";

	protected boolean isWebviewLoadEnd;

	protected String initData;

	@Override
	protected void onStart() {
		super.onStart();
		if (mWebView != null) {
			mWebView.onContainerStart(mHtmlTag);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mWebView != null) {
			mWebView.onContainerRestart(mHtmlTag);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mWebView != null) {
			mWebView.onContainerResume(mHtmlTag);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.onContainerPause(mHtmlTag);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mWebView != null) {
			mWebView.onContainerStop(mHtmlTag);
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy, so any callback that arrives later sees null and skips
		// the web view.
		mWebView = null;
		super.onDestroy();
	}

	@Override
	public void getInitData(String callback) {
		// A null value becomes "", so the script callback receives an empty string rather than
		// null.
		if (initData == null) {
			initData = "";
		}
		if (mWebView != null) {
			mWebView.callJavaScript(callback, initData);
		}
	}

	@Override
	public void onWebLoadFinished() {
		isWebviewLoadEnd = true;
	}

	/**
	 * 检测水平滑动手势并回调onActivityGesture
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final float x = ev.getX();
		final float y = ev.getY();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = x;
			downY = y;
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			upX = x;
			upY = y;
			// A swipe needs more than 100dp of horizontal travel and a vertical-to-horizontal
			// ratio under 0.4. For example, dx 300 with dy 90 gives 0.3 and counts, while dy 150
			// gives 0.5 and does not. The first test rules out a zero divisor, because && stops on
			// its failure.
			boolean horflag = (Math.abs(upX - downX) > SystemUtil.dpToPx(100)) && (Math.abs(upY - downY) / Math.abs(upX - downX) < 0.4);
			if (horflag) {
				// Positive when the finger moved left: down 500, up 200 gives 300. intValue
				// truncates the fraction.
				onActivityGesture(Float.valueOf(downX - upX).intValue());
				Loger.w("dispatchTouchEvent onActivityGesture: " + Float.valueOf(downX - upX).intValue());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	protected float downX, downY; 
    protected float upX, upY; 

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the menu key is handled, and only once a popup is bound. Returning true consumes
		// the key.
		if (mPopMenu != null && keyCode == KeyEvent.KEYCODE_MENU) {
			View rootView = getWindow().getDecorView().getRootView();
			if (rootView != null) {
				mPopMenu.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * [设置WebView对象的引用，用于调用Native和JS的通信方法]
	 * 
	 * @param workWebView
	 * @throws Exception
	 */
	protected void setWorkWebView(CokeWebView workWebView) throws Exception {
		if (workWebView == null) {
			throw new Exception("WebView object must be not NULL!");
		}
		mWebView = workWebView;
		// Registering this activity as container is what routes the web view's callbacks, such as
		// getInitData, back here.
		workWebView.setContainer(this);
	}

	protected CokePopupWindow mPopMenu;

	@Override
	public void bindPopMenu(CokePopupWindow popMenu) {
		this.mPopMenu = popMenu;
	}

}
