/*
 * Shows one school's information in a WebView page taken from the app's assets and bridges that
 * page to native screens. The school id comes from the launching Intent. When the id is positive,
 * the template page loads, and its onPageFinished callback starts fetching the school's JSON,
 * which is pushed into the page through initData together with the stored favorite flag. The page
 * calls back through a JavaScript interface to open detail screens or to add and remove the
 * favorite, and each successful change is echoed back to it through setFavorite. The title bar's
 * right button toggles a bottom share menu; Weibo results return through onNewIntent and
 * onResponse, and QQ results through onActivityResult.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.android.core.context.CokeWebView;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.FavoriteProcessor;
import com.zaldalix.xiliuji.processor.SchoolMetaProcessor;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

public class SchoolMetaActivity extends BaseActivity implements IWeiboHandler.Response {

    /**
     * Intent extra key for the school id, read in initData and forwarded to the detail screens;
     * its string value differs from the constant's name, so senders must use the constant.
     */
    public static final String KEY_SCHOOL_ID = "KEY_SCHOOL_URI";

    private WebView mWebview;
    /**
     * Stays 0 when the Intent lacks the extra, which initData treats as invalid.
     */
    private int mSchoolId;
    private View mListLoadingContent;
    private View mListErrorContent;
    private View mEmptyView;
    /**
     * Set while a fetch or a favorite request is in flight, the same span the loading overlay is
     * shown; startLoadData ignores calls while it is true.
     */
    private boolean isLoading = false;
    /**
     * Raw JSON of the last successful load, passed unchanged to the detail screens; null until a
     * load succeeds.
     */
    private String mSchoolDetail;
    private SubTitleBar mTitleBar;
    private PopupWindow mSharePopup;
    private View mShareMenuView;
    private Tencent mTencent;
    private IWXAPI mWXApi;
    private IWeiboShareAPI mWeiboShareAPI;
    protected final String WEB_ERROR_URL = "file:///android_asset/error.html";
    /**
     * Set to true once a page load finishes or fails.
     */
    public boolean isLoadEnd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_meta);
        initView();
        initData();
        initListener();
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        mWXApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void initView(){
        mTitleBar = (SubTitleBar) findViewById(R.id.school_meta_title);
        mTitleBar.setTitleText("学校信息", "#484848", 18);

        mWebview = (WebView) findViewById(R.id.school_meta_web);
        mListLoadingContent = findViewById(R.id.list_loading_content);
        mEmptyView = findViewById(R.id.empty);
        mListErrorContent = findViewById(R.id.list_error_content);
        // JavaScript must stay on for the bridge and for the javascript: calls. Cached content is
        // used when present, even if stale, with DOM storage on and an app cache of 1024*1024*8
        // bytes (8 MiB).
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setSaveEnabled(false);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.getSettings().setAppCacheMaxSize(1024*1024*8);
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebview.setHorizontalScrollBarEnabled(false);
        // A fully transparent background lets the layout behind the WebView show through.
        mWebview.setBackgroundColor(Color.parseColor("#00000000"));
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Screens at 310 dpi or more get a proportional initial scale, so 480 dpi gives
        // (480/310)*100 = 154.8, truncated to 154 percent; below that the page starts at 100
        // percent.
        if( densityDpi >= 310 ){
            mWebview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            int initScale = (int) ( ((float)(densityDpi)/310)*100f);
            mWebview.setInitialScale(initScale);
        }
        else
            mWebview.setInitialScale(100);

        // The right button opens the share menu wired in initListener, so initPopupWindow must
        // have built the popup by then.
        mTitleBar.showRightButton();
        mTitleBar.setRightButtonImage(R.drawable.confirm_btn);
        initPopupWindow();
    }

    @JavascriptInterface
    private void initData(){
        // getIntExtra returns 0 when the extra is missing, so a missing id takes the invalid
        // branch and only the empty view shows.
        mSchoolId = getIntent().getIntExtra(KEY_SCHOOL_ID, 0);
        if( mSchoolId <= 0 ){ // invalid school id
            mEmptyView.setVisibility(View.VISIBLE);
            mWebview.setVisibility(View.GONE);
        }else{
            // The client is set before loadUrl so that onPageFinished for the template triggers
            // the data fetch.
            mWebview.setWebViewClient(mWebViewClient);
            mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // clearCache(true) also deletes the disk-cached files each time the screen is set up.
            mWebview.clearCache(true);
            mWebview.loadUrl("file:///android_asset/web/template/activity_school_meta.html");
            // The page calls these methods through the name "zaldalix"; renaming it breaks every
            // call from the page.
            mWebview.addJavascriptInterface(new SchoolMetaJsInterface(), "zaldalix");
        }
    }

    private void initListener(){
        mListLoadingContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // do nothing
                return false;
            }
        });

        mTitleBar.setRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareMenu();
            }
        });
    }
    /**
     * Each link the page navigates to goes to CokeWebView.handsLinkToOtherApp; a true result tells
     * the WebView the load was handled and must not proceed in place.
     */
    private boolean shouldOverrideUrlLoading(WebView view, String url) {
        return CokeWebView.handsLinkToOtherApp(this, url);
    }

    private void startLoadData(int uri){
        // Only one fetch runs at a time: while isLoading is true, repeated calls such as another
        // onPageFinished return at once.
        if( !isLoading ) {
            isLoading = true;
            mListLoadingContent.setVisibility(View.VISIBLE);
            SchoolMetaProcessor.getInstance().loadSchoolMeta(uri, new SchoolMetaProcessor.OnSchoolMetaListener() {
                @Override
                public void onSchoolMetaLoaded(int code, String json) {
                    // Success needs code 0 and a non-empty body. The JSON is spliced unquoted into
                    // a javascript: URL, so the page's initData receives it as an object literal
                    // and receives the favorite flag as the string 'true' or 'false', not as a
                    // boolean.
                    if (code == 0 && json != null && !json.equals("")) {
                        mSchoolDetail = json;
                        mWebview.getSettings().setJavaScriptEnabled(true);
                        if( FavoriteProcessor.getInstance().isFavoriteSchool(mSchoolId) ){
                            mWebview.loadUrl("javascript:initData(" + json + ", 'true')");
                        }else{
                            mWebview.loadUrl("javascript:initData(" + json + ", 'false')");
                        }
                        mWebview.setVisibility(View.VISIBLE);
                    }else{
                        // Any other result hides the page and shows the error view.
                        mListErrorContent.setVisibility(View.VISIBLE);
                        mWebview.setVisibility(View.GONE);
                    }
                    // Runs on both branches, so the overlay and the guard are released even when
                    // loading fails.
                    isLoading = false;
                    mListLoadingContent.setVisibility(View.GONE);
                }
            });
        }
    }

    private final WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return SchoolMetaActivity.this.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // onPageFinished fires for every page load, including the error page loaded by
            // onReceivedError, so each finished page calls startLoadData unless a fetch is already
            // running.
            isLoadEnd = true;
            startLoadData(mSchoolId);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Replaces the failed page with the bundled error page.
            view.loadUrl(WEB_ERROR_URL);
            isLoadEnd = true;
        }

    };

    /**
     * Methods the page calls through the bridge. The WebView runs them off the main thread, so the
     * ones that touch views or toasts move that work over with runOnUiThread.
     */
    private class SchoolMetaJsInterface {
        @JavascriptInterface
        public void startSchoolDetail() {
            // mSchoolDetail is forwarded as it stands, so a tap before a fetch succeeds passes
            // null.
            Intent intent = new Intent(SchoolMetaActivity.this, SchoolDetailActivity.class);
            intent.putExtra(KEY_SCHOOL_ID, mSchoolId);
            intent.putExtra("KEY_SCHOOL_DETAIL", mSchoolDetail);
            startActivity(intent);
        }

        @JavascriptInterface
        public void startUnderGradInfo() {
            Intent intent = new Intent(SchoolMetaActivity.this, UnderGradActivity.class);
            intent.putExtra(KEY_SCHOOL_ID, mSchoolId);
            intent.putExtra("KEY_SCHOOL_DETAIL", mSchoolDetail);
            startActivity(intent);
        }

        @JavascriptInterface
        public void startGraduateInfo() {
            // Unlike the other two, this screen gets only the detail JSON, not the school id.
            Intent intent = new Intent(SchoolMetaActivity.this, GraduateActivity.class);
            intent.putExtra("KEY_SCHOOL_DETAIL", mSchoolDetail);
            startActivity(intent);
        }

        @JavascriptInterface
        public void addFavorite(){
            // The login check runs on the bridge thread; only the request and the overlay move to
            // the main thread.
            if (UserInfo.getCurrentUserInfo().isLogin()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = true;
                        mListLoadingContent.setVisibility(View.VISIBLE);
                        FavoriteProcessor.getInstance().addFavorite(SchoolMetaActivity.this, mSchoolId, new FavoriteProcessor.FavoriteStateListener() {

                            @Override
                            public void onStateChanged(int code) {
                                // Only code 0 updates the page's favorite state; on any other code
                                // the page is left as it was, while the overlay and the guard are
                                // released either way.
                                if( code == 0 ) {
                                    mWebview.getSettings().setJavaScriptEnabled(true);
                                    mWebview.loadUrl("javascript:setFavorite('true')");
                                }
                                isLoading = false;
                                mListLoadingContent.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("请您先登录，才能收藏", Toast.LENGTH_LONG);
                    }
                });
            }
        }

        @JavascriptInterface
        public void deleteFavorite(){
            if( UserInfo.getCurrentUserInfo().isLogin() ) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = true;
                        mListLoadingContent.setVisibility(View.VISIBLE);
                        FavoriteProcessor.getInstance().deleteFavorite(SchoolMetaActivity.this, mSchoolId, new FavoriteProcessor.FavoriteStateListener() {
                            @Override
                            public void onStateChanged(int code) {
                                // Mirrors addFavorite: only code 0 switches the page to
                                // not-favorite.
                                if (code == 0) {
                                    mWebview.getSettings().setJavaScriptEnabled(true);
                                    mWebview.loadUrl("javascript:setFavorite('false')");
                                }
                                isLoading = false;
                                mListLoadingContent.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("请您先登录，才能收藏", Toast.LENGTH_LONG);
                    }
                });
            }
        }

        @JavascriptInterface
        public void log(final String log){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(log,Toast.LENGTH_LONG);
                }
            });
        }
    }

    private void initPopupWindow(){
        // The menu view and the popup are built once and reused by showShareMenu; the
        // share_weixin, share_pyq and share_qq items only dismiss the popup.
        mShareMenuView = getLayoutInflater().inflate(R.layout.view_share_menu,null);
        // 创建弹出窗口
        mSharePopup = new PopupWindow(mShareMenuView,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        //设置外部可触摸
        mSharePopup.setOutsideTouchable(true);

        // 设置弹出窗口的菜单的分享事件
        mShareMenuView.findViewById(R.id.share_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSharePopup.dismiss();
            }
        });

        mShareMenuView.findViewById(R.id.share_pyq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSharePopup.dismiss();
            }
        });

        mShareMenuView.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSharePopup.dismiss();
            }
        });

        mShareMenuView.findViewById(R.id.share_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Weibo API is created and registered on each tap and is then asked to handle
                // the Intent that started this activity; mWeiboShareAPI stays null until this
                // runs.
                mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(SchoolMetaActivity.this, "YOUR_WEIBO_APP_KEY");
                mWeiboShareAPI.registerApp();
                mWeiboShareAPI.handleWeiboResponse(getIntent(), SchoolMetaActivity.this);
                mSharePopup.dismiss();
            }
        });
    }

    private void showShareMenu(){
        // A tap while the menu is showing closes it; otherwise the menu opens at the bottom centre
        // over main_content.
        if(!mSharePopup.isShowing()){
            mSharePopup.showAtLocation((View) findViewById(R.id.main_content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
        }else{
            mSharePopup.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo returns its result in a new Intent, which is ignored until the Weibo item has
        // created the API.
        if (mWeiboShareAPI != null) {
            mWeiboShareAPI.handleWeiboResponse(intent, this);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Weibo share result codes: 0 ok, 1 cancelled, 2 failed
        switch (baseResponse.errCode) {
            // Codes other than 0, 1 and 2 fall through the switch and show nothing; on 2, Weibo's
            // errMsg is prefixed to the failure text.
            case 0:
                showToast("分享成功",Toast.LENGTH_LONG);
                break;
            case 1:
                showToast("取消分享",Toast.LENGTH_LONG);
                break;
            case 2:
                showToast( baseResponse.errMsg + "分享失败，请关闭页面后重试",Toast.LENGTH_LONG);
                break;
        }
    }

    /**
     * Receives QQ share results, handed over in onActivityResult through Tencent.handleResultData.
     */
    private IUiListener mQqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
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

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // 10103: QQ share request code
        if( reqCode == 10103
            && resCode == Activity.RESULT_OK ) {
            // Other request codes and non-OK results are dropped, so a QQ result that arrives
            // without RESULT_OK shows no toast.
            Tencent.handleResultData(data, mQqShareListener);
        }
    }
}
