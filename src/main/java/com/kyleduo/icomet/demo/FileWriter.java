/*
 * Appends raw bytes to a file on disk. open creates the file if needed and keeps an append-mode
 * stream, write sends and flushes each buffer while adding its length to a running count, and
 * close releases the stream and sets that count back to zero. open must succeed before write is
 * called, since write uses the stream directly.
 */
package com.kyleduo.icomet.demo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileWriter {

    private String mPath = null;
    private FileOutputStream mStream = null;
    private long mWritedSize = 0;

    public FileWriter() {
        mPath = null;
        mWritedSize = 0;
        mStream = null;
    }

    public void setFilePath(String path) {
        mPath = path;
    }

    public boolean open() {
        return open(mPath);
    }

    public boolean open(String path) {
        // A null path opens nothing and only reports whether a stream from an earlier call is
        // still held.
        if (path == null)
            return mStream != null;

        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }

            mPath = path;
            // The true flag opens in append mode, so reopening the same path adds bytes after the
            // existing content.
            mStream = new FileOutputStream(path, true);
        } catch (Exception e) {
            if (e != null) {
                e.printStackTrace();
            }
        }

        if (mStream == null)
            return false;

        return true;
    }

    public boolean isOpened() {
        return mStream != null;
    }

    public void write(byte[] data) {
        try {
            mStream.write(data);
            mStream.flush();
            mWritedSize += data.length;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        mWritedSize = 0;
        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mStream = null;
        }
    }

    public String getFilePath() {
        return mPath;
    }

    public long getWritedSize() {
        return mWritedSize;
    }
}
