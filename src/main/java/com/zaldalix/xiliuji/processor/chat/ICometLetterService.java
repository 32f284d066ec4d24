/*
 * Keeps a long-lived iComet stream open for the current user and turns pushed messages into app
 * broadcasts. onStartCommand stores the user id from the intent and lazily creates the shared
 * static client and handler. If the client reports status 0, it builds a configuration and
 * connects on an AsyncTask. After the connection callback reports success, or success after a
 * reconnect, the client starts the comet stream. Each data message is posted to the static
 * handler, which reads its JSON "cmd" and sends the matching broadcast, and stopService stops the
 * stream and then the connection, also on a worker task.
 */
package com.zaldalix.xiliuji.processor.chat;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.zaltador.android.tools.Loger;
import com.kyleduo.icomet.Channel;
import com.kyleduo.icomet.ChannelAllocator;
import com.kyleduo.icomet.ICometCallback;
import com.kyleduo.icomet.ICometClient;
import com.kyleduo.icomet.ICometConf;
import com.kyleduo.icomet.IConnCallback;
import com.zaldalix.xiliuji.MegaApplication;
import com.zaldalix.xiliuji.data.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ICometLetterService extends Service {

    private static final String TAG = "ICometLetterService";

    private static final String LOG_TAG = "ICometClient-M";

    private static final String COMET_HOST = "comet.example";

    private static final int WHAT_MESSAGE = 0;

    /**
     * Static so the static LetterEndTask can reach it; it is created once in onStartCommand and
     * not reset in this class, so later starts reuse it and rely on its status to skip a new
     * connect.
     */
    private static ICometClient mClient;

    /**
     * Created on the first onStartCommand, which runs on the main thread, so the no-argument
     * Handler binds to that thread's looper and all message parsing runs there.
     */
    private static Handler mHandler;

    /**
     * Read by LetterChannelAllocator when the client builds its channel, so it has to be set
     * before LetterSubTask runs; onStartCommand assigns it first for that reason.
     */
    private String userId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        userId = intent.getStringExtra("userId");
        if (mHandler == null) {
            mHandler = new LetterHandler();
        }
        if (mClient == null) {
            mClient = new ICometClient(TAG);
        }
        // only set up a connection while the client is still in its initial state
        if (mClient.currStatus() == 0) {
            ICometConf conf = new ICometConf();
            conf.host = COMET_HOST;
            conf.url = "stream";
            conf.iConnCallback = new LetterConnCallback();
            conf.iCometCallback = new LetterCometCallback();
            conf.channelAllocator = new LetterChannelAllocator();

            // Preparing and connecting are handed to an AsyncTask worker so they do not run on the
            // main thread, where onStartCommand is called.
            new LetterSubTask(conf).execute();
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so userId is restored from the same extra.
        return Service.START_REDELIVER_INTENT;
    }

    public static void stopService() {
        // Stops the comet stream before the connection, both on a worker thread; the service
        // instance itself is not stopped here.
        new LetterEndTask().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Loger.d(LOG_TAG, "onDestroy");

        NotificationManager ntm = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ntm.cancel(553878673);
    }

    public static void startICometService(Context context, String userId) {
        Intent intent = new Intent(context, ICometLetterService.class);
        // Converted to a String because onStartCommand reads the extra back with getStringExtra.
        intent.putExtra("userId", String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid));
        context.startService(intent);
    }

    private class LetterChannelAllocator implements ChannelAllocator {

        @Override
        public Channel allocate() {
            Channel channel = new Channel();
            Loger.d(LOG_TAG, "userId: " + userId);
            // The channel name is "u" followed by the user id, so user 42 subscribes to "u42"; seq
            // starts at 0.
            channel.cname = "u" + userId;
            channel.seq = 0;
            channel.token = "";
            return channel;
        }

    }

    private class LetterCometCallback implements ICometCallback {

        @Override
        public void onDataMsgArrived(String data) {
            Loger.d(LOG_TAG, "onDataMsgArrived: " + data);
            // Hands the raw payload from the client's callback thread to the main-thread handler,
            // where it is parsed and broadcast.
            Message msg = mHandler.obtainMessage();
            msg.what = WHAT_MESSAGE;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onErrorMsgArrived(com.kyleduo.icomet.message.Message message) {
            Loger.d(LOG_TAG, "onErrorMsgArrived: " + message.toString());

        }

        @Override
        public void onMsgArrived(com.kyleduo.icomet.message.Message message) {
            Loger.d(LOG_TAG, "onMsgArrived: " + message.toString());

        }

        @Override
        public void onMsgFormatError() {
            Loger.d(LOG_TAG, "format error");
        }

    }

    private class LetterConnCallback implements IConnCallback {

        @Override
        public void onDisconnect() {
            Loger.d(LOG_TAG, "disconnect");
        }

        @Override
        public void onFail(String error) {
            Loger.d(LOG_TAG, "onFail: " + error);
        }

        @Override
        public boolean onReconnect(int times) {
            Loger.d(LOG_TAG, "onReconnect: " + times);
            return false;
        }

        @Override
        public void onReconnectSuccess(int times) {
            Loger.d(LOG_TAG, "reconnect, times: " + times);
            if (mClient != null) {
                mClient.comet();
            }
        }

        @Override
        public void onStop() {
            Loger.d("stop");
        }

        @Override
        public void onSuccess() {
            Loger.d(LOG_TAG, "success");
            // The stream is started only after the connection reports success; onReconnectSuccess
            // restarts it the same way after a reconnect.
            mClient.comet();
        }

    }

    private class LetterSubTask extends AsyncTask<Void, Void, Void> {

        ICometConf conf;

        public LetterSubTask(ICometConf conf) {
            this.conf = conf;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mClient != null) {
                mClient.prepare(conf);
                mClient.connect();
            }
            return null;
        }

    }

    private static class LetterEndTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (mClient != null) {
                mClient.stopComet();
                mClient.stopConnect();
            }
            return null;
        }

    }

    /**
     * Being static, it holds no reference to the service, so it gets a Context through
     * MegaApplication.
     */
    private static class LetterHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Loger.d(LOG_TAG, "handle message, what = " + msg.what);
            switch (msg.what) {
                case WHAT_MESSAGE:
                    String msgStr = (String) msg.obj;
                    try {
                        JSONObject tempJson = new JSONObject(msgStr);
                        // optString returns an empty string for a missing key, so a payload
                        // without "cmd" matches neither branch and is dropped.
                        String cmd = tempJson.optString("cmd");
                        String args = tempJson.optString("args");
                        // An update sends the "args" text in an ordered broadcast limited to this
                        // app's package, then a separate local broadcast that only signals unread
                        // letters.
                        if (cmd != null && cmd.equals("CMD_UPDATE")) {
                            Intent intent = new Intent("com.xiliuji.RECEIVE_LETTER_ACTION");
                            intent.putExtra("RECEIVE_LETTER_KEY", args);
                            intent.setPackage(MegaApplication.getApplication().getPackageName());
                            MegaApplication.getApplication().sendOrderedBroadcast(intent, null);
                            Intent intent1 = new Intent("com.xiliuji.ACTION_HAS_UNREAD_LETTERS");
                            LocalBroadcastManager.getInstance(MegaApplication.getApplication()).sendBroadcast(intent1);
                        } else if (cmd != null && cmd.equals("CMD_ATME")) {
                            Intent intent1 = new Intent("com.xiliuji.ACTION_HAS_UNREAD_ATME");
                            LocalBroadcastManager.getInstance(MegaApplication.getApplication()).sendBroadcast(intent1);
                        }
                    } catch (JSONException e) {
                        // A payload that is not a JSON object is logged and otherwise ignored.
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

    }

}
