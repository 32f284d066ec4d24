/*
 * Keeps one iComet connection open and turns its data messages into app-wide broadcasts. Each
 * start command records the user name and, if the client is not yet connected, builds a
 * configuration and runs prepare and connect on a background task. The connection callback starts
 * streaming once connected. The channel allocator names the channel after the user. Data messages
 * from the stream are posted to a static handler and re-sent as an ACTION_MESSAGE_ARRIVED
 * broadcast with a "content" extra. The client and handler are static, so stopService and the
 * callbacks share them with the running instance.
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
import android.util.Log;

import com.zaltador.android.tools.Loger;
import com.kyleduo.icomet.Channel;
import com.kyleduo.icomet.ChannelAllocator;
import com.kyleduo.icomet.ICometCallback;
import com.kyleduo.icomet.ICometClient;
import com.kyleduo.icomet.ICometConf;
import com.kyleduo.icomet.IConnCallback;
import com.zaldalix.xiliuji.MegaApplication;

/**
 * Keeps an iComet connection open and broadcasts arriving data messages.
 */
public class LectureService extends Service {
	/**
	 * Replaced each time the service is constructed and set to null in onDestroy; the callbacks
	 * and stopService reach it through this shared field.
	 */
	private static ICometClient mClient;

	/**
	 * Created lazily in onStartCommand, so it is bound to the thread running that method, and
	 * handleMessage runs there; stopService clears it.
	 */
	private static Handler mHandler;
	private static final int WHAT_MESSAGE = 0;

	private final static String TAG = "LectureService";
	private final static String CLIENT_ID = "LectureService";

	private final static String COMET_HOST = "http://192.168.31.2";



	/**
	 * Taken from the start intent and read later, when the client asks MegaChannelAllocator for a
	 * channel.
	 */
	private String userName;

	public static String ACTION_MESSAGE_ARRIVED = "com.kyleduo.csclient.action.MESSAGE_ARRIVED";

	public LectureService() {
		mClient = new ICometClient(CLIENT_ID);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		userName = intent.getStringExtra("userName");

		// Reused across repeated start commands, so only one handler exists until stopService
		// clears it.
		if (mHandler == null) {
			mHandler = new ChatHandler();
		}

		// 0: the client is not connected yet
		if(mClient.currStatus() == 0) {
			// The configuration is built only while disconnected, so repeated starts do not open a
			// second connection.
			ICometConf conf = new ICometConf();
			conf.host = COMET_HOST;
			conf.port = "8100";
			conf.url = "stream";
			conf.iConnCallback = new MegaConnCallback();
			conf.iCometCallback = new MegaCometCallback();
			conf.channelAllocator = new MegaChannelAllocator();

			// prepare and connect run in SubTask, off the thread that called onStartCommand.
			new SubTask(conf).execute();
		}

		return 3;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// 清除手机栏上的通知
		NotificationManager mNm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNm.cancel(0);

		// Streaming is stopped before the connection, and the field is nulled so a late onSuccess
		// sees null and does not restart streaming.
		if (mClient != null) {
			mClient.stopComet();
			mClient.stopConnect();
			mClient = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Stops only the stream: the connection and the service stay up, and the handler is dropped.
	 */
	public static void stopService() {
		mClient.stopComet();
		mHandler = null;
	}

	/**
	 * Uses the user name as the channel name.
	 */
	private class MegaChannelAllocator implements ChannelAllocator {

		/**
		 * Uses whatever userName holds when the client allocates, with sequence 0 and an empty
		 * token.
		 */
		@Override
		public Channel allocate() {
			Channel channel = new Channel();
			Loger.d("userName: " + userName);
			channel.cname = userName;
			channel.seq = 0;
			channel.token = "";
			return channel;
		}
	}

	private class MegaConnCallback implements IConnCallback {

		@Override
		public void onDisconnect() {
			Loger.d("disconnect");
		}

		@Override
		public void onFail(String msg) {
			Loger.d("onFail: " + msg);
		}

		@Override
		public boolean onReconnect(int times) {
			Loger.d("onReconnect: " + times);
			// Returns true for every attempt number.
			return true;
		}

		@Override
		public void onReconnectSuccess(int times) {
			Loger.d("reconnect, times: " + times);
		}

		@Override
		public void onStop() {
			Loger.d("stop");
		}

		@Override
		public void onSuccess() {
			Loger.d("success");
			// Copied into a local so a concurrent onDestroy nulling the field cannot strike
			// between the check and the call.
			ICometClient client = mClient;
			if (client != null) {
				client.comet();
			}
		}
	}

	private class SubTask extends AsyncTask<Void, Void, Void> {
		ICometConf conf;

		public SubTask(ICometConf conf) {
			this.conf = conf;
		}

		@Override
		protected Void doInBackground(Void... params) {

			mClient.prepare(conf);
			mClient.connect();

			return null;
		}

	}

	private class MegaCometCallback implements ICometCallback {

		@Override
		public void onDataMsgArrived(String dataMsg) {
			Loger.d("onDataMsgArrived: " + dataMsg);

			// Hands the string from the client's callback thread to ChatHandler's thread.
			Message msg = mHandler.obtainMessage();
			msg.what = WHAT_MESSAGE;
			msg.obj = dataMsg;

			mHandler.sendMessage(msg);
		}

		@Override
		public void onErrorMsgArrived(com.kyleduo.icomet.message.Message errorMsg) {
			Loger.d("onErrorMsgArrived: " + errorMsg.toString());
		}

		@Override
		public void onMsgArrived(com.kyleduo.icomet.message.Message msg) {
			Loger.d("onMsgArrived: " + msg.toString());
		}

		@Override
		public void onMsgFormatError() {
			Loger.d("format error");
		}

	}

	/**
	 * Static, so it holds no reference to the service; it broadcasts through the application
	 * object instead.
	 */
	private static class ChatHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Loger.d("handle message, what = " + msg.what);
			switch(msg.what) {
			case WHAT_MESSAGE:
				String content = (String) msg.obj;

				Intent intent = new Intent(ACTION_MESSAGE_ARRIVED);
				intent.putExtra("content", content);
				MegaApplication.getApplication().sendBroadcast(intent);

				break;

			default:
				break;
			}
		}

	}
}
