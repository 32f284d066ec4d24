/*
 * Keeps one push subscription open for a lecture and rebroadcasts each data message it delivers to
 * the rest of the app. onStartCommand records the lecture id, creates the shared client and
 * main-thread handler on first use, and, when the client is still new, starts a background task
 * that prepares and connects it. After a successful connect or reconnect the callbacks start the
 * comet loop. Data messages are posted to the handler, which sends them out as
 * ACTION_LECTURE_MESSAGE_ARRIVED broadcasts with a content extra. stopService stops the client in
 * the background and clears it, so a later start builds a fresh one.
 */
package com.zaldalix.xiliuji.processor.chat;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zaltador.android.tools.Loger;
import com.kyleduo.icomet.Channel;
import com.kyleduo.icomet.ChannelAllocator;
import com.kyleduo.icomet.ICometCallback;
import com.kyleduo.icomet.ICometClient;
import com.kyleduo.icomet.ICometConf;
import com.kyleduo.icomet.IConnCallback;
import com.zaldalix.xiliuji.MegaApplication;

public class ICometLectureService extends Service {
    public static String ACTION_LECTURE_MESSAGE_ARRIVED = "com.zaldalix.xiliuji.action.LECTURE_MESSAGE_ARRIVED";
    private static final String TAG = "ICometLectureService";
    private static final String COMET_HOST = "push.example";
    /**
     * Static, so the client and handler outlive service instances and are reachable from the
     * static stopService.
     */
    private static ICometClient mClient;
    private static Handler mHandler;
    private static final int WHAT_MESSAGE = 0;

    /**
     * Read by the channel allocator when the client asks for a channel, so it must be set before
     * the subscription task connects.
     */
    private String mLectureId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // START_REDELIVER_INTENT below makes the system resend this intent after a restart, so the
        // lecture id is restored.
        mLectureId = intent.getStringExtra("lectureId");
        if (mHandler == null) {
            // Created inside onStartCommand, which runs on the main thread, so the handler
            // delivers on the main looper.
            mHandler = new LectureHandler();
        }

        if (mClient == null) {
            // 初始化客户端
            mClient = new ICometClient(TAG);
        }

        // 状态 0：客户端处于新建的状态
        if (mClient.currStatus() == 0) {
            // 那么就执行订阅操作
            ICometConf conf = new ICometConf();
            // Only a new client is configured and connected; a start while the client is already
            // running updates the stored lecture id but does not begin another subscription here.
            conf.host = COMET_HOST;
            conf.url = "stream";
            conf.iConnCallback = new LectureConnCallback();
            conf.iCometCallback = new LectureCometCallback();
            conf.channelAllocator = new LectureChannelAllocator();
            // 使用conf文件来初始化操作，开始订阅

            // 订阅在网络线程里执行，不要放在主线程里
            new LectureSubTask(conf).execute();
        }

        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Loger.d("ICometClient", "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    /**
     * 服务停止时应该停止订阅：）
     */
    public static void stopService() {
        // The task takes the current client before the field is cleared, so stopping runs off the
        // main thread while a later onStartCommand can already create a new client.
        new LectureEndTask(mClient).execute();
        mClient = null;
    }

    // 自定义 Channel 分配器
    private class LectureChannelAllocator implements ChannelAllocator {
        @Override
        public Channel allocate() {
            Channel channel = new Channel();
            // mLectureId is read at allocation time, not when the allocator is created, so it
            // reflects the latest start.
            Loger.d("ICometClient", "mLectureId: " + mLectureId);
            // cname 使用生成好的cname，例如 l19000
            channel.cname = "l" + mLectureId;
            channel.seq = 0;
            channel.token = "";
            return channel;
        }
    }

    // 自定义回调处理类
    private class LectureCometCallback implements ICometCallback {

        @Override
        public void onDataMsgArrived(String s) {
            Loger.d("ICometClient", "onDataMsgArrived: " + s);
            // 来到了数据消息

            // 将返回的消息推送到主线程里
            Message msg = mHandler.obtainMessage();
            msg.what = WHAT_MESSAGE;
            msg.obj = s;
            mHandler.sendMessage(msg);

        }

        @Override
        public void onErrorMsgArrived(com.kyleduo.icomet.message.Message message) {
            // 来到了错误消息
            Loger.d("ICometClient", "onErrorMsgArrived: " + message.toString());
        }

        @Override
        public void onMsgArrived(com.kyleduo.icomet.message.Message message) {
            Loger.d("ICometClient", "onMsgArrived: " + message.toString());
        }

        @Override
        public void onMsgFormatError() {
            // 数据消息的格式错误
            Loger.d("ICometClient", "format error");
        }
    }

    // 自定义连接状态相关回调类
    private class LectureConnCallback implements IConnCallback {

        @Override
        public void onDisconnect() {
            Loger.d("ICometClient", "disconnect");
        }

        @Override
        public void onFail(String s) {
            Loger.d("ICometClient", "onFail: " + s);
        }

        @Override
        public boolean onReconnect(int i) {
            // 在连接断开 或者 连接不上服务器的时候被调用
            Loger.d("ICometClient", "onReconnect: " + i);
            return false;
        }

        @Override
        public void onReconnectSuccess(int i) {
            // The null check means a callback arriving after stopService has cleared mClient does
            // nothing.
            Loger.d("ICometClient", "reconnect, times: " + i + " is mClient null: " + (mClient == null));
            // 重连成功
            if (mClient != null) {
                // 重连成功后需要马上执行 comet
                mClient.comet();
            }
        }

        @Override
        public void onStop() {
            // 停止连接
            Loger.d("ICometClient", "stop");
        }

        @Override
        public void onSuccess() {
            Loger.d("ICometClient", "success");
            // 发送订阅请求成功，这时候执行 comet
            if (mClient != null) {
                mClient.comet();
            }
        }

    }

    private static class LectureEndTask extends AsyncTask<Void, Void, Void> {

        private ICometClient client;

        public LectureEndTask(ICometClient client) {
            this.client = client;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (client != null) {
                // comet is stopped before the connection; a null client, as when stopService runs
                // before any start, is skipped.
                client.stopComet();
                client.stopConnect();

            }
            return null;
        }
    }

    private class LectureSubTask extends AsyncTask<Void, Void, Void> {

        ICometConf conf;

        public LectureSubTask(ICometConf conf) {
            this.conf = conf;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mClient != null) {
                // prepare must run before connect; both run here off the main thread, and nothing
                // runs if stopService cleared the client before the task started.
                mClient.prepare(conf);
                mClient.connect();
            }
            return null;
        }
    }

    private static class LectureHandler extends Handler {
        @Override
        public void handleMessage(Message msg)  {
            Loger.d("ICometClient", "handle message, what = " + msg.what);
            switch (msg.what) {
                // Any other what value is ignored.
                case WHAT_MESSAGE:
                    String content = (String) msg.obj;
                    Intent intent = new Intent(ACTION_LECTURE_MESSAGE_ARRIVED);
                    Loger.d("ICometClient", "handle message, content = " + content);
                    intent.putExtra("content", content);
                    // Sent through the application context, so it does not depend on this service
                    // instance.
                    MegaApplication.getApplication().sendBroadcast(intent);
                    break;
            }
        }
    }
}
