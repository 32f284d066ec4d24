/*
 * Holds at most one partial CPU wake lock in a static field, acquired and released through two
 * methods synchronized on the class.
 */
package com.zaltador.android.tools.system;

import android.content.Context;
import android.os.PowerManager;

import com.zaltador.android.tools.Loger;

public class WakeLockUtil {
	private static PowerManager.WakeLock mWakeLock;
	private static String TAG = "WakeLockUtil";

	public synchronized static void acquireWakeLock(Context context, String tag) {

		try {
			Loger.d(TAG, "acquireWakeLock");
			// A lock that is already held is kept as it is, so a second acquire with a different
			// tag does nothing.
			if (mWakeLock == null || !mWakeLock.isHeld()) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
				// Not reference counted, so a single release call frees it.
				mWakeLock.setReferenceCounted(false);
				mWakeLock.acquire();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized static void releaseWakeLock() {
		try {
			Loger.d(TAG, "enter releaseWakeLock");
			// Does nothing when no lock is held. After release the field is cleared, so the next
			// acquire builds a new lock.
			if (mWakeLock != null && mWakeLock.isHeld()) {
				synchronized (mWakeLock) {
					Loger.d(TAG, "releaseWakeLock");
					mWakeLock.release();
					mWakeLock = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
