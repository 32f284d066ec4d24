/*
 * Singleton that fetches GIF bytes by URL and caches them in a temp directory under the MD5 of the
 * URL. loadGifImage checks that cache file first. On a hit it reads the bytes synchronously and
 * reports code 0. On a miss it starts an async HTTP GET, reports progress, and on success saves
 * the bytes before reporting 0. A bad response reports -1 and a failed request reports -2. The
 * image view is only passed back to the listener and is never touched here.
 */
package com.zaldalix.xiliuji.ui.tools;

import com.zaltador.android.tools.system.FileHandler;
import com.zaltador.android.tools.text.StringUtil;
import com.zaltador.helper.uiwidget.gifview.GIFImageView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.zaldalix.xiliuji.processor.FileUtil;

import java.io.File;

import org.apache.http.Header;

public class GifImageLoader {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static GifImageLoader ourInstance = new GifImageLoader();

    public static GifImageLoader getInstance() {
        return ourInstance;
    }

    private GifImageLoader() {

    }

    public void loadGifImage(final String url, final GIFImageView imageView, final GifImageLoaderListener listener) {
        // Results are delivered only through the listener, so a null listener makes the call do
        // nothing.
        if (listener != null) {
            final String tempMsgPath = FileUtil.getGifTempPath();
            // Hashing the URL gives each URL one fixed file name, so a repeated request for it
            // hits the cache.
            String filePath = tempMsgPath + StringUtil.toMd5(url);
            File file = new File(filePath);
            if (file.exists()) {
                byte[] gifByte = FileHandler.readDataFromPath(file.getAbsolutePath());
                // A cache hit is reported at once, on the caller's thread, with no progress
                // callbacks.
                listener.onGifLoadFinished(0, gifByte, imageView);
            } else {
                AsyncHttpClient client = new AsyncHttpClient();
                client.get(url, new BinaryHttpResponseHandler() {
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        // Percent done; 0 while the size is unknown.
                        listener.onGifLoadProgress(totalSize > 0 ? (int) (bytesWritten * 100 / totalSize) : 0);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        // Only a 200 with a non-empty body is cached and reported as success; a
                        // 200 with an empty body, for example, reports -1 and writes nothing.
                        if (statusCode == 200 && binaryData != null && binaryData.length > 0) {
                            FileUtil.saveFile(tempMsgPath, StringUtil.toMd5(url), binaryData);
                            listener.onGifLoadFinished(0, binaryData, imageView);
                        } else {
                            listener.onGifLoadFinished(-1, null, imageView);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        // -2 marks a failed request and is kept apart from -1, which marks an
                        // unusable response.
                        listener.onGifLoadFinished(-2, null, imageView);
                    }
                });
            }
        }
    }

    public interface GifImageLoaderListener {
        void onGifLoadProgress(int progress);

        void onGifLoadFinished(int code, byte[] gifByte, GIFImageView imageView);
    }
}
