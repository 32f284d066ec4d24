/*
 * Appends bytes to one file through a single FileOutputStream and counts the bytes written since
 * the last close. Callers set or pass a path, call open, call write as often as needed, and
 * finally call close. The stream is the state shared by these calls.
 */
package com.zaltador.android.tools.system;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileWriter {
	
	private String filePath = null;
	private FileOutputStream outputStream = null;
	private long writeSize = 0;

	public FileWriter() {
		filePath = null;
		writeSize = 0;
		outputStream = null;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean open() {
		return open(filePath);
	}

	/**
	 * Creates the file if it is missing and opens it in append mode. An earlier stream is closed
	 * only after the new one opens, so on failure the old stream stays and the result is true if
	 * any stream is open. filePath is updated before the stream is created.
	 */
	public boolean open(String filePath) {
		if (null != filePath) {
			try {
				File file = new File(filePath);
				if (!file.exists()) 
					file.createNewFile();
						
				this.filePath = filePath;
				FileOutputStream newStream = new FileOutputStream(filePath, true); 				//true 表示以追加方式写文件
				if (null != outputStream) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				outputStream = newStream;
			} catch (Exception e) {
				if (null != e) 
					e.printStackTrace();
			}
		}
		
		if (null == outputStream) 
			return false;
		
		return true;
	}

	public boolean isOpened() {
		if (null != outputStream) {
			return true;
		}
		return false;
	}

	/**
	 * Flushes after every call so the data reaches the file at once; writeSize grows only when
	 * both write and flush succeed.
	 */
	public void write(byte[] datas) {
		try {
			outputStream.write(datas);
			outputStream.flush();
			writeSize += datas.length;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		// Reset even when no stream is open, so getWritedSize covers only the current open
		// session.
		writeSize = 0;
		if (null != outputStream) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			outputStream = null;
		}
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public long getWritedSize() {
		return writeSize;
	}
	
}
