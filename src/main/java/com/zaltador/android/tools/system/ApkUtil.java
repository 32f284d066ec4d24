/*
 * Keeps the last saved app version and a guide-read marker as serialized objects in two cache
 * folders, both stored under the same file name. Saves write on a new background thread, while
 * reads run on the caller's thread and return -1 when nothing usable is found. startFromWhat
 * compares the stored version with SystemUtil's current version code to tell a new install, an
 * update or a normal start apart.
 */
package com.zaltador.android.tools.system;

import java.io.Serializable;

/**
 * 软件版本管理及相关
 */

public class ApkUtil {

	public final static int START_FROM_NORMAL = 0;
	public final static int START_FROM_NEW_INSTALL = 1;
	public final static int START_FROM_UPDATE = 2;
	private final static String filename = "/version.data";
	private final static String versionpath = "version";
	private final static String guidepath = "guidepath";
	/**
	 * Holds only the most recently started writer thread and is never joined.
	 */
	private static Thread writeThread = null;

	public static void saveVer(final Serializable object) {
		String cachefile = getCacheFile(versionpath);
		final String file = cachefile + filename;

		// The method returns before the write finishes, so a read made right after it may see the
		// older value.
		writeThread = new Thread(new Runnable() {
			public void run() {
				FileHandler.synchronized_RW_Object(file, object);
			}
		});
		writeThread.start();
	}

	public static void saveReadGuide(final Serializable object) {
		String cachefile = getCacheFile(guidepath);
		final String file = cachefile + filename;

		writeThread = new Thread(new Runnable() {
			public void run() {
				FileHandler.synchronized_RW_Object(file, object);
			}
		});
		writeThread.start();
	}

	public static int getVer() {
		int ver = -1;
		try {
			String cachefile = getCacheFile(versionpath);
			// Passing null reads the stored object. Any exception, such as a null or non-Integer
			// value, leaves ver at -1.
			ver = (Integer) FileHandler.synchronized_RW_Object(cachefile
					+ filename, null);
		} catch (Exception e) {
		}
		return ver;
	}

	public static int getReadGuide() {
		int ver = -1;
		try {
			String cachefile = getCacheFile(guidepath);
			ver = (Integer) FileHandler.synchronized_RW_Object(cachefile
					+ filename, null);
		} catch (Exception e) {
		}
		return ver;
	}

	public static boolean isReadGuide() {
		boolean isread = false;
		// Only a stored value above zero counts as read, so -1 or 0 gives false.
		if (getReadGuide() > 0) {
			isread = true;
		}
		return isread;
	}

	public static int startFromWhat() {
		// 比较缓存的版本号与当前版本号
		if (getVer() < 0) {
			return START_FROM_NEW_INSTALL;
		}
		// For example, a stored 3 with current code 4 gives START_FROM_UPDATE, and a stored 4
		// gives START_FROM_NORMAL.
		if (SystemUtil.getVersionCode() > getVer()) {
			return START_FROM_UPDATE;
		}
		return START_FROM_NORMAL;

	}

	private static String getCacheFile(String path) {
		FilePathUtil.getCachePath();
		return FilePathUtil.getFullPath(path,
				8577914, true);
	}

}
