/*
 * Shows a status-bar notification for a new private letter when it receives RECEIVE_LETTER_ACTION,
 * opening the letter sessions screen on tap, and then stops the broadcast from going further.
 */
package com.zaldalix.xiliuji.processor.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.chat.LetterSessionsActivity;

public class ICometLetterReceiver extends BroadcastReceiver {
    public static final String RECEIVE_LETTER_ACTION="com.xiliuji.RECEIVE_LETTER_ACTION";
    public static final String RECEIVE_LETTER_ID_KEY="RECEIVE_LETTER_KEY";
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored and the broadcast continues to other receivers.
        if (intent.getAction().equals(RECEIVE_LETTER_ACTION)) {
            NotificationManager manager = (NotificationManager) context.getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Notification statusBarNotification = new Notification();
            statusBarNotification.tickerText="收到了新的私信";

            statusBarNotification.when = System.currentTimeMillis();
            statusBarNotification.icon = R.drawable.launcher_icon;
            // Auto-cancel removes the notification once tapped; DEFAULT_ALL adds the default
            // sound, vibration and lights.
            statusBarNotification.flags = Notification.FLAG_AUTO_CANCEL;
            statusBarNotification.defaults=Notification.DEFAULT_ALL;

            Intent startIntent=new Intent(context.getApplicationContext(), LetterSessionsActivity.class);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
            // here the ordered broadcast's current result code.
            PendingIntent contentItent = PendingIntent.getActivity(context, getResultCode(), startIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            statusBarNotification.setLatestEventInfo(context.getApplicationContext(),"私信助手", "您新的私信，点击查看", contentItent);
            //更新到状态栏
            manager.notify(553878673, statusBarNotification);
            // The notification id above is fixed, so a new letter replaces the previous
            // notification instead of adding another; abortBroadcast then keeps lower-priority
            // receivers of this ordered broadcast from getting it.
            abortBroadcast();
        }
    }
}
