/*
 * Helpers for Robolectric tests. They reset and seed the configuration that CfgMgr reads, turn
 * every network off, and pump the main looper until a condition holds. They also provide a
 * loopback HTTP server that records each request and answers from a route table. The server's
 * handler runs on its own threads, which is why the routes and requests are concurrent
 * collections.
 */
package com.caltavik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.caltavik.android.cfgmgr.CfgMgr;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Helpers for the tests: a local HTTP server and a wait that runs the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Forgets the loaded configuration, as a new process would. */
    public static void resetConfig() throws ReflectiveOperationException {
        // Sets the two static CfgMgr fields by reflection: singleton becomes null and
        // appUpdateType becomes UPGRADE_NOTSET. The names must match CfgMgr's declarations, or
        // getDeclaredField throws.
        for (String name : new String[] {"singleton", "appUpdateType"}) {
            Field field = CfgMgr.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("singleton") ? null : (Object) CfgMgr.UPGRADE_NOTSET);
        }
    }

    /** Stores a configuration as the cached one, which the app applies when its download fails. */
    public static void cacheConfig(String json) {
        // Uses the "settings" file and "CachedConfig" key that CfgMgrTest reads back. commit()
        // writes synchronously, so the value is there before the next load.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("CachedConfig", json).commit();
    }

    /** Takes every network down, as when the device has no coverage. */
    public static void disconnect() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Robolectric shadow state of each NetworkInfo changes, so anything that queries
        // ConnectivityManager sees every network disconnected.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of a 20 ms sleep, about 10 s in all, to match the failure
        // message. Each round idles the main looper so that posted results are delivered. The
        // final assert checks the condition again, so one that becomes true on the last round
        // still passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached in 10 s", condition.getAsBoolean());
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A request the server received. */
    public static final class Request {
        public final String method;
        public final String uri;
        public final Headers headers;
        public final String body;

        Request(String method, String uri, Headers headers, String body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    /** An HTTP server on this machine; each path answers with its route, others with 404. */
    public static final class Server implements Closeable {
        private final HttpServer server;
        /**
         * Each route is an Object array of status (Integer), body (byte[]) and headers (String[]
         * of name and value pairs), keyed by path.
         */
        private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
        public final List<Request> requests = new CopyOnWriteArrayList<>();

        public Server() throws IOException {
            this(0);
        }

        public Server(int port) throws IOException {
            this(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        }

        public Server(HttpServer server) {
            this.server = server;
            server.createContext("/", exchange -> {
                // Every request is recorded before the route is looked up, including requests that
                // end in 404.
                requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                        exchange.getRequestHeaders(), read(exchange.getRequestBody())));
                // The route is found by path alone, so a query string does not change which route
                // answers.
                Object[] route = routes.get(exchange.getRequestURI().getPath());
                byte[] body = route == null ? new byte[0] : (byte[]) route[1];
                if (route != null) {
                    String[] headers = (String[]) route[2];
                    // Headers are read in pairs, and the i + 1 bound skips a trailing name that
                    // has no value.
                    for (int i = 0; i + 1 < headers.length; i += 2) {
                        exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
                    }
                }
                // A length of -1 tells HttpServer no body follows. A 404 or an empty route body
                // sends none, and writing the empty array then adds nothing.
                exchange.sendResponseHeaders(route == null ? 404 : (Integer) route[0], body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        /** headers: name, value, name, value ... */
        public Server route(String path, int status, String body, String... headers) {
            return route(path, status, body.getBytes(StandardCharsets.UTF_8), headers);
        }

        public Server route(String path, int status, byte[] body, String... headers) {
            routes.put(path, new Object[] {status, body, headers});
            return this;
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        public int count(String path) {
            // Matches on the full URI as a prefix, so count("/rss") also counts "/rss?x=1" and
            // "/rss2".
            return (int) requests.stream().filter(r -> r.uri.startsWith(path)).count();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
