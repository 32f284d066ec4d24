/*
 * Stand-in for Umeng analytics' MobclickAgent (not the real SDK): only the members the app calls.
 * Nothing is sent anywhere; events are written to the log.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
        Log.d("MobclickAgent", "event " + eventId);
    }

    public static void updateOnlineConfig(Context context) {
    }
}
