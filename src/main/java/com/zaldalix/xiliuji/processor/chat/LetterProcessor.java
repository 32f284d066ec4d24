/*
 * Handles chat letters, both in the local store and against the server. Local reads and writes go
 * through LettersManager, converting between LetterTable rows and ChatMessage objects. Sync, send,
 * delete and report each post or get one HTTP request through AsyncHttpClient with the user
 * cookie. They parse the JSON reply and report through a listener with an integer code: 0 means
 * success and negatives mean failure. A single instance is shared, created on first request.
 */
package com.zaldalix.xiliuji.processor.chat;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zaldalix.xiliuji.data.manager.LettersManager;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.data.model.chat.ChatMessage;
import com.zaldalix.xiliuji.data.model.chat.LetterTable;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.zaldalix.xiliuji.processor.URLManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LetterProcessor {


	/**
	 * Gets 0 with a list on success; otherwise the list is null.
	 */
	public interface OnSyncLetterListener {
		public void onSyncLetterFinished(int code, String msg, List<ChatMessage> messages);
	}


	public interface OnSendLetterListener {
		public void onSendLetterFinished(int code, String msg, String messageId, long timestamp, ChatMessage message);
	}


	public interface OnLetterActionListener {
		public void onSendLetterFinished(int code, String msg, int actionId);
	}

	/**
	 * The context given on the first getInstance call is kept for every later request.
	 */
	private static LetterProcessor mInstance;

	/**
	 * Synchronized so two first calls cannot create two instances.
	 */
	public static synchronized LetterProcessor getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LetterProcessor(context);
		}

		return mInstance;
	}

	private LettersManager mLettersManager;
	private Context mContext;

	private LetterProcessor(Context context) {
		mLettersManager = LettersManager.getInstance(context);
		mContext = context;
	}

	/**
	 * Rows that fail conversion are dropped; returns null rather than an empty list when the store
	 * has no rows.
	 */
	public List<ChatMessage> getLettersByTargetId(String targetId, int limit) {
		List<LetterTable> letterTables =  mLettersManager.getLettersBySessionId(targetId, limit);

		List<ChatMessage> messages = null;
		if (letterTables != null && letterTables.size() > 0) {
			messages = new ArrayList<ChatMessage>();
			for (LetterTable letterTable : letterTables) {
				ChatMessage message = LettersManager.convertTableToChatMessage(letterTable);
				if (message != null) {
					messages.add(message);
				}
			}
		}

		return messages;
	}

	/**
	 * Reports -1 on HTTP failure, -2 on unparseable JSON, the server code when it is not 0, and 0
	 * with messages on success. An empty list gives 0 with null. An empty body, or a null
	 * listener, gives no callback at all.
	 */
	public void getLettersByTargetId(String userId, String timestamp, String orderAsc, long limit, OnSyncLetterListener listener) {
		AsyncHttpClient client = new AsyncHttpClient();
		final OnSyncLetterListener onSyncLetterListener = listener;

		String url = URLManager.syncUserLetterUrl(userId, timestamp, orderAsc, limit);

		client.get(mContext, url, URLManager.addUserCookie(), null, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {

				if (responseString != null && !responseString.equals("") && onSyncLetterListener != null) {
					try {
						JSONObject response = new JSONObject(responseString);
						// A missing code reads as -1 and is passed through as a failure code.
						int code = response.optInt("code", -1);
						if (code != 0) {
							onSyncLetterListener.onSyncLetterFinished(code, "code not zero!", null);
							return;
						}

						JSONArray messageArray = response.optJSONArray("list");
						if (messageArray != null && messageArray.length() > 0) {
							List<ChatMessage> messages = new ArrayList<ChatMessage>();

							for (int i = 0; i < messageArray.length(); i++) {
								JSONObject messageObject = messageArray.optJSONObject(i);
								if (messageObject != null) {
									ChatMessage message = new ChatMessage();

									message.id = messageObject.optString("id");
									message.from = messageObject.optString("from");
									message.to = messageObject.optString("to");
									// A message with no status field gets status 1.
									message.status = messageObject.optInt("status", 1);
									message.date = messageObject.optLong("date");

									JSONObject contentObject = messageObject.optJSONObject("content");
									if (contentObject != null) {
										message.contentType = contentObject.optInt("type");

										// If unescaping throws, the raw data string is stored
										// instead.
										try {
											message.content = FileUtil.unescapeHtmlString(
													contentObject.optString("data"));
										} catch (Exception ex) {
											message.content = messageObject.optJSONObject("content").optString("data");
										}

										// The content size goes into meta, 0 when absent.
										message.meta = contentObject.optInt("size", 0);
									}

									messages.add(message);
								}
							}

							onSyncLetterListener.onSyncLetterFinished(0, "success", messages);
							return;
						}
					} catch (JSONException ex) {
						ex.printStackTrace();

						if (onSyncLetterListener != null) {
							onSyncLetterListener.onSyncLetterFinished(-2, ex.toString(), null);
						}

						return;
					}

					// Reached when "list" is missing or empty: success code with a null list, so
					// callers must handle null.
					onSyncLetterListener.onSyncLetterFinished(0, "onSuccess end", null);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				if (onSyncLetterListener != null) {
					onSyncLetterListener.onSyncLetterFinished(-1, responseString, null);
				}
			}
		});
	}

	/**
	 * The listener always gets back the message passed in, so the caller can match the reply to
	 * it. Results: 0 with the server id and date; -2 for HTTP failure, a negative server code, or
	 * a missing media file; -3 for unparseable JSON; -4 for an empty body.
	 */
	public void sendChatMessage(ChatMessage message, OnSendLetterListener listener) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = URLManager.sendChatMessageUrl();

		RequestParams param = new RequestParams();

		try {
			String targetId = message.to;
			String content = "";
			String mediaUrl = "";
			int contentType = message.contentType;

			// 1: text, 2 and 3: media file
			if (contentType == 1) {
				content = message.content;
			} else if (contentType == 2
					|| contentType == 3) {
				// For types 2 and 3, content holds a local file path, not text; any other type
				// sends neither content nor media.
				mediaUrl = message.content;
			}

			param.put("userId", targetId);
			if (contentType == 1) {
				param.put("content", content);
			} else if (contentType == 2
					|| contentType == 3) {
				File mediaFile = new File(mediaUrl);
				// Throws FileNotFoundException when the path does not exist. That jumps to the
				// catch below, and no request is sent.
				param.put("media", mediaFile);
			}
			param.put("contentType", contentType);
			param.put("size", message.meta);

			final OnSendLetterListener onSendLetterListener = listener;
			final ChatMessage tempMessage = message;

			client.post(mContext, url, URLManager.addUserCookie(), param, null, new TextHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					if (onSendLetterListener != null) {
						onSendLetterListener.onSendLetterFinished(-2, responseString, null, -1, tempMessage);
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					if (responseString != null && !responseString.equals("") && onSendLetterListener != null) {
						try {
							JSONObject response = new JSONObject(responseString);
							int code = response.optInt("code", -1);
							// Only negative codes fail: code 0 or 1 both count as success.
							if (code < 0) {
								String msg = response.optString("msg");
								onSendLetterListener.onSendLetterFinished(-2, msg, null, -1, tempMessage);
							} else {
								String messageId = response.optString("id");
								// A reply without "date" yields 0.
								long date = response.optLong("date");
								onSendLetterListener.onSendLetterFinished(0, "success", messageId, date, tempMessage);
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
							onSendLetterListener.onSendLetterFinished(-3, ex.toString(), null, -1, tempMessage);
						}
					} else {
						if (onSendLetterListener != null) {
							onSendLetterListener.onSendLetterFinished(-4, responseString, null, -1, tempMessage);
						}
					}
				}
			});
		} catch (FileNotFoundException ex) {
			if (listener != null) {
				listener.onSendLetterFinished(-2, ex.toString(), null, -1, message);
			}
		}

	}


	/**
	 * Codes: -1 HTTP failure, -3 server code not 0, -4 unparseable JSON, 0 success; actionId is
	 * always 0. An empty body produces no callback.
	 */
	public void deleteChatMessage(String messageId, OnLetterActionListener listener) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = URLManager.deleteChatMessageUrl();

		RequestParams param = new RequestParams();
		param.put("messageId", messageId);

		final OnLetterActionListener onSendLetterListener = listener;

		client.post(mContext, url, URLManager.addUserCookie(), param, null, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

				if (onSendLetterListener != null) {
					onSendLetterListener.onSendLetterFinished(-1, responseString, 0);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {

				if (responseString != null && !responseString.equals("") && onSendLetterListener != null) {
					try {
						JSONObject response = new JSONObject(responseString);
						int code = response.optInt("code", -1);
						if (code != 0) {
							onSendLetterListener.onSendLetterFinished(-3, "code not zero!", 0);
							return;
						}
						onSendLetterListener.onSendLetterFinished(0, "success", 0);
					} catch (JSONException ex) {
						ex.printStackTrace();

						onSendLetterListener.onSendLetterFinished(-4, ex.toString(), 0);
					}
				}
			}
		});

	}

	/**
	 * Same protocol as delete, with report type 2. An empty body here yields -2 "empty value"
	 * instead of silence.
	 */
	public void reportChatMessage(String messageId, OnLetterActionListener listener) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = URLManager.reportChatMessageUrl();

		RequestParams param = new RequestParams();
		param.put("id", messageId);
		param.put("type", 2);

		final OnLetterActionListener onSendLetterListener = listener;

		client.post(mContext, url, URLManager.addUserCookie(), param, null, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

				if (onSendLetterListener != null) {
					onSendLetterListener.onSendLetterFinished(-1, responseString, 0);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {

				if (responseString != null && !responseString.equals("") && onSendLetterListener != null) {
					try {
						JSONObject response = new JSONObject(responseString);
						int code = response.optInt("code", -1);
						if (code != 0) {
							onSendLetterListener.onSendLetterFinished(-3, "code not zero!", 0);
							return;
						} else {
							onSendLetterListener.onSendLetterFinished(0, "success", 0);
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						onSendLetterListener.onSendLetterFinished(-4, ex.toString(), 0);
						return;
					}
				} else {
					if (onSendLetterListener != null) {
						onSendLetterListener.onSendLetterFinished(-2, "empty value", 0);
					}
				}
			}
		});
	}

	/**
	 * Null or empty targetId, or a null message, is ignored. targetId becomes the session id, so
	 * getLettersByTargetId with the same id reads the letter back. The row is owned by the current
	 * user's uid.
	 */
	public void saveChatMessage(String targetId, ChatMessage message) {
		if (targetId == null || message == null) {
			return;
		}

		if (targetId.equals("")) {
			return;
		}

		LetterTable letterTable = new LetterTable();
		letterTable.userId = String.valueOf(UserInfo.getCurrentUserInfo().xlj_uid);

		letterTable.id = message.id;
		letterTable.sessionId = targetId;
		letterTable.messageType = message.messageType;
		letterTable.status = message.status;
		letterTable.from = message.from;
		letterTable.to = message.to;
		letterTable.contentType = message.contentType;
		letterTable.content = message.content;
		letterTable.meta = message.meta;

		mLettersManager.saveLetter(letterTable);
	}

}
