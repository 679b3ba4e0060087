/*
 * AsyncHttpDownloadTask is tested against a local TestSupport.Server. The tests cover the GET
 * request headers, POST bodies sent either as encoded form fields or raw, cookie hand-off, the
 * error code for each kind of failure, and checking of self-signed certificates. SLORequest's
 * streetlight calls are also run over HTTPS. Result collects whichever callback fires, and run()
 * starts a task with Result as its plain listener, then polls done with waitUntil.
 */
package com.caltavik.android.core.util;

import static com.caltavik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.caltavik.TestSupport;
import com.caltavik.android.core.tabs.model.Streetlight;
import com.caltavik.android.core.tabs.service.SLORequest;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpDownloadTaskTest {

    /** What a task reported: the body, or the error code and message. */
    private static final class Result implements AsyncHttpDownloadTask.AsyncHttpDownloadTaskListener,
            AsyncHttpDownloadTask.AsyncHttpDownloadTaskCookieListener {
        /**
         * volatile because the callbacks and the polling test thread may differ. Each callback
         * writes done last, so the fields set before it are visible once waitUntil sees true.
         */
        volatile boolean done;
        String body;
        List<Cookie> cookies;
        int errorCode;
        String errorMessage;

        public void onSuccess(ByteArrayOutputStream baos, int tag) {
            body = baos.toString();
            done = true;
        }

        /**
         * Stores the cookies, then delegates to the plain onSuccess, so done is still the last
         * field written.
         */
        public void onSuccess(ByteArrayOutputStream baos, List<Cookie> cookies, int tag) {
            this.cookies = cookies;
            onSuccess(baos, tag);
        }

        public void onFailure(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError error, int tag) {
            errorCode = error.getErrorCode();
            errorMessage = error.getErrorMessage();
            done = true;
        }
    }

    /**
     * Registers only the plain listener; the cookie test registers the cookie listener itself
     * instead.
     */
    private static Result run(AsyncHttpDownloadTask task, String... params) throws Exception {
        Result result = new Result();
        task.setAsyncHttpDownloadTaskListener(result);
        task.execute(params);
        waitUntil(() -> result.done);
        return result;
    }

    @Test
    public void getSendsAuthRefererAndContentType() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.route("/data", 200, "hello");
            AsyncHttpDownloadTask task = new AsyncHttpDownloadTask();
            task.setUsername("user");
            task.setPassword("pass");
            task.setHttpReferer("https://app.example/");
            task.setContentType("application/json");
            assertEquals("hello", run(task, server.url("/data")).body);
            // The server records requests in arrival order, so index 0 is this task's GET.
            TestSupport.Request request = server.requests.get(0);
            assertEquals("GET", request.method);
            // The expected Basic Authorization value for the username and password set above.
            assertEquals("Basic dXNlcjpwYXNz", request.headers.getFirst("Authorization"));
            assertEquals("https://app.example/", request.headers.getFirst("Referer"));
            assertEquals("application/json", request.headers.getFirst("Content-Type"));
        }
    }

    @Test
    public void postSendsFormFieldsOrRawBodyAndHandsOnCookies() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // The two extra arguments add a Set-Cookie response header, which the task must hand
            // to a cookie listener as Cookie objects.
            server.route("/post", 200, "ok", "Set-Cookie", "session=abc; Path=/");
            AsyncHttpDownloadTask form = new AsyncHttpDownloadTask();
            form.setMethod("POST");
            Result result = new Result();
            form.setAsyncHttpDownloadTaskCookieListener(result);
            // The second parameter is the body. It is sent as form pairs with each value
            // URL-encoded as UTF-8, so "ë" becomes %C3%AB and the space becomes "+", and the empty
            // value stays as "empty=".
            form.execute(server.url("/post"), "name=Zoë B&empty=");
            waitUntil(() -> result.done);
            assertEquals("name=Zo%C3%AB+B&empty=", server.requests.get(0).body);
            assertEquals("session", result.cookies.get(0).getName());
            assertEquals("abc", result.cookies.get(0).getValue());

            AsyncHttpDownloadTask raw = new AsyncHttpDownloadTask();
            raw.setMethod("POST");
            // A body that is not key=value pairs goes out unchanged as request 1.
            run(raw, server.url("/post"), "{\"a\":1}");
            assertEquals("{\"a\":1}", server.requests.get(1).body);
        }
    }

    @Test
    public void errorsAreReportedByCode() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.route("/forbidden", 403, "no").route("/broken", 500, "no");
            // A null URL is reported as ERROR_NO_URL.
            assertEquals(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_NO_URL,
                    run(new AsyncHttpDownloadTask(), (String) null).errorCode);
            Result forbidden = run(new AsyncHttpDownloadTask(), server.url("/forbidden"));
            // HTTP 403 has its own code and the message "Forbidden".
            assertEquals(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_FORBIDDEN, forbidden.errorCode);
            assertEquals("Forbidden", forbidden.errorMessage);
            // Any other failing status, such as 500, falls under ERROR_GENERAL.
            assertEquals(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_GENERAL,
                    run(new AsyncHttpDownloadTask(), server.url("/broken")).errorCode);
        }
        // Outside the server block: port 1 on loopback refuses the connection, which also gives
        // ERROR_GENERAL.
        assertEquals(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_GENERAL,
                run(new AsyncHttpDownloadTask(), "http://127.0.0.1:1/closed").errorCode);

        TestSupport.disconnect();
        // After disconnect the same kind of address gives ERROR_NO_INTERNET instead, so
        // connectivity is reported rather than a connection error.
        assertEquals(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_NO_INTERNET,
                run(new AsyncHttpDownloadTask(), "http://127.0.0.1:1/").errorCode);
    }

    @Test
    public void invalidCertificatesAreAcceptedOnlyWhenAsked() throws Exception {
        // Any earlier keystore file is deleted first so keytool writes a fresh self-signed RSA key
        // into the temp directory.
        File keys = new File(System.getProperty("java.io.tmpdir"), "selfsigned.p12");
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "test",
                "-dname", "CN=self-signed", "-keyalg", "RSA", "-validity", "2").inheritIO().start();
        // A non-zero exit from keytool means no usable keystore, so the test stops here.
        assertEquals(0, keytool.waitFor());
        // Port 0 lets the system choose a free port.
        try (TestSupport.Server server = new TestSupport.Server(https(keys, 0))) {
            server.route("/secure", 200, "secret data");
            // server.url gives http URLs, so the scheme is changed to reach the TLS listener.
            String url = server.url("/secure").replace("http:", "https:");
            // By default the self-signed certificate is rejected, and the failure shows as
            // ERROR_GENERAL.
            assertEquals(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_GENERAL, run(new AsyncHttpDownloadTask(), url).errorCode);
            AsyncHttpDownloadTask trusting = new AsyncHttpDownloadTask();
            trusting.setAcceptInvalidCertificates(true);
            assertEquals("secret data", run(trusting, url).body);
        }
    }

    /** An HTTPS server on this machine with the key and certificate in the PKCS12 file. */
    private static HttpsServer https(File keys, int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return https;
    }

    /**
     * SLORequest's addresses name https://www.service.example; the tests' hosts file points it here, and
     * the tests' JVM trusts service.p12's certificate for that name (surefire argLine).
     */
    @Test
    public void streetlightsMergeIncidentsAndReportIncident() throws Exception {
        // Port 443, so the service addresses need no port number.
        try (TestSupport.Server server = new TestSupport.Server(https(new File("src/test/resources/service.p12"), 443))) {
            server.route("/WCFService/IFCommonService.svc/json/usertoken", 200, "\"ab\\/c+\"")
                    .route("/WCFService/IFAssetService.svc/json/visiblepoints", 200,
                            "[{\"id\":\"L1\",\"x\":-79.4,\"y\":43.7,\"polenumber\":\"P1\",\"orgid\":7},"
                            + "{\"id\":\"L2\",\"x\":-79.5,\"y\":43.8,\"polenumber\":\"P2\"}]")
                    .route("/WCFService/IFIncidentService.svc/json/visiblepoints", 200, "[{\"assetID\":\"L2\"}]")
                    .route("/WCFService/IFIncidentService.svc/json/reportincident", 200, "true");
            List<Object> results = new ArrayList<>();
            SLORequest.SLORequestCompletionListener listener = new SLORequest.SLORequestCompletionListener() {
                public void onSuccess(ArrayList<Streetlight> streetlights, int requestType) {
                    results.add(streetlights);
                }

                public void onFailure(int requestType) {
                    results.add(requestType);
                }
            };
            // A single bounds value, copied into each request so the request does not share this
            // map.
            Map<String, String> bounds = new HashMap<>(Map.of("minx", "-80"));
            SLORequest lights = new SLORequest();
            lights.setCompletionListener(listener);
            lights.setParams(new HashMap<>(bounds));
            lights.setRequestType(SLORequest.REQUEST_TYPE_ASSETS);
            // Requests in order: token, then asset points (request 1), then incident points.
            lights.send();
            waitUntil(() -> results.size() == 1);
            @SuppressWarnings("unchecked")
            List<Streetlight> found = (List<Streetlight>) results.get(0);
            assertEquals(2, found.size());
            assertEquals("P1", found.get(0).getPoleNumber());
            // orgid is read from the asset JSON; L2 has none.
            assertEquals(7, found.get(0).getOrgId());
            assertEquals(43.7, found.get(0).getCoordinate().latitude, 0);
            // L1 has no incident and gets status 1; L2, listed in the incident points, gets status
            // 2.
            assertEquals(1, found.get(0).getStatus());
            assertEquals(2, found.get(1).getStatus());
            // The token is placed before the caller's params in the query.
            assertTrue(server.requests.get(1).uri.contains("usertoken=ab%2Fc%2B&minx=-80"));

            SLORequest report = new SLORequest();
            report.setCompletionListener(listener);
            report.setParams(new HashMap<>(Map.of("assetid", "L1")));
            report.setRequestType(SLORequest.REQUEST_TYPE_REPORT_INCIDENT);
            report.send();
            waitUntil(() -> results.size() == 2);
            // A successful incident report calls onSuccess with a null list.
            assertNull(results.get(1));
            // The token was requested once across both SLORequest objects, so it is reused after
            // the first fetch.
            assertEquals(1, server.count("/WCFService/IFCommonService.svc/json/usertoken"));
            // Request 3 is the report, since requests 0 to 2 were the token, assets and incidents.
            assertTrue(server.requests.get(3).uri.endsWith("reportincident?usertoken=ab%2Fc%2B&assetid=L1"));

            // sent again, it lists each light once
            lights.send();
            waitUntil(() -> results.size() == 3);
            // Still two lights, so a repeat send does not add to the earlier results.
            assertEquals(2, ((List<?>) results.get(2)).size());
        }
    }
}
