/*
 * Stand-in for Umeng's feedback FeedbackAgent (not the real SDK): the feedback service can't be
 * had, so opening it only logs the request.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public void startFeedbackActivity() {
        Log.d("FeedbackAgent", "feedback asked for from " + context);
    }
}
