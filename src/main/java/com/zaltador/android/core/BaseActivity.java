package com.zaltador.android.core;

import android.app.Activity;
import android.widget.Toast;

/**
 * [所有普通Activity的基类] Sets no content view itself, so subclasses may still request window
 * features after super.onCreate.
 */
public class BaseActivity extends Activity {

	/**
	 * Shows a toast; safe to call from any thread.
	 */
	public void showToast(final String msg, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, msg, duration).show();
			}
		});
	}

}
