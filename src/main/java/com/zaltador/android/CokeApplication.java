/*
 * Holds the process-wide Application instance in a static field that onCreate fills, so other
 * classes reach it through getApplication(); before onCreate, and after exitApp, that call returns
 * null. onCreate also fetches the activity service that isForeground needs and configures the
 * shared image loader once for the process. hideSoftInputFromWindow fetches the input method
 * service lazily on its first call. onAppExit stops the image saver, releases the loader and then
 * ends the process.
 */
package com.zaltador.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.system.ImageSaver;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.List;

public class CokeApplication extends Application {

	/**
	 * [是否开启崩溃提交]
	 */
	public static final boolean isReportCrash = true;

	/**
	 * Configuration's static preferences field dereferences this when that class loads, so
	 * Configuration must not be touched before onCreate has run.
	 */
	private static CokeApplication applicationContext = null;

	/**
	 * This and right_slide_menu_name are set by MainActivity from the slide-menu script, before
	 * the matching menu layout is inflated.
	 */
	public String left_slide_menu_name;

	public String right_slide_menu_name;

	public Activity firstFrontActivity = null;

	private ActivityManager activityManager = null;

	private InputMethodManager inputMethodManager = null;

	public static CokeApplication getApplication() {
		return applicationContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = this;
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		initImageLoader(getApplicationContext());
	}
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    }
    
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // NORM_PRIORITY is 5, so loader threads run at priority 3, below normal UI work.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // The product is 104,857,600 bytes.
        config.diskCacheSize(100 * 1024 * 1024); // 100 Mb
        // LIFO makes the most recently queued image load run first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Requires onCreate to have set activityManager; a null process list or no process named like
     * the package yields false.
     */
    public boolean isForeground() {
		List<ActivityManager.RunningAppProcessInfo> runningProcess = activityManager
				.getRunningAppProcesses();
		if (runningProcess != null) {
			String packageName = getPackageName();
			for (ActivityManager.RunningAppProcessInfo appProcess : runningProcess) {
				// The first process whose name matches decides the result; only the foreground
				// importance level counts as true.
				if (appProcess.processName.equals(packageName)) {
					if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}

	public void hideSoftInputFromWindow(IBinder token) {
		// Fetched on the first call and reused afterwards.
		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		}
		// Hiding is attempted only while the input method is active.
		if (inputMethodManager.isActive()) {
			inputMethodManager.hideSoftInputFromWindow(token, 0);
		}
	}

	public void onAppExit() {
		Loger.d("onAppExit()");
		if(ImageSaver.getInstance() != null) {
			// The saver is stopped and the loader destroyed before exiting, because System.exit
			// ends the process and nothing after it runs.
			ImageSaver.getInstance().quit();
		}
		ImageLoader.getInstance().destroy();
		System.exit(0);
	}

	public void exitApp() {
		// getApplication() returns null from here until the process ends.
		applicationContext = null;
		System.exit(0);
	}

}
