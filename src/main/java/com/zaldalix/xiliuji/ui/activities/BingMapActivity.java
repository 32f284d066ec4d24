/*
 * Shows a school address on a map page inside a WebView. onCreate sets up the title bar and the
 * WebView in initView. initData then attaches the page and chrome clients and fills an HTML asset
 * template with the address passed in the launching Intent. The page client sets isLoadEnd when
 * loading finishes, or when a load error swaps in a local error page.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.android.tools.system.SystemUtil;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Bing地图专门显示校区地址的页面
 */

public class BingMapActivity extends BaseActivity {

    /**
     * Intent extra key read by initData; callers put the address string under it.
     */
    public static final String KEY_SCHOOL_ADDRESS = "KEY_SCHOOL_ADDRESS";

    /**
     * Local asset page that the page client loads whenever the WebView reports a load error.
     */
    protected final String WEB_ERROR_URL = "file:///android_asset/error.html";

    /**
     * Becomes true after onPageFinished, or after an error redirects to WEB_ERROR_URL; nothing in
     * this class resets it to false.
     */
    public boolean isLoadEnd = false;

    public String mInitData;

    private SubTitleBar mSubTitleBar;

    private WebView mWebview;

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
        }

        @Override
        public void onLoadResource(WebView webView, String s) {
            super.onLoadResource(webView, s);
        }

        // Delegates to the activity-level shouldOverrideUrlLoading, which returns false, so every
        // link is loaded inside this WebView.
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String s) {
            return BingMapActivity.this.shouldOverrideUrlLoading(webView, s);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            isLoadEnd = true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Replaces the failed page with the bundled error page, then marks loading as ended
            // right after the load is started.
            view.loadUrl(WEB_ERROR_URL);
            isLoadEnd = true;
        }
    };

    private boolean shouldOverrideUrlLoading(WebView webView, String s) {
        return false;
    }

    private final WebChromeClient mChromeClient = new WebChromeClient() {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bing_map);
        initView();
        initData();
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
        mSubTitleBar = (SubTitleBar)findViewById(R.id.bing_map_title);
        mSubTitleBar.setTitleText("校园位置", "#484848",18);

        mWebview = (WebView) findViewById(R.id.bing_map_webview);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setSaveEnabled(false);

        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebview.setHorizontalScrollBarEnabled(false);
        mWebview.setBackgroundColor(Color.parseColor("#00000000"));

        // 按屏幕密度等比缩放，以310dpi为基准
        mWebview.getSettings().setSupportZoom(true);
        mWebview.getSettings().setBuiltInZoomControls(true);
        // Initial scale is a percentage that grows with density above 310 dpi: at 480 dpi it is
        // (int)(480 / 310.0 * 100) = 154, while any density below 310 stays at 100.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        if (density >= 310) {
            int w = (int) (density / 310.0f * 100.0f);
            mWebview.setInitialScale(w);
        } else {
            mWebview.setInitialScale(100);
        }
    }

    private void initData() {
        mWebview.setWebViewClient(mWebViewClient);
        mWebview.setWebChromeClient(mChromeClient);

        mInitData = getIntent().getStringExtra(KEY_SCHOOL_ADDRESS);
        // With a null or empty address nothing is loaded and the WebView stays blank.
        if (mInitData != null  && !mInitData.equals("")) {
            String template = new String(SystemUtil.readAssetsFile("web/template/activity_bing_map.html"));
            // The address is HTML-escaped before substitution, so characters like < or & in it
            // show as text instead of becoming markup in the template.
            template = template.replace("$address$", TextUtils.htmlEncode(mInitData));
            // The asset directory base URL lets relative links in the template resolve to files
            // beside it; the empty last argument is the history URL.
            mWebview.loadDataWithBaseURL("file:///android_asset/web/template/", template, "text/html", "UTF-8", "");
        }
    }
}
