/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

/**
 * One call of the replacement server. Return a JSONObject, JSONArray or String (written with
 * status 200) or a byte[]; throw Call.Fail for another status. Return null only when the handler
 * has written the reply itself through Call.exchange() (the push stream does).
 */
public interface Handler {
    Object handle(Call c) throws Exception;
}
