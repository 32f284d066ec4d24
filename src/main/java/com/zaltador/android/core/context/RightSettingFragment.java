/*
 * Side-panel fragment showing one local HTML page, built the same way as the left panel but
 * reading the file name from the application object's right_slide_menu_name. onCreateView inflates
 * fragment_right_setting. initView registers the CokeWebView with the base class and takes its
 * inner WebView. initData then loads the page from the assets folder. Every hook BaseWebFragment
 * requires for titles, buttons, gestures and load completion is left empty.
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

/**
 * A simple {@link BaseWebFragment} subclass.
 * Use the {@link RightSettingFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class RightSettingFragment extends BaseWebFragment {

	/**
	 * Use this factory method to create a new instance of
	 * this fragment. The parameters are not used.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment RightSettingFragment.
	 */
	public static RightSettingFragment newInstance(String param1, String param2) {
		// No arguments bundle is set, so the returned fragment is the same for any inputs.
		RightSettingFragment fragment = new RightSettingFragment();
		return fragment;
	}

	/**
	 * Outer view from the layout; mWebView holds the WebView returned by its getRefreshableView.
	 */
	private CokeWebView mRefreshView;
	private WebView mWebView;
	private String htmlUrl;

	public RightSettingFragment() {
		// Required empty public constructor
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_right_setting, container, false);
		// Order matters: initData depends on mWebView, which initView assigns.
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
			// Errors during setup are logged, not rethrown. The fragment still returns its view,
			// only without a loaded page.
			Loger.e("SingleWebActivity.initView()", ex);
		}
	}
	
	private void initData(){
		htmlUrl = CokeApplication.getApplication().right_slide_menu_name;
		if(mWebView != null){
			mWebView.loadUrl("file:///android_asset/"+htmlUrl);
		}
	}

	/**
	 * Gesture events are ignored by this panel.
	 */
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
