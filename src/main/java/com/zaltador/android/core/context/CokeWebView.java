/*
 * Wraps a WebView in a pull-to-refresh container and turns it into a two-way bridge between page
 * JavaScript and the app. The constructors register three bridge objects on the WebView and route
 * navigation so that bundled asset pages stay inside while other links go to outside apps. The
 * page asks for HTTP GET/POST requests, image downloads, preferences, title and button changes and
 * new screens through the bridges. Results come back by calling a named global JavaScript function
 * through callJavaScript. Pull gestures and the host's lifecycle events are also delivered as
 * JavaScript calls, and UI requests are forwarded to the IWebContainerCallback registered with
 * setContainer.
 */
package com.zaltador.android.core.context;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltador.android.Configuration;
import com.zaltador.android.R;
import com.zaltador.android.core.protocol.BaseJsInterface;
import com.zaltador.android.core.protocol.IWebContainerCallback;
import com.zaltador.android.core.protocol.JsContextInterface;
import com.zaltador.android.core.protocol.JsDataAndNetworkInterface;
import com.zaltador.android.core.protocol.JsUiContainerInterface;
import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.network.IntentUtil;
import com.zaltador.android.tools.system.SystemUtil;
import com.zaltador.helper.uiwidget.pulltorefresh.PullToRefreshBase;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.Map;

import org.apache.http.Header;

/**
 * A pull from the top reaches the page as onRefresh() and a pull from the bottom as onLoadMore().
 * The page ends either one with refreshComplete or loadMoreComplete.
 */
public class CokeWebView extends PullToRefreshBase<WebView> {

    /**
     * Host screen that receives title, button and load events. It stays null until setContainer is
     * called, and until then every forwarding method below silently does nothing.
     */
    private IWebContainerCallback mWebCallback;

    /**
     * Bundled page shown in place of any page that fails to load.
     */
    protected final String WEB_ERROR_URL = "file:///android_asset/error.html";

    /**
     * Routes the library's pull callbacks to the overridable
     * onPullDownToRefresh/onPullUpToRefresh, which in turn call into the page.
     */
    private final OnRefreshListener2<WebView> defaultOnRefreshListener = new OnRefreshListener2<WebView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
            CokeWebView.this.onPullDownToRefresh();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
            CokeWebView.this.onPullUpToRefresh();
        }

    };

    /**
     * Sends progress updates to the overridable onProgressChanged hook, which is empty here.
     */
    private final WebChromeClient defaultWebChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            CokeWebView.this.onProgressChanged(view, newProgress);
        }

    };

    /**
     * Context used to open links, issue HTTP requests and start activities. refreshComplete and
     * loadMoreComplete cast it to Activity without checking, so it must be one there.
     */
    protected Context mWebContext;

    /**
     * Set to true once a page finishes or fails to load; nothing in this class sets it back to
     * false.
     */
    public boolean isLoadEnd = false;

    public CokeWebView(Context context) {
        super(context);
        mWebContext = context;

        Log.i("", "CokeWebView(Context context)");

        setOnRefreshListener(defaultOnRefreshListener);
        // Flips the mode read back from the base class: BOTH becomes PULL_FROM_START, and anything
        // else, for example PULL_FROM_START, becomes BOTH.
        setMode(getMode() == Mode.BOTH ? Mode.PULL_FROM_START : Mode.BOTH);
        mRefreshableView.setWebChromeClient(defaultWebChromeClient);
        // mWebViewClient is declared further down, but field initializers run before this
        // constructor body, so it is already non-null here.
        mRefreshableView.setWebViewClient(mWebViewClient);

        // Each namespace string becomes the global JavaScript name through which the page reaches
        // that bridge object.
        addJSInterface2WebView(new JsContextInterface(this), "coke.context");
        addJSInterface2WebView(new JsDataAndNetworkInterface(this), "coke.data_and_network");
        addJSInterface2WebView(new JsUiContainerInterface(this), "coke.ui_container");
    }

    public CokeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebContext = context;

        Log.i("", "CokeWebView(Context context, AttributeSet attrs)");

        setOnRefreshListener(defaultOnRefreshListener);
        setMode(getMode() == Mode.BOTH ? Mode.PULL_FROM_START : Mode.BOTH);
        mRefreshableView.setWebChromeClient(defaultWebChromeClient);
        mRefreshableView.setWebViewClient(mWebViewClient);

        addJSInterface2WebView(new JsContextInterface(this), "coke.context");
        addJSInterface2WebView(new JsDataAndNetworkInterface(this), "coke.data_and_network");
        addJSInterface2WebView(new JsUiContainerInterface(this), "coke.ui_container");
    }

    /**
     * Unlike the other two constructors, this one keeps the caller's mode instead of flipping it.
     */
    public CokeWebView(Context context, Mode mode) {
        super(context, mode);
        mWebContext = context;

        Log.i("", "CokeWebView(Context context, Mode mode)");

        setOnRefreshListener(defaultOnRefreshListener);
        mRefreshableView.setWebChromeClient(defaultWebChromeClient);
        mRefreshableView.setWebViewClient(mWebViewClient);

        addJSInterface2WebView(new JsContextInterface(this), "coke.context");
        addJSInterface2WebView(new JsDataAndNetworkInterface(this), "coke.data_and_network");
        addJSInterface2WebView(new JsUiContainerInterface(this), "coke.ui_container");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected WebView createRefreshableView(Context context, AttributeSet attrs) {
        Log.w("", "createRefreshableView(Context context, AttributeSet attrs)");
        WebView webView = new WebView(context, attrs);
        webView.setId(R.id.java_script_template_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);
        // Alpha 00 makes the WebView background fully transparent, so the container behind it
        // shows through.
        webView.setBackgroundColor(Color.parseColor("#00000000"));


        // Pick the default zoom level from the screen density
        int screenDensity = getResources().getDisplayMetrics().densityDpi;
        // Only low, medium and high densities get a zoom preset. Any other density, for example
        // 320 dpi, falls to default and starts at a fixed 100 percent scale.
        switch (screenDensity) {
            case DisplayMetrics.DENSITY_LOW:
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                break;
            default:
                webView.setInitialScale(100);
                break;
        }

        return webView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        // A pull from the top may start only when the page is scrolled to its very top and no
        // refresh is already running.
        return (mRefreshableView.getScrollY() == 0 && !isRefreshing());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        // Content height is reported in unscaled page units, so it is multiplied by the zoom
        // scale. For example, 1000 × 1.5 = 1500 px of content in an 800 px view allows a bottom
        // pull once scrollY reaches 700.
        float exactContentHeight = (float) Math.floor(mRefreshableView.getContentHeight() * mRefreshableView.getScale());
        return mRefreshableView.getScrollY() >= (exactContentHeight - mRefreshableView.getHeight()) && !isRefreshing();
    }

    @SuppressLint("AddJavascriptInterface")
    public void addJSInterface2WebView(BaseJsInterface obj, String nameSpace) {
        // Every public bridge method on obj becomes callable from page JavaScript under nameSpace.
        getRefreshableView().addJavascriptInterface(obj, nameSpace);
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }


    private String javaScriptCallbackNamespace = "coke";

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Delegates to the instance method so subclasses can override link handling.
            return CokeWebView.this.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The flag is set before the host is told, so the host already sees isLoadEnd as true
            // inside onWebLoadFinished.
            isLoadEnd = true;
            if (mWebCallback != null)
                mWebCallback.onWebLoadFinished();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Replaces the failed page with the bundled error page and marks loading as ended, so
            // code waiting on isLoadEnd does not wait forever.
            view.loadUrl(WEB_ERROR_URL);

            isLoadEnd = true;
        }
    };

    public IWebContainerCallback getWebContainer() {
        return mWebCallback;
    }

    public void setContainer(IWebContainerCallback callback) {
        mWebCallback = callback;
    }


    public void onProgressChanged(WebView view, int newProgress) {

    }

    /**
     * Returning true keeps the WebView from loading the url itself. Subclasses can override this
     * to allow more urls.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handsLinkToOtherApp(mWebContext, url);
    }

    /**
     * Only bundled asset pages load in the app's WebViews, where its bridges are attached; any
     * other link is handed to an outside app. Returns true when the WebView must not load the url
     * itself.
     */
    public static boolean handsLinkToOtherApp(Context context, String url) {
        if (url != null && url.startsWith("file:///android_asset/")) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // no app can open this link
        }
        // True is returned even when no app could open the link, so the WebView stays on its
        // current page in that case too.
        return true;
    }



    /**
     * Runs an asynchronous GET for the page. Afterwards it calls successCallback or
     * failureCallback with the response body as the only argument. An empty or null callback name
     * means the result is dropped.
     */
    public void loadDataByGet(String url, final String successCallback, final String failureCallback, String params, String headers, String cookie) {
        // A new client per request means headers and cookies from one call never carry over to
        // another.
        AsyncHttpClient client = new AsyncHttpClient();
        if (headers != null && !headers.equals("")) {
            Map<String, String> header = IntentUtil.decodeHeaderStrings(headers);
            if (header != null && header.size() > 0) {
                for (String key : header.keySet()) {
                    client.addHeader(key, header.get(key));
                }
            }
        }
        if (cookie != null && !cookie.equals("")) {
            client.addHeader("cookie", cookie);
        }

        if (params != null && !params.equals("")) {
            // Params are appended to the url verbatim, so the caller must supply the separator.
            // For example, "/items" plus "?id=3" gives "/items?id=3".
            url += params;
        }

        client.get(mWebContext, url, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (failureCallback != null && !failureCallback.equals("")) {
                    callJavaScript(failureCallback, responseString);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (successCallback != null && !successCallback.equals("")) {
                    callJavaScript(successCallback, responseString);
                }
            }
        });
    }

    /**
     * Same flow as loadDataByGet, except the decoded params travel as form fields in the request
     * body instead of being appended to the url.
     */
    public void loadDataByPost(String url, final String successCallback, final String failureCallback, String params, String headers,
                               String cookie) {
        AsyncHttpClient client = new AsyncHttpClient();
        if (headers != null && !headers.equals("")) {
            Map<String, String> header = IntentUtil.decodeHeaderStrings(headers);
            if (header != null && header.size() > 0) {
                for (String key : header.keySet()) {
                    client.addHeader(key, header.get(key));
                }
            }
        }
        if (cookie != null && !cookie.equals("")) {
            client.addHeader("cookie", cookie);
        }

        // Without params, or when decoding yields nothing, the POST is sent with an empty
        // parameter set.
        RequestParams requestParams = new RequestParams();
        if (params != null && !params.equals("")) {
            Map<String, String> param = IntentUtil.decodeRequestParamStrings(params);
            if (param != null && param.size() > 0) {
                for (String key : param.keySet()) {
                    requestParams.add(key, param.get(key));
                }
            }
        }
        client.post(mWebContext, url, requestParams, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (failureCallback != null && !failureCallback.equals("")) {
                    callJavaScript(failureCallback, responseString);
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (successCallback != null && !successCallback.equals("")) {
                    callJavaScript(successCallback, responseString);
                }
            }
        });

    }

    /**
     * Makes sure an image is in the disk cache and then calls the page's callback with the
     * caller's tag, not the image. If callback or tag is empty, no call is made, and a failed or
     * cancelled download never calls back.
     */
    public void loadImage(String url, final String callback, final String tag) {
        com.zaltador.android.tools.Loger.d(CokeWebView.class.getSimpleName(), "requestImage() url: " + url + " tag:  " + tag);

        Md5FileNameGenerator md = new Md5FileNameGenerator();
        String temp = md.generate(url);

        // The disk cache is probed under the MD5-generated name of the url. A hit calls back at
        // once without any network work.
        File cacheFile = ImageLoader.getInstance().getDiskCache().get(temp);

        if (cacheFile != null && cacheFile.exists()) {
            if (callback != null && !callback.equals("") && tag != null && !tag.equals("")) {
                callJavaScript(callback, tag);
            }
        } else {
            final DisplayImageOptions.Builder configBuilder = new DisplayImageOptions.Builder();
            // Cached on disk only, since the bitmap itself is never handed to the page; later
            // calls for the same url take the cache-hit branch.
            configBuilder.cacheInMemory(false).cacheOnDisk(true);

            ImageLoader.getInstance().loadImage(url, configBuilder.build(), new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (callback != null && !callback.equals("") && tag != null && !tag.equals("")) {
                        callJavaScript(callback, tag);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    /**
     * Returns the stored string, or "" when the key is absent. The type argument is not consulted.
     */
    public String getPreference(String key, String type) {
        return Configuration.sharedPreferences.getString(key, "");
    }

    public void setPreference(String key, String value) {
        // commit() writes synchronously, so the value is on disk by the time this returns.
        Configuration.sharedPreferences.edit().putString(key, value).commit();
    }

    /**
     * Hands the page's callback name to the host, which supplies the initial data; with no host
     * the page gets no answer.
     */
    public void getInitData(String callback) {
        if (getWebContainer() != null)
            getWebContainer().getInitData(callback);
    }

    public String getDeviceInfo() {

        return null;
    }

    public String getNetWorkStateInfo() {
        return SystemUtil.getNetworkTypeDesc();
    }

    /**
     * Lets the page tell the host whether its own setup succeeded.
     */
    public void initFinished(WebView webview, boolean success) {
        if (getWebContainer() != null)
            getWebContainer().initFinished(webview, success);
    }

    /**
     * Both a top pull and a bottom pull use the REFRESHING state; only the current mode tells them
     * apart.
     */
    public boolean isWebViewRefreshing() {
        return (getState() == State.REFRESHING && getCurrentMode() == Mode.PULL_FROM_START);
    }

    /**
     * Runs on the UI thread because callers on other threads may end the refresh.
     */
    public void refreshComplete() {

        Loger.d("", "refreshComplete()");

        ((Activity) mWebContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRefreshComplete();
            }
        });

    }

    public boolean isWebViewLoadMore() {
        return (getState() == State.REFRESHING && getCurrentMode() == Mode.PULL_FROM_END);
    }

    /**
     * Ends a bottom pull through the same onRefreshComplete call that ends a top pull.
     */
    public void loadMoreComplete() {
        ((Activity) mWebContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRefreshComplete();
            }
        });
    }

    /**
     * This and the following title and button setters only forward to the host. Colors, sizes,
     * resources and callback names are passed through unchanged.
     */
    public void setTitle(String title, String color, int size) {
        if (getWebContainer() != null)
            getWebContainer().setTitle(title, color, size);
    }

    public void setTitleEnable(boolean enable) {
        if (getWebContainer() != null)
            getWebContainer().setTitleEnable(enable);
    }

    public void setSubTitleEnable(boolean enable) {
        if (getWebContainer() != null)
            getWebContainer().setSubTitleEnable(enable);
    }

    public void setSubTitle(String subTitle, String color, int size) {
        if (getWebContainer() != null)
            getWebContainer().setSubTitle(subTitle, color, size);
    }

    public void setLeftButtonEnable(boolean enable) {
        if (getWebContainer() != null)
            getWebContainer().setLeftButtonEnable(enable);
    }

    public void setLeftButtonResource(String resource) {
        if (getWebContainer() != null)
            getWebContainer().setLeftButtonResource(resource);
    }

    public void setLeftButtonCallback(String callback, String params) {
        if (getWebContainer() != null)
            getWebContainer().setLeftButtonCallback(callback, params);
    }

    public void setLeftButton2Enable(boolean enable) {
        if (getWebContainer() != null)
            getWebContainer().setLeftButton2Enable(enable);
    }

    public void setLeftButton2Resource(String resource) {
        if (getWebContainer() != null)
            getWebContainer().setLeftButton2Resource(resource);
    }

    public void setLeftButton2Callback(String callback, String params) {
        if (getWebContainer() != null)
            getWebContainer().setLeftButton2Callback(callback, params);
    }

    public void setRightButtonEnable(boolean enable) {
        if (getWebContainer() != null)
            getWebContainer().setRightButtonEnable(enable);
    }

    public void setRightButtonResource(String resource) {
        if (getWebContainer() != null)
            getWebContainer().setRightButtonResource(resource);
    }

    public void setRightButtonCallback(String callback, String params) {
        if (getWebContainer() != null)
            getWebContainer().setRightButtonCallback(callback, params);
    }

    public void setRightButton2Enable(boolean enable) {
        if (getWebContainer() != null)
            getWebContainer().setRightButton2Enable(enable);
    }

    public void setRightButton2Resource(String resource) {
        if (getWebContainer() != null)
            getWebContainer().setRightButton2Resource(resource);
    }

    public void setRightButton2Callback(String callback, String params) {
        if (getWebContainer() != null)
            getWebContainer().setRightButton2Callback(callback, params);
    }

    /**
     * "0" means both directions, "1" top only and "2" bottom only. "3" and any other string
     * disable pulling, and a null mode throws.
     */
    public void setRefreshMode(String mode) {
        if (mode.equals("0")) {
            this.setMode(Mode.BOTH);
        } else if (mode.equals("1")) {
            this.setMode(Mode.PULL_FROM_START);
        } else if (mode.equals("2")) {
            this.setMode(Mode.PULL_FROM_END);
        } else if (mode.equals("3")) {
            this.setMode(Mode.DISABLED);
        } else {
            this.setMode(Mode.DISABLED);
        }
    }

    /**
     * Log levels used by log: 0 info, 1 debug, 2 warn, 3 error.
     */
    public void alertI(String tag, String msg) {
        log(tag, msg, 0);
    }

    public void alertD(String tag, String msg) {
        log(tag, msg, 1);
    }

    public void alertW(String tag, String msg) {
        log(tag, msg, 2);
    }

    public void alertE(String tag, String msg) {
        log(tag, msg, 3);
    }


    public void onPullDownToRefresh() {
        onRefresh();
    }

    public void onPullUpToRefresh() {
        onLoadMore();
    }

    /**
     * Each host lifecycle event calls the page's global function of the same name with msg as its
     * single argument.
     */
    public void onContainerStart(String msg) {
        callJavaScript("onContainerStart", msg);
    }

    public void onContainerRestart(String msg) {
        callJavaScript("onContainerRestart", msg);
    }

    public void onContainerResume(String msg) {
        callJavaScript("onContainerResume", msg);
    }

    public void onContainerPause(String msg) {
        callJavaScript("onContainerPause", msg);
    }

    public void onContainerStop(String msg) {
        callJavaScript("onContainerStop", msg);
    }

    /**
     * Called with no arguments, which callJavaScript turns into onRefresh('').
     */
    public void onRefresh() {
        callJavaScript("onRefresh");
    }

    public void onLoadMore() {
        callJavaScript("onLoadMore");
    }


    /**
     * Opens a new single-page web screen. The tag and param travel as intent extras under the two
     * WB_ keys; nothing happens when no context is set.
     */
    public void startSingleActivity(String intent_tag, String param) {
        if (mWebContext != null) {
            Intent intent = new Intent(mWebContext, SingleWebActivity.class);
            intent.putExtra("WB_INTENT_URL_FLAG", intent_tag);
            intent.putExtra("WB_INTENT_PARAMS_FLAG", param);
            mWebContext.startActivity(intent);
        }
    }

    /**
     * Same as startSingleActivity but opens the pager screen, with identical extras.
     */
    public void startViewPagerActivity(String intent_tag, String param) {
        if (mWebContext != null) {
            Intent intent = new Intent(mWebContext, VPWebActivity.class);
            intent.putExtra("WB_INTENT_URL_FLAG", intent_tag);
            intent.putExtra("WB_INTENT_PARAMS_FLAG", param);
            mWebContext.startActivity(intent);
        }
    }

    /**
     * Closes the hosting screen only when the context really is an Activity.
     */
    public void finishActivity() {
        if (mWebContext != null && mWebContext instanceof Activity) {
            ((Activity) mWebContext).finish();
        }
    }

    // Builds "javascript:name('a','b');" with escaped double quotes dropped and each parameter escaped as a JavaScript string literal
    public void callJavaScript(String methodName, String... params) {
        // For example, ("cb", "a", "b") builds "javascript:cb('a','b');", while no params at all
        // still builds "javascript:cb('');" because the quotes around the loop are always written.
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append(methodName);
        builder.append("('");
        // Quotes between parameters are written only between them, so n parameters produce exactly
        // n quoted strings.
        for (int i = 0; i < params.length; i++) {
            // A failed request without a response hands in a null body: it goes to the page as ''.
            String param = params[i] == null ? "" : params[i].replaceAll("\\\\\"", "");
            builder.append(escapeJavaScriptString(param));
            if (i != params.length - 1)
                builder.append("','");
        }
        builder.append("');");

        Loger.d("CokeWebView", "js: " + builder.toString());
        // Loading a javascript: url runs the statement in the current page instead of navigating
        // away.
        mRefreshableView.loadUrl(builder.toString());
    }

    /**
     * Escapes one value so it can sit between single quotes in a JavaScript string literal inside
     * a javascript: url. For example, it's becomes it\'s.
     */
    private static String escapeJavaScriptString(String value) {
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '\'':
                    out.append("\\'");
                    break;
                case '"':
                    out.append("\\\"");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '%':
                    out.append("\\u0025");
                    break;
                // These two characters end a line in older JavaScript and would break the literal
                // if left raw.
                case '\u2028':
                    out.append("\\u2028");
                    break;
                case '\u2029':
                    out.append("\\u2029");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                    break;
            }
        }
        return out.toString();
    }


    /**
     * An empty or null tag selects Loger's one-argument form.
     */
    private void log(String tag, String msg, int level) {
        switch (level) {
            case 0:
                if (tag != null && !tag.equals("")) {
                    Loger.i(tag, msg);
                } else {
                    Loger.i(msg);
                }
                break;
            case 1:
                if (tag != null && !tag.equals("")) {
                    Loger.d(tag, msg);
                } else {
                    Loger.d(msg);
                }
                break;
            case 2:
                if (tag != null && !tag.equals("")) {
                    Loger.w(tag, msg);
                } else {
                    Loger.w(msg);
                }
                break;
            case 3:
                if (tag != null && !tag.equals("")) {
                    Loger.e(tag, msg);
                } else {
                    Loger.e(msg);
                }
                break;
            // Any unknown level is logged as info.
            default:
                if (tag != null && !tag.equals("")) {
                    Loger.i(tag, msg);
                } else {
                    Loger.i(msg);
                }
                break;
        }
    }

}
