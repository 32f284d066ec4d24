/*
 * Shows a school's detail page in a WebView, filled from a local HTML template and a detail string
 * passed in the intent. When the template finishes loading, startLoadData calls the page's
 * initData with that string and whether the school is already a favorite. The page calls back
 * through SchoolDetailJsInterface, registered as "zaldalix", to open the map screen or to add or
 * remove the favorite. Favorite changes go through FavoriteProcessor on the UI thread, then call
 * setFavorite in the page and hide the loading overlay.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.FavoriteProcessor;
import com.umeng.analytics.MobclickAgent;

/**
 * 查看学校详情
 */
public class SchoolDetailActivity extends BaseActivity {
    /**
     * Intent extra keys used by initData; the id defaults to 0 when absent.
     */
    public static final String KEY_SCHOOL_ID = "KEY_SCHOOL_URI";
    public static final String KEY_SCHOOL_DETAIL = "KEY_SCHOOL_DETAIL";
    private boolean isLoading = false;
    private WebView mWebview;
    private View mEmptyView;
    private View mListLoadingContent;
    private View mListErrorContent;
    private int mSchoolId;
    private String mSchoolDetail;
    /**
     * Loaded in place of a page that fails to load.
     */
    protected final String WEB_ERROR_URL = "file:///android_asset/error.html";
    private SubTitleBar mTitleBar;
    /**
     * Becomes true once the template finishes loading or reports an error.
     */
    public boolean isLoadEnd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_detail);

        initView();
        initData();
        initListener();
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

    private void initView() {
        String title = "学校介绍";
        mTitleBar = (SubTitleBar) findViewById(R.id.school_detail_title);
        mTitleBar.setTitleText(title, "#484848", 18);

        mWebview = (WebView) findViewById(R.id.school_detail_web);
        mListLoadingContent = findViewById(R.id.list_loading_content);
        mEmptyView = findViewById(R.id.empty);
        mListErrorContent = findViewById(R.id.list_error_content);

        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setSaveEnabled(false);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Cached resources are used even when stale, and the network is used only when nothing is
        // cached.
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.getSettings().setAppCacheMaxSize(16 * 1024 * 1024);
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebview.setHorizontalScrollBarEnabled(false);

        // Fully transparent, so the layout behind the WebView shows through.
        mWebview.setBackgroundColor(Color.parseColor("#00000000"));
        // 高密度屏幕按比例放大页面
        int dpi = getResources().getDisplayMetrics().densityDpi;
        // Pages scale in proportion to dpi from 310 upward; at 480 dpi the scale is (int)(480 /
        // 310.0 * 100) = 154 percent, and below 310 it stays at 100.
        if (dpi >= 310) {
            mWebview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            int scale = (int) (dpi / 310.0f * 100);
            mWebview.setInitialScale(scale);
        } else {
            mWebview.setInitialScale(100);
        }
    }

    @JavascriptInterface
    private void initData() {
        mSchoolId = getIntent().getIntExtra(KEY_SCHOOL_ID, 0);
        mSchoolDetail = getIntent().getStringExtra(KEY_SCHOOL_DETAIL);
        // Without a non-empty detail string, no client, page or bridge is set up.
        if (mSchoolDetail != null && !mSchoolDetail.equals("")) {
            mWebview.setWebViewClient(mWebViewClient);
            // loadUrl returns before the page is ready, so the data is pushed later from
            // onPageFinished, after the page's script functions exist.
            mWebview.loadUrl("file:///android_asset/web/template/activity_school_detail.html");
            // Page scripts can call the @JavascriptInterface methods of the bridge through the
            // global object named zaldalix.
            mWebview.addJavascriptInterface(new SchoolDetailJsInterface(), "zaldalix");
            mWebview.setVisibility(View.VISIBLE);
        }

    }


    private void initListener() {
        mListLoadingContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves every touch unconsumed.
                return false;
            }
        });
    }


    /**
     * Loads the URL in this same WebView itself.
     */
    private boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return false;
    }

    private void startLoadData() {
        mWebview.getSettings().setJavaScriptEnabled(true);

        if (FavoriteProcessor.getInstance().isFavoriteSchool(mSchoolId)) {
            // mSchoolDetail is placed verbatim as the first argument, so it must already be a
            // valid script expression such as a JSON object; the favorite flag goes in as the
            // string 'true' or 'false'.
            mWebview.loadUrl("javascript:initData(" + mSchoolDetail + ", 'true')");
        } else {
            mWebview.loadUrl("javascript:initData(" + mSchoolDetail + ", 'false')");
        }
    }

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return SchoolDetailActivity.this.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            isLoadEnd = true;
            startLoadData();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.loadUrl(WEB_ERROR_URL);
            isLoadEnd = true;
        }
    };

    /**
     * The page calls these methods on a WebView background thread, so any view or processor work
     * is posted to the UI thread with runOnUiThread.
     */
    private class SchoolDetailJsInterface {
        @JavascriptInterface
        public void startMapActivity(String address) {
            Intent intent = new Intent(SchoolDetailActivity.this, BingMapActivity.class);
            intent.putExtra("KEY_SCHOOL_ADDRESS", address);
            startActivity(intent);
        }

        @JavascriptInterface
        public void addFavorite() {
            // Logged-out users only get a toast; nothing is sent.
            if (UserInfo.getCurrentUserInfo().isLogin()) {
                isLoading = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListLoadingContent.setVisibility(View.VISIBLE);
                        FavoriteProcessor.getInstance().addFavorite(SchoolDetailActivity.this, mSchoolId,
                                new FavoriteProcessor.FavoriteStateListener() {
                                    @Override
                                    public void onStateChanged(int state) {
                                        // A state of 0 counts as success and is the only case that
                                        // updates the page's favorite mark; the overlay is hidden
                                        // in every case.
                                        if (state == 0) {
                                            mWebview.getSettings().setJavaScriptEnabled(true);
                                            mWebview.loadUrl("javascript:setFavorite('true')");
                                        }

                                        mListLoadingContent.setVisibility(View.GONE);
                                    }
                                });
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("请您先登录，才能收藏", Toast.LENGTH_LONG);
                    }
                });
            }
        }

        @JavascriptInterface
        public void deleteFavorite() {
            if (UserInfo.getCurrentUserInfo().isLogin()) {
                isLoading = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FavoriteProcessor.getInstance().deleteFavorite(SchoolDetailActivity.this, mSchoolId,
                                new FavoriteProcessor.FavoriteStateListener() {
                                    @Override
                                    public void onStateChanged(int state) {
                                        // Same handling as in addFavorite: only state 0 clears the
                                        // page's mark, and the overlay is hidden whatever the
                                        // state.
                                        if (state == 0) {
                                            mWebview.getSettings().setJavaScriptEnabled(true);
                                            mWebview.loadUrl("javascript:setFavorite('false')");
                                        }

                                        mListLoadingContent.setVisibility(View.GONE);
                                    }
                                });
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("请您先登录，才能收藏", Toast.LENGTH_LONG);
                    }
                });
            }
        }
    }
}
