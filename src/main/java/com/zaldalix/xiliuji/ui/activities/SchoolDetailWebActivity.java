/*
 * Shows one school's detail screen: a JavaScript-enabled header WebView above a three-page
 * ViewPager of web fragments, all built from the school URI in the launching Intent, plus a bottom
 * share menu. onCreate runs initView before initData, because initData loads into the header
 * WebView and sets the pager adapter that initView looked up. Paging stays in sync both ways: page
 * changes call a script function in the header, and the header moves the pager through the
 * injected "zaldalix" object. An async request fills the share fields that the menu buttons read
 * later, and QQ and Weibo results come back as toasts.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zaltador.android.core.BaseFragmentActivity;
import com.zaltador.helper.customview.ExViewPager;
import com.zaltador.helper.customview.SubTitleBar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.ThirdpartyAuthManager;
import com.zaldalix.xiliuji.ui.fragments.SchoolDetailWebFragment;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolDetailWebActivity extends BaseFragmentActivity implements IWeiboHandler.Response {
	private SubTitleBar mTitleBar;
	private WebView mHeaderWeb;
	private ExViewPager mViewPager;
	private SchoolDetailFragmentAdapter mAdapter;
	/**
	 * Intent extra key for the school path segment that every page URL and the share request are
	 * built from.
	 */
	public static final String KEY_SCHOOL_URI = "KEY_SCHOOL_URI";
	private PopupWindow mSharePopup;
	private View mShareMenuView;
	/**
	 * Only read by the check in initData, which loads the header while this value is non-empty.
	 */
	private String mSchoolId = "001";
	private String mTargetUrl = "";
	/**
	 * The share fields start empty and are filled by requestShareData, so a share tapped before
	 * that reply arrives sends empty strings.
	 */
	private String mShareLogo = "";
	private String mShareTitle = "";
	private String mShareDesc = "";
	private String mShareUrl = "";
	private Tencent mTencent;
	private IWXAPI mWXApi;

	private IWeiboShareAPI mWeiboShareAPI;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_detail_web);
		initView();
		initData();
		initListener();

		// The QQ and WeChat handles are created at the end of onCreate, so they exist before any
		// share button can be tapped.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		mWXApi = WXAPIFactory.createWXAPI(SchoolDetailWebActivity.this, "YOUR_WECHAT_APP_ID");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open share menu, and only finishes the activity when the menu is
		// hidden.
		if (mSharePopup.isShowing())
			mSharePopup.dismiss();
		else
			finish();
	}

	private void initView() {
		mTitleBar = (SubTitleBar) findViewById(R.id.school_detail_title);
		mTitleBar.setTitleText("学校信息", "#484848", 18);
		mHeaderWeb = (WebView) findViewById(R.id.school_detail_header_webview);
		mHeaderWeb.getSettings().setJavaScriptEnabled(true);
		mHeaderWeb.setSaveEnabled(false);
		mHeaderWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// LOAD_CACHE_ELSE_NETWORK uses any cached copy regardless of expiry and only goes to the
		// network on a cache miss.
		mHeaderWeb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mHeaderWeb.getSettings().setDomStorageEnabled(true);
		// The app cache limit is 8 MB: 1024 * 1024 * 8 = 8,388,608 bytes.
		mHeaderWeb.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		mHeaderWeb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mHeaderWeb.setHorizontalScrollBarEnabled(false);
		// Fully transparent, so the layout behind the header shows through.
		mHeaderWeb.setBackgroundColor(Color.parseColor("#00000000"));
		mViewPager = (ExViewPager) findViewById(R.id.school_detail_view_pager);
		mTitleBar.showLeftButton();
		mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);
		mTitleBar.showRightButton();
		mTitleBar.setRightButtonImage(R.drawable.share_btn);
		// The popup is built here so that onBackPressed and showShareMenu can call isShowing on it
		// from then on.
		initPopupWindow();
	}

	private void initData() {
		mTargetUrl = getIntent().getStringExtra(KEY_SCHOOL_URI);
		if (mSchoolId != null && !mSchoolId.equals("")) {
			// The client is attached before loadUrl so that this first load already falls back to
			// the error page on failure.
			mHeaderWeb.setWebViewClient(mWebViewClient);
			// Clearing both memory and disk cache makes the header fetch fresh, despite the
			// cache-first mode set in initView.
			mHeaderWeb.clearCache(true);
			mHeaderWeb.loadUrl(com.zaldalix.xiliuji.processor.URLManager.toServer(String.format("http://m.schoolapp.example/%s/header", mTargetUrl)));
			// Exposes SchoolDetailWebJsInterface to page scripts under the name zaldalix.
			mHeaderWeb.addJavascriptInterface(new SchoolDetailWebJsInterface(), "zaldalix");
		}
		mAdapter = new SchoolDetailFragmentAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		// A limit of 2 keeps both neighbours of any page alive, so with only three pages every
		// fragment stays created once built.
		mViewPager.setOffscreenPageLimit(2);
		requestShareData();
	}

	private void initListener() {
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				if (position == 0)
					MobclickAgent.onEvent(SchoolDetailWebActivity.this, "schoolDetailSummary");
				else if (position == 1)
					MobclickAgent.onEvent(SchoolDetailWebActivity.this, "schoolDetailApplication");
				else if (position == 2)
					MobclickAgent.onEvent(SchoolDetailWebActivity.this, "schoolDetailTuition");
				// Tells the header page which tab is active. Example: swiping to page 2 runs
				// javascript:xlj.selectTab(2), matching the promote page in the adapter.
				mHeaderWeb.loadUrl("javascript:xlj.selectTab(" + position + ")");
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleBar.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SchoolDetailWebActivity.this, "schoolDetailShare");
				showShareMenu();
			}
		});
	}

	private class SchoolDetailWebJsInterface {
		@JavascriptInterface
		public void changeCurrentPage(final int page) {
			// Bridge calls arrive on a WebView background thread, so the pager change is posted to
			// the UI thread.
			SchoolDetailWebActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mViewPager.setCurrentItem(page);
				}
			});
		}
	}

	/**
	 * A local asset page that replaces the header when a load fails.
	 */
	protected final String WEB_ERROR_URL = "file:///android_asset/error.html";
	public boolean isLoadEnd = false;
	private final WebViewClient mWebViewClient = new WebViewClient()
	{
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Delegates to the outer method, which returns false so the WebView itself loads every
			// link the header follows.
			return SchoolDetailWebActivity.this.shouldOverrideUrlLoading(view, url);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
		}

		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			isLoadEnd = true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Swaps the failed page for the local error asset and marks loading as ended, as
			// onPageFinished does.
			view.loadUrl(WEB_ERROR_URL);
			isLoadEnd = true;
		}
	};

	/**
	 * Maps pager positions to page URLs: 1 is undergrad, 2 is promote, and any other position gets
	 * the school's root page, each with ?a=1 appended. FragmentPagerAdapter calls getItem only
	 * when it has no fragment for that position yet.
	 */
	private class SchoolDetailFragmentAdapter extends FragmentPagerAdapter {
		public SchoolDetailFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 1)
				return SchoolDetailWebFragment.newInstance(com.zaldalix.xiliuji.processor.URLManager.toServer(String.format("http://m.schoolapp.example/%s/undergrad?a=1", mTargetUrl)));
			else if (position == 2)
				return SchoolDetailWebFragment.newInstance(com.zaldalix.xiliuji.processor.URLManager.toServer(String.format("http://m.schoolapp.example/%s/promote?a=1", mTargetUrl)));
			else
				return SchoolDetailWebFragment.newInstance(com.zaldalix.xiliuji.processor.URLManager.toServer(String.format("http://m.schoolapp.example/%s?a=1", mTargetUrl)));
		}

		@Override
		public int getCount() {
			// Three pages match the getItem branches, the analytics events in onPageSelected and
			// the selectTab indices sent to the header.
			return 3;
		}

	}

	private boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	private void initPopupWindow() {
		mShareMenuView = this.getLayoutInflater().inflate(R.layout.view_share_menu, null);
		// Full width and content height, shown as a sheet at the bottom by showShareMenu.
		mSharePopup = new PopupWindow(mShareMenuView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mSharePopup.setOutsideTouchable(true);
		mSharePopup.setFocusable(true);
		// A non-null background lets outside touches dismiss the popup on older platform versions.
		mSharePopup.setBackgroundDrawable(new BitmapDrawable());

		// 设置各个菜单按钮的回调函数
		mShareMenuView.findViewById(R.id.share_weixin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SchoolDetailWebActivity.this, "schoolDetailShareWexin");
				// Matches the Moments button below except for this flag, which is false here and
				// true there.
				ThirdpartyAuthManager.startWeixinShare(SchoolDetailWebActivity.this, mWXApi, false,
						mShareTitle, mShareDesc, mShareUrl);
				mSharePopup.dismiss();
			}
		});

		mShareMenuView.findViewById(R.id.share_pyq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SchoolDetailWebActivity.this, "schoolDetailSharePYQ");
				ThirdpartyAuthManager.startWeixinShare(SchoolDetailWebActivity.this, mWXApi, true,
						mShareTitle, mShareDesc, mShareUrl);
				mSharePopup.dismiss();
			}
		});

		mShareMenuView.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SchoolDetailWebActivity.this, "schoolDetailShareQQ");
				ThirdpartyAuthManager.startQQShare(SchoolDetailWebActivity.this, mTencent, mQqShareListener,
						mShareLogo, mShareTitle, mShareDesc, mShareUrl);
				mSharePopup.dismiss();
			}
		});

		mShareMenuView.findViewById(R.id.share_weibo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SchoolDetailWebActivity.this, "schoolDetailShareWeibo");
				// Each tap creates and registers a new Weibo API and checks the launching Intent
				// for a pending Weibo response before starting the share.
				mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(SchoolDetailWebActivity.this, "YOUR_WEIBO_APP_KEY");
				mWeiboShareAPI.registerApp();
				mWeiboShareAPI.handleWeiboResponse(getIntent(), SchoolDetailWebActivity.this);
				ThirdpartyAuthManager.startWeiboShare(mWeiboShareAPI, SchoolDetailWebActivity.this, mShareTitle, mShareDesc, mShareUrl);
				mSharePopup.dismiss();
			}
		});
	}

	private void showShareMenu() {
		// Toggles the menu: shows it at the bottom centre of main_content if hidden, otherwise
		// closes it.
		if (!mSharePopup.isShowing())
			mSharePopup.showAtLocation((View) findViewById(R.id.main_content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		else
			mSharePopup.dismiss();
	}

	/**
	 * Turns QQ share outcomes into toasts; it is also passed to Tencent.handleResultData in
	 * onActivityResult.
	 */
	private IUiListener mQqShareListener = new IUiListener() {
		@Override
		public void onComplete(Object o) {
			showToast("分享成功", Toast.LENGTH_LONG);
		}

		@Override
		public void onError(UiError uiError) {
			showToast(uiError.errorMessage + "分享失败", Toast.LENGTH_LONG);
		}

		@Override
		public void onCancel() {
			showToast("取消分享", Toast.LENGTH_LONG);
		}
	};


	private void requestShareData() {
		String url = com.zaldalix.xiliuji.processor.URLManager.toServer("http://api.schoolapp.example/school/share?uri=" + mTargetUrl);
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.get(url, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

			}

			@Override
			public void onSuccess(int i, Header[] headers, String s) {
				if (s != null && !s.equals("")) {
					try {
						JSONObject result = new JSONObject(s);
						int code = result.optInt("code", -1);
						// Fields change only for code 0 with a data object; optString gives "" for
						// a missing key, so a partial reply blanks those fields.
						if (code == 0 && result.optJSONObject("data") != null) {
							mShareTitle = result.optJSONObject("data").optString("title");
							mShareLogo = result.optJSONObject("data").optString("logo");
							mShareDesc = result.optJSONObject("data").optString("desc");
							mShareUrl = result.optJSONObject("data").optString("url");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// 从微博分享返回当前应用时，在此接收微博客户端返回的数据
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	@Override
	public void onResponse(BaseResponse baseResponse) {
		// Error codes other than these three show no toast.
		switch (baseResponse.errCode) {
			case WBConstants.ErrorCode.ERR_OK:
				showToast("分享成功", Toast.LENGTH_LONG);
				break;
			case WBConstants.ErrorCode.ERR_CANCEL:
				showToast("取消分享", Toast.LENGTH_LONG);
				break;
			case WBConstants.ErrorCode.ERR_FAIL:
				showToast(baseResponse.errMsg + "分享失败，请关闭页面后重试", Toast.LENGTH_LONG);
				break;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10103: QQ share request code
		if (requestCode == 10103) {
			// Results with any other resultCode are ignored, so the QQ listener gets no callback
			// for them.
			if (resultCode == RESULT_OK)
				Tencent.handleResultData(data, mQqShareListener);
		}
	}
}
