/*
 * Saves images that the image loader already holds in its caches into a folder on external
 * storage, one at a time on a dedicated background thread. saveImage wraps each request in a task,
 * queues it, and posts a processor to the shared Handler. The processor drains the queue, copying
 * the disk-cached file when there is one and otherwise writing the memory-cached bitmap. Listeners
 * are called on that background thread. The thread and Handler are static and are created by
 * getInstance, so after quit, getInstance must run again before the next save.
 */
package com.zaltador.android.tools.system;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import com.zaltador.android.CokeApplication;
import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.text.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ImageSaver {

	private static final String TAG = ImageSaver.class.getSimpleName();

	private static ImageSaver instance = new ImageSaver();

	/**
	 * Both refer to the same looper once initSaveHandler has run; getInstance rebuilds both if
	 * either is null.
	 */
	private static HandlerThread mHandlerThread = null;
	private static Handler mHandler = null;

	/**
	 * Thread-safe queue shared by the calling threads that add tasks and the background processor
	 * that takes them.
	 */
	private Queue<ImageSaveTask> taskQueue;
	
	public interface IImageSaveListener {
		void onImageSaved(String uri, String folderName, String fileName);
		/**
		 * Called on each failure: storage not mounted, a failed copy or bitmap write, or the image
		 * found in neither cache.
		 */
		void onImageSaveField(String uri);
	}
	
	private class ImageSaveTask {
		public String imageUri;
		public IImageSaveListener listener;
		public String folderName;
		
		public ImageSaveTask(String uri, IImageSaveListener callback, String folder) {
			imageUri = uri;
			listener = callback;
			folderName = folder;
		}
	}

	private ImageSaver() {
		if (taskQueue == null)
			taskQueue = new ConcurrentLinkedQueue<ImageSaver.ImageSaveTask>();
	}

	public static ImageSaver getInstance() {
		if (mHandlerThread == null || mHandler == null)
			initSaveHandler();
		return instance;
	}

	/**
	 * Quits any old loopers, then starts a new HandlerThread named ImageSaveThread and binds a
	 * Handler to its looper; getLooper blocks until the thread has prepared it.
	 */
	private static void initSaveHandler() {
		if (mHandlerThread != null) {
			try {
				mHandlerThread.getLooper().quit();
			} catch (Exception e) {
				Loger.e(TAG, "stop mHandlerThread excption", e);
			}
			mHandlerThread = null;
		}
		if (mHandler != null) {
			try {
				mHandler.getLooper().quit();
			} catch (Exception e) {
				Loger.e(TAG, "stop mHandler excption", e);
			}
			mHandler = null;
		}
		mHandlerThread = new HandlerThread("ImageSaveThread");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
	}

	/**
	 * Stops the background looper and clears both static fields. Messages still pending are
	 * dropped, and the next getInstance starts a fresh thread.
	 */
	public void quit() {
		try {
			if (mHandler != null) {
				mHandler.getLooper().quit();
				mHandler = null;
			}
			if (mHandlerThread != null) {
				mHandlerThread.getLooper().quit();
				mHandlerThread = null;
			}
		} catch (Exception e) {
			Loger.e(TAG, "ImageSaver quit excption", e);
		}
	}
    
	/**
	 * With no listener and no folder, the image goes to the default downloadimage folder and
	 * nothing is notified.
	 */
	public void saveImage(String uri) {
		ImageSaveTask task = new ImageSaveTask(uri, null, null);
		processSave(task);
	}

    public void saveImage(String uri, IImageSaveListener callback) {
		ImageSaveTask task = new ImageSaveTask(uri, callback, null);
		processSave(task);
    }

	public void saveImage(String uri, IImageSaveListener callback, String folderName) {
		ImageSaveTask task = new ImageSaveTask(uri, callback, folderName);
		processSave(task);
	}
    
	/**
	 * ConcurrentLinkedQueue.offer always returns true, so with this queue the else branch is not reached.
	 * Each task posts its own processor, but one processor drains the whole queue, so later
	 * processors may find it empty.
	 */
	private void processSave(ImageSaveTask task) {
		if (taskQueue.offer(task)) {
			mHandler.post(new ImageSaveProcessor());
		} else {
			if (task.listener != null)
				task.listener.onImageSaveField(task.imageUri);
		}
	}
    
    private class ImageSaveProcessor implements Runnable {
		@Override
		public void run() {
			ImageSaveTask task;
			String downLoadFolder;
			// Polls until the queue is empty, so one run handles every task queued so far,
			// including tasks added while it runs.
			while ((task = taskQueue.poll()) != null) {
				// A null or empty folder name selects downloadimage. In both cases the folder sits
				// under the external storage root and is created there.
				if (task.folderName == null || task.folderName.equals(""))
					downLoadFolder = FilePathUtil.getFullPath(FilePathUtil.downloadImageFolderName, FilePathUtil.sdcardDirType, true);
				else
					downLoadFolder = FilePathUtil.getFullPath(task.folderName, FilePathUtil.sdcardDirType, true);
				// getFullPath returns an empty string when storage is not mounted, so this task
				// fails and the loop goes on to the next one.
				if (downLoadFolder.equals("")) {
					if (task.listener != null)
						task.listener.onImageSaveField(task.imageUri);
					continue;
				}
				if (!FileHandler.isDirFileExist(downLoadFolder))
					FileHandler.createDirs(downLoadFolder);
				File fromFile = ImageLoader.getInstance().getDiskCache().get(task.imageUri);
				Bitmap mCache = ImageLoader.getInstance().getMemoryCache().get(task.imageUri);
				// The disk cache is preferred; the memory bitmap is used only when no cached file
				// exists.
				if (fromFile != null && fromFile.exists()) {
					// The file is named after the MD5 of the URI, so saving the same URI twice
					// aims at the same file name.
					final String fname = StringUtil.toMd5(task.imageUri) + ".jpg";
					boolean re = FileHandler.copyFile(fromFile.getAbsolutePath(), downLoadFolder + "/" + fname);
					if (re) {
						String path = downLoadFolder + "/" + fname;
						try {
							// Adds the saved file to MediaStore with fname as its title. A
							// FileNotFoundException is only printed, and the task still reports
							// success.
							MediaStore.Images.Media.insertImage(CokeApplication.getApplication().getContentResolver(), path, fname, null);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						// Asks the media scanner to index the new file path.
						CokeApplication.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
						if (task.listener != null)
							task.listener.onImageSaved(task.imageUri, downLoadFolder, fname);
					} else {
						if (task.listener != null)
							task.listener.onImageSaveField(task.imageUri);
					}
				} else {
					if (mCache != null) {
						// Images saved from the memory cache are named by the current time in
						// milliseconds, so saving one URI again gives a separate file.
						String fileName = System.currentTimeMillis() + ".jpg";
						if (SystemUtil.saveBitmap(mCache, downLoadFolder + "/" + fileName, 100)) {
							if (task.listener != null)
								task.listener.onImageSaved(task.imageUri, downLoadFolder, fileName);
						} else {
							if (task.listener != null)
								task.listener.onImageSaveField(task.imageUri);
						}
					} else {
						if (task.listener != null)
							task.listener.onImageSaveField(task.imageUri);
					}
				}
			}
		}
	}
    
}
