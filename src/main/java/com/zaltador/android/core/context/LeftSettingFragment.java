/*
 * Side-panel fragment that shows one local HTML page in a CokeWebView. onCreateView inflates the
 * layout. initView then registers the web view with the base class and takes out the inner
 * WebView. initData loads the asset page whose file name comes from the application object's
 * left_slide_menu_name. The title-bar, button, gesture and load hooks required by BaseWebFragment
 * are all empty here, so calls to them change nothing.
 */
package com.zaltador.android.core.context;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zaltador.android.CokeApplication;
import com.zaltador.android.R;
import com.zaltador.android.core.BaseWebFragment;
import com.zaltador.android.tools.Loger;

public class LeftSettingFragment extends BaseWebFragment {
	
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment LeftSettingFragment.
	 */
	public static LeftSettingFragment newInstance() {
		LeftSettingFragment fragment = new LeftSettingFragment();
		return fragment;
	}

	/**
	 * Wrapper view from the layout; mWebView is the WebView inside it and stays null if setup
	 * throws.
	 */
	private CokeWebView mRefreshView;
	private WebView mWebView;
	private String htmlUrl;

	public LeftSettingFragment() {
		// Required empty public constructor
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_left_setting, container, false);
		// initView must run before initData, since initData reads the mWebView that initView sets.
		initView(view);
		initData();
		return view;
    }
	
	private void initView(View view){
		mRefreshView = (CokeWebView)view.findViewById(R.id.single_web_webview);
		
		try{
			setWorkWebView(mRefreshView);
			mWebView = mRefreshView.getRefreshableView();
		}catch(Exception ex){
			// A failure is logged and swallowed, leaving mWebView null so initData skips loading.
			Loger.e("SingleWebActivity.initView()", ex);
		}
	}
	
	private void initData(){
		htmlUrl = CokeApplication.getApplication().left_slide_menu_name;
		if(mWebView != null){
			mWebView.loadUrl("file:///android_asset/"+htmlUrl);
		}
	}

	@Override
	public void onActivityGesture(int dir) {
		
	}

	@Override
	public void setTitleEnable(boolean enable) {
		
	}

	@Override
	public void setTitle(String text, String textColor, int fontSize) {
		
	}

	@Override
	public void setSubTitleEnable(boolean enable) {
		
	}

	@Override
	public void setSubTitle(String text, String textColor, int fontSize) {
		
	}

	@Override
	public void setLeftButtonEnable(boolean enable) {
		
	}

	@Override
	public void setLeftButtonResource(String imageUrl) {
		
	}

	@Override
	public void setLeftButtonCallback(String action, String message) {
		
	}

	@Override
	public void setLeftButton2Enable(boolean enable) {
		
	}

	@Override
	public void setLeftButton2Resource(String imageUrl) {
		
	}

	@Override
	public void setLeftButton2Callback(String action, String message) {
		
	}

	@Override
	public void setRightButtonEnable(boolean enable) {
		
	}

	@Override
	public void setRightButtonResource(String imageUrl) {
		
	}

	@Override
	public void setRightButtonCallback(String action, String message) {
		
	}

	@Override
	public void setRightButton2Enable(boolean enable) {
		
	}

	@Override
	public void setRightButton2Resource(String imageUrl) {
		
	}

	@Override
	public void setRightButton2Callback(String action, String message) {
		
	}

	@Override
	public void initFinished(WebView webview, boolean isLoadSuccess) {
		
	}

}
