/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The private letters the replacement server holds. Ids are numbers, in the order letters were sent.
 */
public final class LetterData {
    /** One letter. type: 1 text, 2 image, 3 audio; data: the text or the media URL; size: audio seconds. */
    public static final class Letter {
        public final int id;
        public final int from;
        public final int to;
        public final int type;
        public final String data;
        public final int size;
        public final long date;
        public boolean read;

        Letter(int id, int from, int to, int type, String data, int size, long date) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.type = type;
            this.data = data;
            this.size = size;
            this.date = date;
        }
    }

    private final Map<Integer, Letter> letters = new LinkedHashMap<Integer, Letter>();
    private int nextId = 1;

    public synchronized Letter add(int from, int to, int type, String data, int size) {
        Letter l = new Letter(nextId++, from, to, type, data, size, System.currentTimeMillis() / 1000);
        letters.put(l.id, l);
        return l;
    }

    public synchronized Letter get(int id) {
        return letters.get(id);
    }

    public synchronized boolean remove(int id) {
        return letters.remove(id) != null;
    }

    /** The letters between two users, oldest first. */
    public synchronized List<Letter> between(int a, int b) {
        List<Letter> out = new ArrayList<Letter>();
        for (Letter l : letters.values()) {
            if ((l.from == a && l.to == b) || (l.from == b && l.to == a)) {
                out.add(l);
            }
        }
        return out;
    }

    /** The letters that user sent or received, oldest first. */
    public synchronized List<Letter> of(int uid) {
        List<Letter> out = new ArrayList<Letter>();
        for (Letter l : letters.values()) {
            if (l.from == uid || l.to == uid) {
                out.add(l);
            }
        }
        return out;
    }
}
