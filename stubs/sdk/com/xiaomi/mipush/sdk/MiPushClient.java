/*
 * Stand-in for Xiaomi push's MiPushClient (not the real SDK): only the member the app calls. There
 * is no push service on this device, so the call only logs.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {
    public static void unsetUserAccount(Context context, String userAccount, String category) {
        Log.d("MiPushClient", "unsetUserAccount " + userAccount);
    }
}
