/*
 * Shows an undergraduate-application page for one school in a WebView, filled from intent extras,
 * with adding and removing the favorite driven from the page's script. onCreate sets up the
 * WebView. initData then loads a bundled HTML template, but only when a non-empty detail string
 * was passed. Each finished page calls startLoadData, which hands the detail and the current
 * favorite flag to the page's initData function. The page calls back through the object registered
 * as "zaldalix"; its methods post to the UI thread, ask FavoriteProcessor to change the favorite,
 * and push the new state back through setFavorite.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.android.core.context.CokeWebView;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.FavoriteProcessor;
import com.umeng.analytics.MobclickAgent;

/**
 * 学校详情
 */
public class UnderGradActivity extends BaseActivity {

    /**
     * Intent extra key for the int school id. The key string differs from the constant's name, so
     * senders must use the constant rather than the name.
     */
    public static final String KEY_SCHOOL_ID = "KEY_SCHOOL_URI";
    /**
     * Intent extra key for the detail text. It is spliced into JavaScript as a bare expression, so
     * it must already be a valid script literal, such as a JSON object.
     */
    public static final String KEY_SCHOOL_DETAIL = "KEY_SCHOOL_DETAIL";

    private SubTitleBar mTitleBar;
    private WebView mWebview;
    private View mEmptyView, mListErrorContent, mListLoadingContent;
    private boolean isLoading = false;
    private int mSchoolId;
    private String mSchoolDetail;

    /**
     * Local asset page shown in place of a page that fails to load.
     */
    protected final String WEB_ERROR_URL = "file:///android_asset/error.html";
    /**
     * Becomes true when any page finishes or fails to load; nothing in this class sets it back to
     * false.
     */
    public boolean isLoadEnd = false;

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Delegates to the activity's own method so that link handling stays in one place,
            // with CokeWebView.
            return UnderGradActivity.this.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            UnderGradActivity.this.isLoadEnd = true;
            // Runs after every finished page, so the template receives its data only once its
            // script, and the initData function in it, exists.
            UnderGradActivity.this.startLoadData();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Replaces the failed page with the bundled error page.
            view.loadUrl(WEB_ERROR_URL);
            UnderGradActivity.this.isLoadEnd = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_under_grad);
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

    private void initView(){
        mTitleBar = (SubTitleBar) findViewById(R.id.school_undergrad_title);
        mTitleBar.setTitleText("本科申请", "#484848", 18);

        mWebview = (WebView) findViewById(R.id.school_undergrad_web);
        mListLoadingContent = findViewById(R.id.list_loading_content);

        // JavaScript must be on both for the template's own script and for the javascript: URLs
        // used to pass data in.
        @SuppressLint("SetJavaScriptEnabled") WebSettings settings = mWebview.getSettings();
        settings.setJavaScriptEnabled(true);
        mWebview.setSaveEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebview.setHorizontalScrollBarEnabled(false);
        // A fully transparent background, so the layout behind the WebView shows through.
        mWebview.setBackgroundColor(Color.parseColor("#00000000"));

        // Scales the initial zoom to screen density relative to 310 dpi. At 480 dpi the scale is
        // (480 / 310) * 100 = 154.8, truncated to 154 percent; below 310 dpi it stays at 100
        // percent.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        if (densityDpi >= 310) {
            mWebview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            int scale = (int) ((densityDpi / 310.0f) * 100);
            mWebview.setInitialScale(scale);
        } else {
            mWebview.setInitialScale(100);
        }
    }

    @JavascriptInterface
    private void initData(){
        // Defaults to 0 when no id was passed; this id is then used for the favorite lookup and
        // for every favorite change.
        mSchoolId = getIntent().getIntExtra(KEY_SCHOOL_ID, 0);
        mSchoolDetail = getIntent().getStringExtra(KEY_SCHOOL_DETAIL);
        // Without a non-empty detail nothing is loaded and no client or interface is attached, so
        // the WebView stays empty.
        if (mSchoolDetail != null && !mSchoolDetail.equals("")) {
            mWebview.setWebViewClient(mWebViewClient);
            mWebview.loadUrl("file:///android_asset/web/template/activity_under_grad.html");
            // The page reaches these methods as zaldalix.addFavorite() and
            // zaldalix.deleteFavorite().
            mWebview.addJavascriptInterface(new UnderGradJsInterface(), "zaldalix");
        }
    }

    private void initListener(){

    }

    /**
     * Returns whatever CokeWebView.handsLinkToOtherApp decides; true stops the WebView from
     * loading the URL itself.
     */
    private boolean shouldOverrideUrlLoading(WebView view, String url){
        return CokeWebView.handsLinkToOtherApp(this, url);
    }

    /**
     * Passes the detail as a raw expression and the favorite state as the string 'true' or
     * 'false', not a boolean, so the page script receives a string.
     */
    private void startLoadData() {
        if (FavoriteProcessor.getInstance().isFavoriteSchool(mSchoolId)) {
            mWebview.loadUrl("javascript:initData(" + mSchoolDetail + ", 'true')");
        } else {
            mWebview.loadUrl("javascript:initData(" + mSchoolDetail + ", 'false')");
        }
    }

    /**
     * Methods exposed to the page script. WebView calls them on a background thread, which is why
     * every UI change here is posted with runOnUiThread.
     */
    private class UnderGradJsInterface {

        @JavascriptInterface
        public void addFavorite() {
            // Only a logged-in user may add a favorite; anyone else gets a long toast asking them
            // to log in first.
            if(UserInfo.getCurrentUserInfo().isLogin()){
                isLoading = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Shows the loading overlay while the request runs; it is hidden again
                        // whatever the result.
                        mListLoadingContent.setVisibility(View.VISIBLE);
                        FavoriteProcessor.getInstance().addFavorite(UnderGradActivity.this, mSchoolId, new FavoriteProcessor.FavoriteStateListener() {
                            @Override
                            public void onStateChanged(int errCode) {
                                // errCode 0 is the only case that updates the page; on any other
                                // code the page keeps its current favorite state.
                                if (errCode == 0) {
                                    mWebview.getSettings().setJavaScriptEnabled(true);
                                    mWebview.loadUrl("javascript:setFavorite('true')");
                                }
                                mListLoadingContent.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    public void run() {
                        showToast("请您先登录，才能收藏", Toast.LENGTH_LONG);
                    }
                });
            }
        }

        @JavascriptInterface
        public void deleteFavorite() {
            if(UserInfo.getCurrentUserInfo().isLogin()){
                isLoading = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        mListLoadingContent.setVisibility(View.VISIBLE);
                        FavoriteProcessor.getInstance().deleteFavorite(UnderGradActivity.this, mSchoolId, new FavoriteProcessor.FavoriteStateListener() {
                            @Override
                            public void onStateChanged(int errCode) {
                                if (errCode == 0) {
                                    mWebview.getSettings().setJavaScriptEnabled(true);
                                    mWebview.loadUrl("javascript:setFavorite('false')");
                                }
                                mListLoadingContent.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    public void run() {
                        showToast("请您先登录，才能收藏", Toast.LENGTH_LONG);
                    }
                });
            }
        }
    }
}
