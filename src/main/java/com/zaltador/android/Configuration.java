/*
 * Provides static build flags, a shared preferences file named by TAG and opened in private mode
 * when the class loads, and a lazily created singleton that measures the default display once.
 * Because the preferences field is built from CokeApplication.getApplication(), loading this class
 * before the application's onCreate fails.
 */
package com.zaltador.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * [该类是公共配置]
 */
@SuppressLint("DefaultLocale")
public class Configuration {

	private static final String TAG = "CokeAndroid";

	public final static String PROJECT_ENCODING = "utf-8";

	public final static boolean RELEASE_SERVER_ENV = true;

	public static final boolean isDebug = true;

	/**
	 * 要保存log的时候需要调整这里
	 */
	public static final boolean isDebugDump = false;

	/**
	 * Dump global uncaught exception.
	 */
	public static boolean isDumpCrashLog = RELEASE_SERVER_ENV ? true : isDebugDump;

	private static DisplayMetrics screenSize = null;

	/**
	 * Direct access to user config. 公共SP，用于获取设置数据
	 */
	public final static SharedPreferences sharedPreferences = CokeApplication
			.getApplication().getSharedPreferences(TAG,
					Context.MODE_PRIVATE);

	private static Configuration config = null;

	private Configuration() {
		screenSize = new DisplayMetrics();
		initScreenSize();
	}

	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized Configuration getInstance() {
		if (config == null) {
			config = new Configuration();
		}
		return config;
	}

	/**
	 * @return the screenSize
	 */
	public DisplayMetrics getScreenSize() {
		return screenSize;
	}

	/**
	 * Metrics are read only in the constructor, so a later rotation or display change is not
	 * reflected in getScreenSize.
	 */
	private void initScreenSize() {
		WindowManager wm = (WindowManager) CokeApplication.getApplication()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(screenSize);
	}

}
