/*
 * Full-screen web page with a native title bar whose contents the page's scripts control. initData
 * loads the URL passed in the intent, then reads the same file from assets, parses its CokeScript
 * blocks and binds SubTitleBar and PopMenu scripts to the title bar. The overridden
 * BaseWebActivity hooks are how script calls reach the bar. The visibility, text and image setters
 * move to the UI thread with runOnUiThread, while the callback setters attach click listeners that
 * call a named JavaScript function in the web view. initFinished records that the page finished
 * loading.
 */
package com.zaltador.android.core.context;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.zaltador.android.R;
import com.zaltador.android.core.BaseWebActivity;
import com.zaltador.android.core.protocol.CokeScriptLoader;
import com.zaltador.android.data.model.CokeScript;
import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.system.FileHandler;
import com.zaltador.android.tools.system.ImageUtil;
import com.zaltador.helper.customview.SubTitleBar;

import java.util.List;

public class SingleWebActivity extends BaseWebActivity{

	private SubTitleBar mSubTitleBar;
	/**
	 * Wraps the page's WebView; getRefreshableView gives the inner WebView, and callJavaScript
	 * runs a function in the page.
	 */
	private CokeWebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_web);
		
		initView();
		initData();
	}
	
	
	private void initView(){
		mSubTitleBar = (SubTitleBar)findViewById(R.id.single_web_navigation_bar);
		mWebView = (CokeWebView)findViewById(R.id.single_web_webview);
		
		try{
			// If registration throws, the error is only logged and the activity carries on with
			// the unregistered view.
			setWorkWebView(mWebView);
		}catch(Exception ex){
			Loger.e("SingleWebActivity.initView()", ex);
		}
	}
	
	private void initData(){
		String intent_url = getIntent().getStringExtra("WB_INTENT_URL_FLAG");
		// The initData on the left is the inherited field, not this method; it holds the raw
		// params extra for the page.
		initData = getIntent().getStringExtra("WB_INTENT_PARAMS_FLAG");
		if(intent_url != null){
			if(mWebView != null && !intent_url.equals("")){
				mHtmlTag = intent_url.substring(intent_url.lastIndexOf("/"));
				mWebView.getRefreshableView().loadUrl(intent_url);
			}
		}
		
		// The same intent string is passed to readAssetsFile, and this step runs even when the
		// load above was skipped.
		String response = FileHandler.readAssetsFile(intent_url);
		List<CokeScript> cokeScriptList = CokeScriptLoader.findAllCokeScript(response);
		// Script types are matched ignoring case; any other type is skipped.
		for(CokeScript cokeScript:cokeScriptList){
			if(cokeScript.type.equalsIgnoreCase("coke.SubTitleBar")){
				CokeScriptLoader.bindSubTitleBar(SingleWebActivity.this, mWebView, mSubTitleBar, cokeScript);
			}else if(cokeScript.type.equalsIgnoreCase("coke.PopMenu")){
				CokeScriptLoader.bindPopMenu(SingleWebActivity.this, mWebView, mSubTitleBar, SingleWebActivity.this, cokeScript);
			}
		}
	}

	@Override
	public void onActivityGesture(int dir) {
	}

	@Override
	public void setTitleEnable(final boolean enable) {
		// The change is posted with runOnUiThread so it touches the bar on the main thread
		// whatever thread calls this setter.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mSubTitleBar.setTitleEnable(enable);
			}
		});
	}
	
	@Override
	public void setTitle(final String text, final String textColor, final int fontSize) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mSubTitleBar.setTitleText(text,textColor,fontSize);
			}
		});
	}

	@Override
	public void setSubTitleEnable(final boolean enable) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mSubTitleBar.setSubTitleEnable(enable);
			}
		});
	}

	@Override
	public void setSubTitle(final String text, final String textColor, final int fontSize) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mSubTitleBar.setSubTitleText(text,textColor,fontSize);
			}
		});
	}

	@Override
	public void setLeftButtonEnable(final boolean enable) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(enable){
					mSubTitleBar.getLeft_button().setVisibility(View.VISIBLE);
				}else{
					// GONE hides the button and also removes its space from the layout, unlike
					// INVISIBLE.
					mSubTitleBar.getLeft_button().setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void setLeftButtonResource(final String imageUrl) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Bitmap imageBitmap = ImageUtil.getAssetsBitmap(SingleWebActivity.this, imageUrl);
				// When getAssetsBitmap returns null, the button keeps its current image.
				if(imageBitmap != null){
					mSubTitleBar.setLeftButtonImage(imageBitmap);
				}
			}
		});
	}

	@Override
	public void setLeftButtonCallback(final String action, final String message) {
		// The listener is set directly on the calling thread; only the click itself runs later on
		// the UI thread. A null message calls the function with no argument; otherwise message is
		// passed as its one argument.
		mSubTitleBar.setLeftButtonOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				if(message != null){
					mWebView.callJavaScript(action, message);
				}else{
					mWebView.callJavaScript(action);
				}
				
			}
		});
	}
	
	@Override
	public void setLeftButton2Enable(final boolean enable) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(enable){
					mSubTitleBar.getLeft_button2().setVisibility(View.VISIBLE);
				}else{
					mSubTitleBar.getLeft_button2().setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void setLeftButton2Resource(final String imageUrl) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Bitmap imageBitmap = ImageUtil.getAssetsBitmap(SingleWebActivity.this, imageUrl);
				if(imageBitmap != null){
					mSubTitleBar.setLeftButton2Image(imageBitmap);
				}
			}
		});
	}

	@Override
	public void setLeftButton2Callback(final String action, final String message) {
		// Same rules as the left button: action names the JavaScript function, and a null message
		// drops the argument.
		mSubTitleBar.setLeftButton2OnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				if(message != null){
					mWebView.callJavaScript(action, message);
				}else{
					mWebView.callJavaScript(action);
				}
				
			}
		});
	}

	@Override
	public void setRightButtonEnable(final boolean enable) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(enable){
					mSubTitleBar.getRight_button().setVisibility(View.VISIBLE);
				}else{
					mSubTitleBar.getRight_button().setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void setRightButtonResource(final String imageUrl) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Bitmap imageBitmap = ImageUtil.getAssetsBitmap(SingleWebActivity.this, imageUrl);
				if(imageBitmap != null){
					mSubTitleBar.setRightButtonImage(imageBitmap);
				}
			}
		});
	}

	@Override
	public void setRightButtonCallback(final String action, final String message) {
		mSubTitleBar.setRightButtonOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				if(message != null){
					mWebView.callJavaScript(action, message);
				}else{
					mWebView.callJavaScript(action);
				}
				
			}
		});
	}
	
	@Override
	public void setRightButton2Enable(final boolean enable) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(enable){
					mSubTitleBar.getRight_button2().setVisibility(View.VISIBLE);
				}else{
					mSubTitleBar.getRight_button2().setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void setRightButton2Resource(final String imageUrl) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Bitmap imageBitmap = ImageUtil.getAssetsBitmap(SingleWebActivity.this, imageUrl);
				if(imageBitmap != null){
					mSubTitleBar.setRightButton2Image(imageBitmap);
				}
			}
		});
	}

	@Override
	public void setRightButton2Callback(final String action, final String message) {
		mSubTitleBar.setRightButton2OnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				if(message != null){
					mWebView.callJavaScript(action, message);
				}else{
					mWebView.callJavaScript(action);
				}
				
			}
		});
	}

	@Override
	public void initFinished(WebView webview, boolean isLoadSuccess) {
		// Only the flag is set. isLoadSuccess is not checked, so a failed load also marks loading
		// as ended.
		isWebviewLoadEnd = true;
	}

}
