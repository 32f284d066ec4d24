/*
 * Stand-in for Umeng analytics' MobclickAgent (not the real SDK): only the members the app calls.
 * Nothing is sent anywhere; events are kept in memory and written to the log.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {
    /** The event ids reported so far, in order. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
        events.add(eventId);
        Log.d("MobclickAgent", "event " + eventId);
    }

    public static void updateOnlineConfig(Context context) {
    }
}
