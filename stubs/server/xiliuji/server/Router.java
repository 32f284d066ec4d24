/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes a call by method, host (the first path segment: the host the server stands in for) and
 * the rest of the path. A method or host of "*" matches any; a path ending in "/*" matches every
 * path under it. The first route added that matches wins.
 */
public final class Router {
    private static final class Route {
        final String method, host, path;
        final Handler handler;

        Route(String method, String host, String path, Handler handler) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.handler = handler;
        }

        boolean matches(String m, String h, String p) {
            if (!method.equals("*") && !method.equalsIgnoreCase(m)) return false;
            if (!host.equals("*") && !host.equalsIgnoreCase(h)) return false;
            if (path.endsWith("/*")) return p.startsWith(path.substring(0, path.length() - 1));
            return path.equals(p);
        }
    }

    private final List<Route> routes = new ArrayList<Route>();

    public synchronized void on(String method, String host, String path, Handler h) {
        routes.add(new Route(method, host, path, h));
    }

    synchronized Handler find(String method, String host, String path) {
        for (Route r : routes) {
            if (r.matches(method, host, path)) return r.handler;
        }
        return null;
    }
}
