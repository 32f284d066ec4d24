/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The replacement server's iComet push: the Apis publish a message's content on a channel (a
 * user's "u<uid>" or a lecture's "l<lectureId>") and the stream hands it to the clients reading
 * that channel.
 *
 * GET /<host>/stream?cname=<channel>&seq=<n>&token= keeps the connection open and writes one JSON
 * line per message: {"type":"data","cname":..,"seq":<n>,"content":"<the published text>"}, and a
 * {"type":"noop",..} line when nothing was sent for a while. Sequence numbers of a channel start
 * at 1; seq=0 asks for new messages only, seq=n>0 first replays the kept messages numbered n and
 * up (a client resuming after a dropped connection).
 */
public final class Push {
    static final long NOOP_INTERVAL_MS = 20000;
    private static final int KEPT = 100;

    private static final class Channel {
        int nextSeq = 1;
        final List<Object[]> kept = new ArrayList<Object[]>(); // {seq, line}
        final List<LinkedBlockingQueue<String>> readers = new ArrayList<LinkedBlockingQueue<String>>();
    }

    private final ReplacementServer server;
    private final Map<String, Channel> channels = new HashMap<String, Channel>();

    Push(ReplacementServer server) {
        this.server = server;
    }

    /**
     * Sends content (the data text the app reads, e.g. {"cmd":"CMD_UPDATE","args":"12"}) to every
     * reader of the channel and keeps it for readers that resume.
     */
    public synchronized void publish(String channel, String jsonLine) {
        Channel ch = channel(channel);
        int seq = ch.nextSeq++;
        String line = line("data", channel, seq, jsonLine);
        ch.kept.add(new Object[] {seq, line});
        if (ch.kept.size() > KEPT) {
            ch.kept.remove(0);
        }
        for (LinkedBlockingQueue<String> q : ch.readers) {
            q.add(line);
        }
    }

    /** The number of clients reading the channel now. */
    public synchronized int readers(String channel) {
        Channel ch = channels.get(channel);
        return ch == null ? 0 : ch.readers.size();
    }

    /** The stream handler: writes the reply itself and returns when the reader goes away. */
    Object stream(Call c) throws Exception {
        String cname = c.param("cname");
        if (cname == null || cname.isEmpty()) {
            throw new Call.Fail(400, "cname missing");
        }
        int seq = c.intParam("seq", 0);
        LinkedBlockingQueue<String> q = new LinkedBlockingQueue<String>();
        Channel ch;
        synchronized (this) {
            ch = channel(cname);
            if (seq > 0) {
                for (Object[] sent : ch.kept) {
                    if ((Integer) sent[0] >= seq) {
                        q.add((String) sent[1]);
                    }
                }
            }
            ch.readers.add(q);
        }
        HttpExchange ex = c.exchange();
        try {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            while (true) {
                String line = q.poll(NOOP_INTERVAL_MS, TimeUnit.MILLISECONDS);
                if (line == null) {
                    synchronized (this) {
                        line = line("noop", cname, ch.nextSeq, "");
                    }
                }
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the reader went away, or the server stops (its threads are interrupted)
        } finally {
            synchronized (this) {
                ch.readers.remove(q);
            }
        }
        return null;
    }

    private static String line(String type, String cname, int seq, String content) {
        return "{\"type\":\"" + type + "\",\"cname\":" + JSONObject.quote(cname) + ",\"seq\":" + seq
                + ",\"content\":" + JSONObject.quote(content) + "}";
    }

    private Channel channel(String name) {
        Channel ch = channels.get(name);
        if (ch == null) {
            ch = new Channel();
            channels.put(name, ch);
        }
        return ch;
    }
}
