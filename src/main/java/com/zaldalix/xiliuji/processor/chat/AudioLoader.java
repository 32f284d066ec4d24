/*
 * Fetches an audio file from a URL once and reuses a local copy afterwards, through a single
 * shared instance. loadAudio names the cache file by the MD5 of the URL inside the temp audio
 * directory. If that file exists it answers at once; otherwise it downloads the file
 * asynchronously, saves it and reports through the listener. The listener receives status 0 with
 * the local path, or -1 or -2 with an empty path.
 */
package com.zaldalix.xiliuji.processor.chat;

import android.view.View;

import com.zaltador.android.tools.text.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.zaldalix.xiliuji.processor.FileUtil;

import java.io.File;

import org.apache.http.Header;

public class AudioLoader {

    public static interface AudioLoaderListener{
        public void onAudioLoaderFinished(int status, String path, View view);
    }

    private static AudioLoader ourInstance = new AudioLoader();

    public static AudioLoader getInstance() {
        return ourInstance;
    }

    private AudioLoader() {
    }

    /**
     * Nothing is checked, fetched or reported when listener is null. On a cache hit the listener
     * is called before loadAudio returns.
     */
    public void loadAudio(final String url, final View view, final AudioLoaderListener listener) {
        if (listener != null) {
            final String tempMsgPath = FileUtil.getAudioTempPath();
            final String tempName = tempMsgPath + StringUtil.toMd5(url);
            File file = new File(tempName);
            if (file.exists()) {
                listener.onAudioLoaderFinished(0, tempName, view);
            } else {
                AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
                asyncHttpClient.get(url, new BinaryHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                            // A 200 with a null or empty body counts as failure (-1), so no empty
                            // file is written under the cache name.
                            if (statusCode == 200 && binaryData != null && binaryData.length > 0) {
                                // Saved under the same MD5 name that the cache check builds, so
                                // the next call for this URL is a cache hit.
                                FileUtil.saveFile(tempMsgPath, StringUtil.toMd5(url), binaryData);
                                listener.onAudioLoaderFinished(0, tempName, view);
                            } else {
                                listener.onAudioLoaderFinished(-1, "", view);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                            listener.onAudioLoaderFinished(-2, "", view);
                        }
                    }
                );
            }
        }
    }
}
