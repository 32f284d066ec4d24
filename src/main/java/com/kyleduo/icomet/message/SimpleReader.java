package com.kyleduo.icomet.message;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SimpleReader {
	private static final int BUFFER_SIZE = 4096;
	private InputStream in;
	byte[] buf = new byte[BUFFER_SIZE];
    byte[] overBuf = null;
	public SimpleReader(InputStream in) {
		this.in = in;
	}
	
	public String readLine() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        boolean isFound = false;
        boolean hasExtra = false;
        int offset = 0;
        if (overBuf != null) {
        	System.arraycopy(overBuf, 0, buf, 0, overBuf.length);
            offset = overBuf.length;
        }
		try {
			do{
				// bytes kept from the last call are scanned before reading more
				int cnt = offset > 0 ? 0 : in.read(buf, 0, BUFFER_SIZE);
				if (cnt < 0) {
					throw new EOFException("end of stream");
				}
				cnt += offset;
				if (cnt > 0) {
					for (int i = 0; i < cnt ; i++) {
						if (buf[i] == 10) {
                            isFound = true;
                            if (i + 1 < cnt) {
                                // keep the bytes after the newline for the next call
                                overBuf = Arrays.copyOfRange(buf, i + 1, cnt);
                                hasExtra = true;
                            }
							break;
						} else {
							os.write(buf[i]);
						}
					}
                }
                offset = 0;
			}while(!isFound);
            if (!hasExtra) {
                overBuf = null;
            }
			return os.toString();
		} catch (IOException e) {
			throw e;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
