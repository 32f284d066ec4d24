/*
 * Stand-in for Umeng's feedback FeedbackAgent (not the real SDK): the feedback service can't be
 * had, so opening it only counts and logs the request.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
    /** How many times the feedback screen was asked for. */
    public static int started;

    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public void startFeedbackActivity() {
        started++;
        Log.d("FeedbackAgent", "feedback asked for from " + context);
    }
}
