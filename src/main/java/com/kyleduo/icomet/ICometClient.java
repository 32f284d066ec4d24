/*
 * Drives one streaming subscription through a status machine guarded by the object's lock. prepare
 * sets READY, connect opens the socket and sets CONNECTED, and comet hands the stream to a reader
 * thread and sets COMET. A connect or read failure sets DISCONNECT and schedules another connect
 * on a timer. The field conn also serves as an identity check: each thread compares its own
 * connection with conn before acting, so work from a connection that stopConnect or a failure has
 * already dropped ends without touching the shared state.
 */
package com.kyleduo.icomet;

import com.kyleduo.icomet.demo.Loger;
import com.kyleduo.icomet.message.Message;
import com.kyleduo.icomet.message.MessageInputStream;
import com.zaldalix.xiliuji.processor.URLManager;

import org.json.JSONException;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subscribes to one iComet channel: GET http://host[:port]/url?cname=..&seq=..&token=.. keeps the
 * connection open and sends one JSON message per line. connect() blocks; comet() reads on its own
 * thread. A dropped connection is reconnected (after IConnCallback.onReconnect returns false)
 * from the next sequence number; stopConnect() closes it and returns the client to STATE_NEW.
 */
public class ICometClient {

    public static final int STATE_NEW = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_COMET = 3;
    public static final int STATE_STOP = 4;
    public static final int STATE_DISCONNECT = 6;

    private static final int CONNECT_TIMEOUT = 10000;
    // the server sends noop lines well within this time
    private static final int READ_TIMEOUT = 60000;
    /**
     * Each reconnect waits this long times the attempt count, capped by MAX_DELAY_TIMES: attempt 3
     * waits 3000 ms, and attempt 12 waits 10 × 1000 = 10000 ms.
     */
    private static final long RECONNECT_DELAY = 1000;
    private static final int MAX_DELAY_TIMES = 10;

    private final String tag;
    /**
     * Volatile because read() and currStatus() read it without taking the lock.
     */
    private volatile int status = STATE_NEW;
    private ICometConf conf;
    private Channel channel;
    private HttpURLConnection conn;
    private MessageInputStream input;
    private Timer timer;
    private int reconnectTimes = 0;

    public ICometClient(String clientTag) {
        this.tag = clientTag;
    }

    public int currStatus() {
        return status;
    }

    /**
     * Must run before connect, which does nothing in STATE_NEW. The allocated channel's seq then
     * advances as data messages arrive, so reconnects resume from it.
     */
    public synchronized void prepare(ICometConf conf) {
        this.conf = conf;
        this.channel = conf.channelAllocator.allocate();
        this.reconnectTimes = 0;
        status = STATE_READY;
    }

    /**
     * Opens the stream; blocks until the server answers.
     */
    public void connect() {
        HttpURLConnection c;
        synchronized (this) {
            // Only a first attempt (READY) or a timer retry (DISCONNECT) gets through. A retry
            // that fires after stopConnect finds STATE_NEW and stops here.
            if (status != STATE_READY && status != STATE_DISCONNECT) {
                return;
            }
            try {
                c = (HttpURLConnection) new URL(buildUrl()).openConnection();
                c.setConnectTimeout(CONNECT_TIMEOUT);
                c.setReadTimeout(READ_TIMEOUT);
                // conn is set before the blocking connect, so stopConnect (which nulls it) and a
                // newer attempt can be told apart from this one afterwards.
                conn = c;
            } catch (Exception e) {
                fail(e.toString());
                return;
            }
        }
        // The network wait, which can take up to CONNECT_TIMEOUT, runs outside the lock so
        // stopConnect and other synchronized calls are not held up by it.
        try {
            c.connect();
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + c.getResponseCode());
            }
            MessageInputStream in = new MessageInputStream(c.getInputStream());
            int times;
            synchronized (this) {
                if (conn != c) {
                    // stopped meanwhile
                    c.disconnect();
                    return;
                }
                input = in;
                status = STATE_CONNECTED;
                // A nonzero count means this success follows failed attempts. After two failures,
                // onReconnectSuccess(2) is called instead of onSuccess.
                times = reconnectTimes;
                reconnectTimes = 0;
            }
            Loger.d(tag, "connected: " + channel.cname);
            if (times == 0) {
                conf.iConnCallback.onSuccess();
            } else {
                conf.iConnCallback.onReconnectSuccess(times);
            }
        } catch (Exception e) {
            c.disconnect();
            synchronized (this) {
                // Only the attempt that is still current reports the failure and schedules a
                // retry; a stopped or superseded one closes quietly.
                if (conn == c) {
                    fail(e.toString());
                }
            }
        }
    }

    /**
     * Starts reading the stream; only after a successful connect.
     */
    public synchronized void comet() {
        if (status != STATE_CONNECTED) {
            return;
        }
        status = STATE_COMET;
        // The reader thread gets its own copies of the stream and connection, so it can later
        // notice through conn != c that stopConnect or a failure replaced them.
        final MessageInputStream in = input;
        final HttpURLConnection c = conn;
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(in, c);
            }
        }, "icomet-" + tag).start();
    }

    public void stopComet() {
        boolean stopped = false;
        synchronized (this) {
            if (status == STATE_COMET) {
                status = STATE_STOP;
                stopped = true;
            }
        }
        // onStop fires only on the COMET to STOP transition. The reader thread sees the changed
        // status after its next line and returns, leaving the connection open.
        if (stopped && conf.iConnCallback != null) {
            conf.iConnCallback.onStop();
        }
    }

    /**
     * Closes the connection and cancels any pending reconnect; the client can be prepared again.
     */
    public synchronized void stopConnect() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (conn != null) {
            // disconnect waits for a read under way (until the next line): not on the caller's thread
            final HttpURLConnection c = conn;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    c.disconnect();
                }
            }, "icomet-close-" + tag).start();
            conn = null;
        }
        input = null;
        reconnectTimes = 0;
        // From here on, connect and comet return at once until prepare is called again.
        status = STATE_NEW;
    }

    private String buildUrl() {
        String base = conf.host.contains("://") ? conf.host : "http://" + conf.host;
        if (conf.port != null && conf.port.length() > 0) {
            base += ":" + conf.port;
        }
        String url = base + "/" + conf.url + "?cname=" + channel.cname + "&seq=" + channel.seq
                + "&token=" + (channel.token == null ? "" : channel.token);
        return URLManager.toServer(url);
    }

    private void read(MessageInputStream in, HttpURLConnection c) {
        while (true) {
            Message msg;
            try {
                msg = in.readMessage();
            } catch (JSONException e) {
                if (conf.iCometCallback != null) {
                    conf.iCometCallback.onMsgFormatError();
                }
                continue;
            } catch (Exception e) {
                synchronized (this) {
                    // Only the reader of the live connection in COMET handles a drop; after a stop
                    // or a newer connection it just exits.
                    if (conn != c || status != STATE_COMET) {
                        return;
                    }
                    status = STATE_DISCONNECT;
                    conn = null;
                }
                c.disconnect();
                Loger.d(tag, "disconnected: " + e);
                conf.iConnCallback.onDisconnect();
                // Checked again because onDisconnect runs without the lock, and a stopConnect
                // called meanwhile has moved status to NEW.
                synchronized (this) {
                    if (status == STATE_DISCONNECT) {
                        reconnect();
                    }
                }
                return;
            }
            // Status is only checked between lines, so a stop takes effect when the next line,
            // often a noop, or the read timeout arrives.
            if (status != STATE_COMET || conn != c) {
                return;
            }
            if (msg == null) {
                continue;
            }
            ICometCallback cb = conf.iCometCallback;
            if (cb == null) {
                continue;
            }
            cb.onMsgArrived(msg);
            if (Message.TYPE_DATA.equals(msg.type)) {
                try {
                    // The next request resumes after the last data message: seq "41" makes the
                    // next request ask for 42. An unparsable seq still advances by one.
                    channel.seq = Integer.parseInt(msg.seq) + 1;
                } catch (NumberFormatException e) {
                    channel.seq++;
                }
                if (msg.content != null && msg.content.length() > 0) {
                    cb.onDataMsgArrived(msg.content);
                }
            } else if (Message.TYPE_401.equals(msg.type) || Message.TYPE_429.equals(msg.type)) {
                cb.onErrorMsgArrived(msg);
            }
        }
    }

    /** Called with the lock held, status DISCONNECT. */
    private void fail(String error) {
        status = STATE_DISCONNECT;
        conn = null;
        Loger.d(tag, "connect failed: " + error);
        conf.iConnCallback.onFail(error);
        reconnect();
    }

    /** Called with the lock held. */
    private void reconnect() {
        reconnectTimes++;
        // The counter is incremented first, so the callback sees 1 on the first retry; returning
        // true leaves the client in DISCONNECT with nothing scheduled.
        if (conf.iConnCallback.onReconnect(reconnectTimes)) {
            // intercepted by the caller: no further attempt
            return;
        }
        if (timer == null) {
            timer = new Timer("icomet-reconnect-" + tag, true);
        }
        // The task calls connect, whose DISCONNECT check lets it run a new attempt.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                connect();
            }
        }, RECONNECT_DELAY * Math.min(reconnectTimes, MAX_DELAY_TIMES));
    }
}
