/*
 * Shows a splash screen with a prompt text, then moves on to MainActivity from a background looper
 * thread. onCreate binds the views, sets the prompt, starts a HandlerThread and posts one
 * InitThread runnable to it. That runnable starts MainActivity and finishes this activity.
 * onDestroy drops the runnable if it has not run yet and stops the looper.
 */
package com.zaltador.android.core.context;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltador.android.R;
import com.zaltador.android.core.BaseActivity;
import com.zaltador.android.core.MainActivity;
import com.zaltador.helper.customview.SubTitleBar;

public class InitializationActivity extends BaseActivity{

	private SubTitleBar mSubTitleBar;
	private ProgressBar mProgressBar;
	private TextView mInitText;
	/**
	 * Kept as a field so onDestroy can remove this exact runnable from the handler queue.
	 */
	private InitThread mInitThread;
	private HandlerThread mHandlerThread;
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initialization);
		
		initView();
		initData();
		
		mHandlerThread  = new HandlerThread("init thread");
		// Started first so getLooper on the next line returns its looper rather than null.
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		mInitThread = new InitThread();
		mHandler.post(mInitThread);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mHandlerThread != null && mHandler != null){
			// Removing the callback first keeps a still-queued runnable from opening MainActivity
			// after this activity is gone; quit then ends the thread's loop.
			mHandler.removeCallbacks(mInitThread);
			mHandler.getLooper().quit();
		}
		mHandlerThread = null;
		mHandler = null;
	}

	private void initView(){
		mSubTitleBar = (SubTitleBar)findViewById(R.id.init_activity_navigation_bar);
		mProgressBar = (ProgressBar)findViewById(R.id.init_progress);
		mInitText = (TextView)findViewById(R.id.init_text);
	}
	
	private void initData(){
		mInitText.setText(getString(R.string.init_promote));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_initalization, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class InitThread implements Runnable{
		@Override
		public void run() {
			Intent nextInent = new Intent(InitializationActivity.this,MainActivity.class);
			nextInent.putExtra("", "");
			startActivity(nextInent);
			InitializationActivity.this.finish();
		}
	}
	

}
