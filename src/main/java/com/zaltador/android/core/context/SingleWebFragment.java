/*
 * Shows one web page under a title bar, built from a URL and an optional params string that
 * newInstance stores in the fragment's arguments. onCreate reads them back, and onCreateView
 * inflates the layout, finds the title bar and web view, hands the web view to the base class and
 * loads the URL. It then reads the same path as an asset file and binds any title-bar or pop-menu
 * script blocks found in it. The public setters post title-bar changes through runOnUiThread, so
 * they can be called from any thread, but only once onCreateView has run and while the fragment is
 * attached to an activity.
 */
package com.zaltador.android.core.context;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zaltador.android.R;
import com.zaltador.android.core.BaseWebFragment;
import com.zaltador.android.core.protocol.CokeScriptLoader;
import com.zaltador.android.data.model.CokeScript;
import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.system.FileHandler;
import com.zaltador.android.tools.system.ImageUtil;
import com.zaltador.helper.customview.SubTitleBar;

import java.util.List;

/**
 * 单页面模版
 * 包含导航菜单（标题栏）
 *
 */
public class SingleWebFragment extends BaseWebFragment {

    private SubTitleBar mSubTitleBar;

    private CokeWebView mWebView;

    private String htmlUrl;

    /**
     * The one-argument form passes an empty string as params, so initData later becomes "" rather
     * than null.
     */
    public static SingleWebFragment newInstance(String url){
        return newInstance(url,"");
    }

    public static SingleWebFragment newInstance(String url,String params) {

        SingleWebFragment mFragment = new SingleWebFragment();
        Bundle args = new Bundle();
        // Both values go into the arguments Bundle, which Android keeps with the fragment, so
        // onCreate can read them back even when the fragment is recreated from saved state.
        args.putString("htmlUrl", url);
        args.putString("params", params);
        mFragment.setArguments(args);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This needs arguments to be present, so the fragment must be created through newInstance
        // and not through a bare constructor.
        htmlUrl = getArguments().getString("htmlUrl");
        // initData is a field of the base class, and the params string is stored there unchanged.
        initData = getArguments().getString("params");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View layView = inflater.inflate(R.layout.fragment_single_web, container, false);
        // initView must run before initData, because initData loads the page into mWebView and
        // binds scripts to mSubTitleBar.
        initView(layView);
        initData();
        return layView;
    }

    private void initView(View parentView) {
        mSubTitleBar = (SubTitleBar) parentView.findViewById(R.id.single_web_navigation_bar);
        mWebView = (CokeWebView) parentView.findViewById(R.id.single_web_webview);

        try {
            // setWorkWebView registers the view with the base class. Any exception is logged and
            // swallowed, so the layout is still returned.
            setWorkWebView(mWebView);
        } catch (Exception e) {
            Loger.e("SingleWebActivity.initView()", e);
        }
    }

    private void initData() {
        // The tag keeps the leading slash: "pages/home.html" gives "/home.html". A name without a
        // "/" is used whole, and a null htmlUrl leaves the tag unset.
        if (htmlUrl != null) {
            mHtmlTag = htmlUrl.substring(Math.max(0, htmlUrl.lastIndexOf("/")));
        }
        // The page is loaded only when the URL is non-empty and the web view was found. It goes
        // into the view returned by getRefreshableView, not into the CokeWebView itself.
        if (htmlUrl != null && mWebView != null && !htmlUrl.equals("")) {
            mWebView.getRefreshableView().loadUrl(htmlUrl);
        }
        // The same path is read a second time as an asset and scanned for script blocks. Types are
        // matched ignoring case, any other type is skipped, and the blocks are bound in the order
        // they appear.
        String jPage = FileHandler.readAssetsFile(htmlUrl);
        List<CokeScript> cokeScripts = CokeScriptLoader.findAllCokeScript(jPage);
        for (CokeScript cokeScript : cokeScripts) {
            if (cokeScript.type.equalsIgnoreCase("coke.SubTitleBar")) {
                CokeScriptLoader.bindSubTitleBar(mContext,mWebView,mSubTitleBar, cokeScript);
            }else if(cokeScript.type.equalsIgnoreCase("coke.PopMenu")){
                // The pop-menu binding also receives this fragment, along with the web view and
                // title bar.
                CokeScriptLoader.bindPopMenu(mContext, mWebView, mSubTitleBar,this , cokeScript);
            }
        }
    }

    /**
     * Gestures reported by the activity are ignored by this page.
     */
    @Override
    public void onActivityGesture(int flag) {

    }

    /**
     * Each setter below wraps its view change in a Runnable for runOnUiThread. getActivity must be
     * non-null when the setter is called, and mSubTitleBar must already be set by onCreateView.
     */
    public void setTitleEnable(final boolean enable){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSubTitleBar.setTitleEnable(enable);
            }
        });
    }

    /**
     * The title, colour and size are passed to the title bar together, inside the runnable.
     */
    public void setTitle(final String title , final String color ,final int size){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSubTitleBar.setTitleText(title, color, size);
            }
        });
    }

    public void setSubTitleEnable(final boolean enable){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSubTitleBar.setSubTitleEnable(enable);
            }
        });
    }

    public void setSubTitle(final String title , final String color ,final int size){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSubTitleBar.setSubTitleText(title , color , size);
            }
        });
    }

    /**
     * Hiding uses GONE rather than INVISIBLE, so a hidden button gives up its space in the bar.
     */
    public void setLeftButtonEnable(final boolean enable){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable){
                    mSubTitleBar.getLeft_button().setVisibility(View.VISIBLE);
                }else{
                    mSubTitleBar.getLeft_button().setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The bitmap is read from the assets path inside the runnable. If it comes back null, the
     * button keeps its current image.
     */
    public void setLeftButtonResource(final String path){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap mLeftBitmap = ImageUtil.getAssetsBitmap(getActivity() , path);
                if (mLeftBitmap != null){
                    mSubTitleBar.setLeftButtonImage(mLeftBitmap);
                }
            }
        });
    }

    /**
     * This replaces any earlier listener. Each click calls the JavaScript function named by
     * callback in the web view, passing args only when it is non-null and using the one-argument
     * call otherwise.
     */
    public void setLeftButtonCallback(final String callback ,final String args){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSubTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (args != null){
                            mWebView.callJavaScript(callback, args);
                        }else{
                            mWebView.callJavaScript(callback);
                        }
                    }
                });
            }
        });
    }

    /**
     * This works the same way as setLeftButtonEnable, but for the second left button.
     */
    public void setLeftButton2Enable(final boolean enable){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable){
                    mSubTitleBar.getLeft_button2().setVisibility(View.VISIBLE);
                }else{
                    mSubTitleBar.getLeft_button2().setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * This works the same way as setLeftButtonResource, and a null bitmap again leaves the second
     * left button's image as it was.
     */
    public void setLeftButton2Resource(final String path){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap mLeftBitmap = ImageUtil.getAssetsBitmap(getActivity() , path);
                if (mLeftBitmap != null){
                    mSubTitleBar.setLeftButton2Image(mLeftBitmap);
                }
            }
        });
    }

    /**
     * As with setLeftButtonCallback, args are passed only when non-null, and this listener
     * replaces the second left button's previous one.
     */
    public void setLeftButton2Callback(final String callback ,final String args){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSubTitleBar.setLeftButton2OnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (args != null){
                            mWebView.callJavaScript(callback, args);
                        }else{
                            mWebView.callJavaScript(callback);
                        }
                    }
                });
            }
        });
    }

    /**
     * Visible or GONE, set on the UI thread, in the same way as the left buttons.
     */
    public void setRightButtonEnable(final boolean enable){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable){
                    mSubTitleBar.getRight_button().setVisibility(View.VISIBLE);
                }else{
                    mSubTitleBar.getRight_button().setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The right button's image is swapped only when the asset bitmap loads.
     */
    public void setRightButtonResource(final String path){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap mRightBitmap = ImageUtil.getAssetsBitmap(getActivity() , path);
                if (mRightBitmap != null){
                    mSubTitleBar.setRightButtonImage(mRightBitmap);
                }
            }
        });
    }

    /**
     * A click on the right button runs the named JavaScript callback, with args only when they are
     * non-null.
     */
    public void setRightButtonCallback(final String callback ,final String args){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSubTitleBar.setRightButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (args != null){
                            mWebView.callJavaScript(callback, args);
                        }else{
                            mWebView.callJavaScript(callback);
                        }
                    }
                });
            }
        });
    }

    /**
     * This controls the visibility of the second right button.
     */
    public void setRightButton2Enable(final boolean enable){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable){
                    mSubTitleBar.getRight_button2().setVisibility(View.VISIBLE);
                }else{
                    mSubTitleBar.getRight_button2().setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The second right button takes the asset image only when it decodes to a non-null bitmap.
     */
    public void setRightButton2Resource(final String path){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap mRightBitmap = ImageUtil.getAssetsBitmap(getActivity() , path);
                if (mRightBitmap != null){
                    mSubTitleBar.setRightButton2Image(mRightBitmap);
                }
            }
        });
    }

    /**
     * This installs the second right button's click handler, which calls into the page's
     * JavaScript in the same way as the other buttons.
     */
    public void setRightButton2Callback(final String callback ,final String args){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSubTitleBar.setRightButton2OnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (args != null){
                            mWebView.callJavaScript(callback, args);
                        }else{
                            mWebView.callJavaScript(callback);
                        }
                    }
                });
            }
        });
    }
    
    public void initFinished(WebView webview, boolean isInitFinished) {
    	// This sets the base-class flag isWebviewLoadEnd to true.
    	isWebviewLoadEnd = true;
    }
}
