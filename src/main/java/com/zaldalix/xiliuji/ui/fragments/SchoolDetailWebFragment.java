/*
 * A fragment whose whole view is a WebView built in code, loading the URL it was created with. The
 * URL is stored in the fragment arguments by newInstance and read back in onCreateView. Cached
 * content is preferred over the network. A failed load shows a bundled error page.
 */
package com.zaldalix.xiliuji.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltador.android.core.BaseFragment;

/**
 * One page of the school detail screen: a web view showing the school page at the given url.
 */
public class SchoolDetailWebFragment extends BaseFragment {

    private static final String ARG_URL = "url";
    protected final String WEB_ERROR_URL = "file:///android_asset/error.html";

    private WebView mWebview;

    /**
     * Keeps the URL in the arguments Bundle rather than in a field, because the framework keeps a
     * fragment's arguments when it recreates the fragment.
     */
    public static Fragment newInstance(String url) {
        SchoolDetailWebFragment fragment = new SchoolDetailWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView is built on each onCreateView, so the page loads again whenever the
        // fragment's view is recreated.
        mWebview = new WebView(getActivity());
        mWebview.getSettings().setJavaScriptEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK uses any cached copy, even an expired one, and goes to the
        // network only when nothing is cached.
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebview.setHorizontalScrollBarEnabled(false);
        // Fully transparent, so the container's background shows behind and around the page.
        mWebview.setBackgroundColor(Color.parseColor("#00000000"));
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On a load error the view loads the bundled error page in place of the failed
                // one.
                view.loadUrl(WEB_ERROR_URL);
            }
        });
        mWebview.loadUrl(getArguments().getString(ARG_URL));
        return mWebview;
    }
}
