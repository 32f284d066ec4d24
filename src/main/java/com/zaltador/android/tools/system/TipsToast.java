package com.zaltador.android.tools.system;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zaltador.android.CokeApplication;

/**
 * [提示Toast] Short tips shown over any screen, from any thread.
 */
public class TipsToast {

	private static TipsToast sInstance;

	public static synchronized TipsToast getInstance() {
		if (sInstance == null) {
			sInstance = new TipsToast();
		}
		return sInstance;
	}

	public void showTipsError(final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CokeApplication.getApplication(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
