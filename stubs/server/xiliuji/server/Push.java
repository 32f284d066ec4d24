package xiliuji.server;

/**
 * The replacement server's iComet push: the Apis publish one JSON line on a channel (a user's or
 * a lecture's) and the stream hands it to the clients reading that channel.
 */
public final class Push {
    private final ReplacementServer server;

    Push(ReplacementServer server) {
        this.server = server;
    }

    public void publish(String channel, String jsonLine) {
    }
}
