package xiliuji.server;

/** Test helper: a file the server already holds, as an earlier upload would have left it. */
public final class ServerFiles {
    private ServerFiles() {
    }

    /** Stores bytes under name; returns the URL that serves them. */
    public static String put(ReplacementServer s, String name, byte[] bytes) {
        return s.base() + "/" + s.store.putFile(name, bytes);
    }
}
