/*
 * Opens a URL passed as an intent extra in a full-screen WebView with JavaScript on, under a title
 * bar. The bar's title follows the page's own title. A load error swaps in a bundled error page.
 * The back key steps back through the page history before it closes the screen.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.helper.customview.SubTitleBar;
import com.zaldalix.xiliuji.R;

/**
 * Shows a web link (extra "target_url") inside the app, under a title bar with the page's title.
 */
public class CommonWebActivity extends BaseActivity {

    public static final String KEY_TARGET_URL = "target_url";
    protected final String WEB_ERROR_URL = "file:///android_asset/error.html";

    private SubTitleBar mTitleBar;
    private WebView mWebview;

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK when the caller is not an Activity, such as an application or
     * service context, because Android refuses to start an activity from such a context without
     * it.
     */
    public static void gotoCommonWebActivity(Context context, String url) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra(KEY_TARGET_URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_web);

        mTitleBar = (SubTitleBar) findViewById(R.id.common_web_title);
        // The title starts empty and is filled later by onReceivedTitle once the page reports one.
        mTitleBar.setTitleText("", "#484848", 18);
        mTitleBar.showLeftButton();
        mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);
        mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebview = (WebView) findViewById(R.id.common_web_webview);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error replaces the page with the bundled asset error page in the same
                // view, so the user sees that page instead of the WebView's default error screen.
                view.loadUrl(WEB_ERROR_URL);
            }
        });
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Fires each time the loaded page reports its title, so the bar always shows the
                // current page's title.
                mTitleBar.setTitleText(title, "#484848", 18);
            }
        });
        // The URL comes only from the KEY_TARGET_URL extra set by gotoCommonWebActivity.
        mWebview.loadUrl(getIntent().getStringExtra(KEY_TARGET_URL));
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history; the activity finishes only when there is no
        // earlier page.
        if (mWebview.canGoBack()) {
            mWebview.goBack();
        } else {
            finish();
        }
    }
}
