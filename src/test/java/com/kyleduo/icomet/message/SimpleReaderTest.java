/*
 * Checks two behaviours of SimpleReader.readLine: lines that arrived in a single chunk are
 * returned without another read of the stream, and reading past the end of the stream throws
 * EOFException.
 */
package com.kyleduo.icomet.message;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The push stream's line reader: lines already received come out at once; a closed stream ends it. */
public class SimpleReaderTest {

    @Test
    public void linesReceivedTogetherComeOutWithoutWaiting() throws Exception {
        // the connection delivers two lines in one read, then nothing more for now
        InputStream in = new InputStream() {
            private boolean sent;

            @Override
            public int read() {
                // Only the bulk read is supported, so the reader must read in chunks.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                // A second read would mean the reader waits for bytes it doesn't need, so it fails
                // the test.
                if (sent) throw new AssertionError("waited for more bytes");
                sent = true;
                byte[] two = "{\"type\":\"noop\"}\n{\"type\":\"data\"}\n".getBytes(StandardCharsets.UTF_8);
                System.arraycopy(two, 0, b, off, two.length);
                return two.length;
            }
        };
        SimpleReader r = new SimpleReader(in);
        assertEquals("{\"type\":\"noop\"}", r.readLine());
        assertEquals("{\"type\":\"data\"}", r.readLine());
    }

    /**
     * The timeout turns a reader that loops or blocks at end of stream into a failure instead of a
     * hang.
     */
    @Test(timeout = 5000, expected = EOFException.class)
    public void closedStreamEndsTheRead() throws IOException {
        SimpleReader r = new SimpleReader(new ByteArrayInputStream("line\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("line", r.readLine());
        r.readLine();
    }
}
