/*
 * Drives WebServicesManager end to end under Robolectric against a local echo server, covering
 * environment selection and storage, request building, error types, dummy answers, parallel
 * requests, cancellation, logging, HTTPS trust managers, cookies and multipart uploads. Every
 * request's success and error listeners both append to answers, and await pumps the main looper
 * until something arrives. The server echoes the method, URI, three headers and the body, so
 * assertions read back exactly what was sent. setUp gives two environments: the live server, and a
 * port that was bound and then closed so that connections to it are refused.
 */
package com.tm.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tm.datamanager.webservicesmanager.WebServicesManager;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.error.CancelError;
import com.tm.datamanager.webservicesmanager.error.WebServicesError;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;
import com.tm.datamanager.webservicesmanager.requests.CustomRequestParallelList;
import com.tm.datamanager.webservicesmanager.requests.MultipartRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class WebServicesManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by both listeners, so successes and errors land in one first-in, first-out list that
     * await drains; the test tells them apart by type.
     */
    private final ArrayList<Object> answers = new ArrayList<>();
    /**
     * "/dummy" is found by request path, while "other" is found only through an explicit dummy
     * file name.
     */
    private final HashMap<String, String> dummyResponses = new HashMap<>();
    /**
     * The echoed body starts with the method and URI, so only GET requests to /refused become a
     * SERVER_ERROR with the message "refused".
     */
    private final WebServicesConfiguration configuration = new WebServicesConfiguration() {
        @Override
        public WebServicesError checkError(String body) {
            return body.startsWith("GET /refused") ? new WebServicesError("refused", WebServicesError.Error.SERVER_ERROR) : null;
        }
    };
    private HttpServer server;
    private String address;

    /** Answers "METHOD URI|Content-Type|X-Test|Cookie|body" in ISO-8859-1; /error answers 500, /slow waits a second. */
    private HttpServer startServer(HttpServer server) throws Exception {
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            }
            // Missing headers print as "null", which tests match as "|null|". The request body is
            // read as UTF-8, and "ñ" fits ISO-8859-1, so a client decoding ISO-8859-1 reads it
            // back intact.
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + "|" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "|" + exchange.getRequestHeaders().getFirst("X-Test") + "|" + exchange.getRequestHeaders().getFirst("Cookie") + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.ISO_8859_1);
            // Every answer sets session=42, so a client that saves cookies sends it on the next
            // request.
            exchange.getResponseHeaders().add("Set-Cookie", "session=42");
            exchange.sendResponseHeaders(path.equals("/error") ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        // A cached pool lets /fast and /kept answer while /slow is still sleeping.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = startServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        // Binding and then closing a socket yields a port with nothing listening, so environment
        // 1, named CLOSED, gets NO_CONNECTION_ERROR.
        ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
        closed.close();
        configuration.setENVIRONMENTS(new String[]{address, "http://127.0.0.1:" + closed.getLocalPort()});
        configuration.setENVIRONMENTS_NAMES(new String[]{"LOCAL", "CLOSED"});
        dummyResponses.put("/dummy", "{\"dummy\":true}");
        dummyResponses.put("other", "other answer ñ");
        // Needed before manager(), which reads the stored environment index through this instance.
        DataManager.init(context);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the process-wide cookie handler that cookie saving can install, so cookies do not
        // carry over into other tests.
        CookieHandler.setDefault(null);
    }

    /**
     * A new manager on each call, so each call reads the configuration and the stored environment
     * again.
     */
    private WebServicesManager manager() {
        return new WebServicesManager(context, configuration, dummyResponses);
    }

    private CustomRequest<String> request(int method, String path, String body) {
        // Both listeners are answers::add, so the element's type shows whether the request
        // succeeded.
        return new CustomRequest<>(method, path, body, answers::add, answers::add);
    }

    /**
     * Polls at most 1000 times, 10 ms apart (about 10 s), idling the main looper so posted
     * deliveries run; if nothing arrived, remove(0) throws and the test fails.
     */
    private Object await() {
        for (int i = 0; answers.isEmpty() && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return answers.remove(0);
    }

    private WebServicesError awaitError() {
        // A ClassCastException here means the request succeeded instead of failing.
        return (WebServicesError) await();
    }

    @Test
    public void startSelectsStoredEnvironment() {
        // Nothing stored yet, so index 0, the live server, is selected.
        manager();
        assertEquals(address, configuration.getEnvironment());
        // Index 1 stored under "ENVIRONMENT" makes the next manager select CLOSED.
        DataManager.getPreferencesManagerInstance().setValue(1, "ENVIRONMENT");
        manager();
        assertEquals("CLOSED", configuration.getEnvironmentName());
        // Index 5 is out of range, and the manager falls back to the first environment, LOCAL.
        DataManager.getPreferencesManagerInstance().setValue(5, "ENVIRONMENT");
        manager();
        assertEquals("LOCAL", configuration.getEnvironmentName());
    }

    @Test
    public void requestReachesEnvironmentAndListener() {
        configuration.setResponseCodification("ISO-8859-1");
        WebServicesManager manager = manager();
        // For GET, the body argument is appended to the URL, giving /echo?q=1.
        manager.addRequest(request(Request.Method.GET, "/echo", "?q=1"), "T");
        assertTrue(((String) await()).startsWith("GET /echo?q=1|"));

        CustomRequest<String> post = request(Request.Method.POST, "/echo", null);
        Map<String, String> params = new HashMap<>();
        params.put("name", "a ñ");
        post.setParams(params);
        post.setHeaders(Map.of("X-Test", "header"));
        // The Content-Type header is overridden while the params are still form-encoded.
        post.setBodyContentType("application/x-www-form-urlencoded");
        post.setResponseTransformer(json -> "transformed " + json);
        manager.addRequest(post, "T");
        // The params are URL-encoded as UTF-8, so "a ñ" becomes a+%C3%B1; X-Test arrives and no
        // cookie is sent; the prefix shows that the transformer ran on the response.
        assertEquals("transformed POST /echo|application/x-www-form-urlencoded|header|null|name=a+%C3%B1", await());

        post = request(Request.Method.POST, "/echo", null);
        post.setParams(params);
        // With encoding off, the raw "a ñ" goes out as UTF-8 and comes back intact through the
        // ISO-8859-1 answer.
        post.setEncodeParams(false);
        manager.addRequest(post, "T");
        assertTrue(((String) await()).endsWith("|name=a ñ"));
    }

    @Test
    public void networkErrorsReachErrorListenerTyped() {
        // A 200 ms timeout and no retries make the one-second /slow request fail on its first
        // attempt.
        configuration.setTIMEOUT(200);
        configuration.setATTEMPTS(0);
        WebServicesManager manager = manager();
        manager.addRequest(request(Request.Method.GET, "/error", null), "T");
        WebServicesError error = awaitError();
        assertEquals(WebServicesError.Error.SERVER_ERROR, error.type);
        // Server errors carry the default message rather than the body, with the raw 500 response
        // attached.
        assertEquals(configuration.getDEFAULT_REQUEST_ERROR_MESSAGE(), error.getMessage());
        assertEquals(500, error.getResponseData().statusCode);

        manager.addRequest(request(Request.Method.GET, "/slow", null), "T");
        assertEquals(WebServicesError.Error.TIMEOUT_ERROR, awaitError().type);

        // Index 1 is the closed port, so the connection is refused.
        manager.selectEnvironment(1);
        manager.addRequest(request(Request.Method.GET, "/echo", null), "T");
        assertEquals(WebServicesError.Error.NO_CONNECTION_ERROR, awaitError().type);
    }

    @Test
    public void bodyErrorsReachErrorListener() {
        WebServicesManager manager = manager();
        // The status is 200; only the configuration's checkError turns it into an error.
        manager.addRequest(request(Request.Method.GET, "/refused", null), "T");
        assertEquals("refused", awaitError().getMessage());

        // The echo text is not JSON, so parseResponse throws JSONException, which arrives as
        // PARSE_ERROR.
        manager.addRequest(new CustomRequest<JSONObject>(Request.Method.GET, "/echo", null, answers::add, answers::add) {
            @Override
            protected Object parseResponse(String json) throws org.json.JSONException {
                return new JSONObject(json);
            }
        }, "T");
        assertEquals(WebServicesError.Error.PARSE_ERROR, awaitError().type);
    }

    @Test
    public void dummyResponsesAnswerWithoutNetwork() {
        configuration.setResponseCodification("ISO-8859-1");
        WebServicesManager manager = manager();
        CustomRequest<String> dummy = request(Request.Method.GET, "/dummy", null);
        // Answers from the map even though a live environment is selected.
        dummy.setUseDummyResponse(true);
        manager.addRequest(dummy, "T");
        assertEquals("{\"dummy\":true}", await());

        // Index -1 switches every request to dummy answers.
        manager.selectEnvironment(-1);
        CustomRequest<String> other = request(Request.Method.GET, "/echo", null);
        // Looks up "other" instead of the path; ISO-8859-1 on both ends keeps "ñ" intact.
        other.setDummyFileName("other");
        manager.addRequest(other, "T");
        assertEquals("other answer ñ", await());
        // "/echo" has no entry, so the default error message is delivered.
        manager.addRequest(request(Request.Method.GET, "/echo", null), "T");
        assertEquals(configuration.getDEFAULT_REQUEST_ERROR_MESSAGE(), awaitError().getMessage());
    }

    @Test
    public void parallelRequestIsAnswered() {
        // A parallel request reaches the same listeners as a queued one.
        manager().addParallelRequest(request(Request.Method.GET, "/parallel", null), "T");
        assertTrue(((String) await()).startsWith("GET /parallel|"));
    }

    @Test
    public void parallelListCallsListenerWhenAllFinish() {
        int[] finished = {0};
        // Counts onFinish calls.
        CustomRequestParallelList list = new CustomRequestParallelList(() -> finished[0]++);
        list.add(request(Request.Method.GET, "/slow", null));
        list.add(request(Request.Method.GET, "/fast", null));
        manager().addParallelRequestList(list, "T");
        // /fast answers first because the server has a thread pool; the list is not finished yet.
        assertTrue(((String) await()).startsWith("GET /fast"));
        assertEquals(0, finished[0]);
        assertTrue(((String) await()).startsWith("GET /slow"));
        // One more idle is needed before onFinish has run after the last answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished[0]);
    }

    @Test
    public void cancelRequestCancelsOnlyItsTag() {
        WebServicesManager manager = manager();
        manager.addRequest(request(Request.Method.GET, "/slow", null), "CANCELLED");
        manager.addRequest(request(Request.Method.GET, "/kept", null), "KEPT");
        // Cancelling by tag while /slow is still sleeping delivers CancelError to that request,
        // and the KEPT request still answers.
        manager.cancelRequest("CANCELLED");
        assertTrue(await() instanceof CancelError);
        assertTrue(((String) await()).startsWith("GET /kept"));
    }

    @Test
    public void configureEnvironmentSelectsAndStoresChoice() {
        String[] selected = {null};
        // Opens the environment picker and reports the chosen name.
        manager().configureEnvironment(context, name -> selected[0] = name);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Three rows: DUMMY first, then the two environments, so row 2 is index 1, CLOSED.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals("DUMMY", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(2);
        assertEquals("CLOSED", selected[0]);
        // A toast shows the chosen URL.
        assertEquals(configuration.getENVIRONMENTS()[1], ShadowToast.getTextOfLatestToast());
        // A new manager restores the stored choice.
        manager();
        assertEquals("CLOSED", configuration.getEnvironmentName());
    }

    @Test
    public void logsGoToLogcatBufferAndDialog() {
        configuration.setSHOW_REQUEST_LOGS(true);
        WebServicesManager manager = manager();
        manager.addRequest(request(Request.Method.GET, "/logged", null), "T");
        await();
        // Response bodies are logged under the tag DATAMANAGER.
        assertTrue(ShadowLog.getLogsForTag("DATAMANAGER").stream().anyMatch(log -> log.msg.startsWith("GET /logged|")));
        CustomRequest<String> dummy = request(Request.Method.GET, "/dummy", null);
        dummy.setUseDummyResponse(true);
        manager.addRequest(dummy, "T");
        await();
        // The dummy body is logged pretty-printed with four-space indentation.
        assertTrue(ShadowLog.getLogsForTag("DATAMANAGER").stream().anyMatch(log -> log.msg.equals("{\n    \"dummy\": true\n}")));
        // Two entries for /logged, REQUEST and RESPONSE, and one from the dummy request.
        assertEquals(3, configuration.bufferLog.size());
        manager.showLog(context);
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Entries are joined in order, so the first request's REQUEST entry comes first.
        assertTrue(shown.startsWith("REQUEST: /logged") && shown.contains("RESPONSE: /logged\nGET /logged|"));
    }

    @Test
    public void logFileIsEmptiedAndWritten() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), configuration.getFILE_LOG());
        // Pre-filled with "old" to check that it is gone from the written file.
        Files.writeString(log.toPath(), "old\n");
        configuration.setSHOW_REQUEST_LOGS_FILE(true);
        WebServicesManager manager = manager();
        manager.addRequest(request(Request.Method.POST, "/file", "body"), "T");
        await();
        manager.addRequest(request(Request.Method.GET, "/error", null), "T");
        await();
        String written = Files.readString(log.toPath());
        // File entries differ from bufferLog: the POST body follows the URL directly, as in
        // "/filebody", the URL sits on the line after "RESPONSE:", and the 500 answer appears
        // after "ERROR:".
        assertTrue(written, written.startsWith("REQUEST: /filebody\nRESPONSE: \n/file\nPOST /file|") && written.contains("ERROR:  GET /error|"));
    }

    @Test
    public void certifiedIsInstalledForHttpsAndNoCertifiedRestoresDefault() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loads the local server's key pair from the test resource /server.p12.
        keyStore.load(getClass().getResourceAsStream("/server.p12"), "password".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "password".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        startServer(https);
        // Saved so the finally block can restore the process-wide factory for other tests.
        SSLSocketFactory platformDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            configuration.setENVIRONMENTS(new String[]{"https://127.0.0.1:" + https.getAddress().getPort()});
            // Empty checks let the local server's certificate pass.
            configuration.setCertified(new BaseCertified() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            });
            WebServicesManager manager = manager();
            manager.addRequest(request(Request.Method.GET, "/secure", null), "T");
            assertTrue(((String) await()).startsWith("GET /secure|"));
            // The manager has replaced the default factory with one built on this trust manager.
            assertNotSame(platformDefault, HttpsURLConnection.getDefaultSSLSocketFactory());

            // Without a certified, selecting the environment again restores the platform factory,
            // so the handshake with the local certificate fails.
            configuration.setCertified(null);
            manager.selectEnvironment(0);
            manager.addRequest(request(Request.Method.GET, "/secure", null), "T");
            assertTrue(await() instanceof WebServicesError);
            assertEquals(platformDefault, HttpsURLConnection.getDefaultSSLSocketFactory());
        } finally {
            https.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(platformDefault);
        }
    }

    @Test
    public void savedCookiesAreSentBack() {
        configuration.setSAVECOOKIES(true);
        WebServicesManager manager = manager();
        manager.addRequest(request(Request.Method.GET, "/first", null), "T");
        // The first request carries no Cookie header, so the echo shows null.
        assertTrue(((String) await()).contains("|null|"));
        manager.addRequest(request(Request.Method.GET, "/second", null), "T");
        // The session=42 set by the first answer is sent back.
        assertTrue(((String) await()).contains("|session=42|"));
    }

    @Test
    public void multipartSendsFieldsAndFiles() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.writeString(file.toPath(), "file content");
        MultipartRequest<String> multipart = new MultipartRequest<>(Request.Method.POST, "/upload", answers::add, answers::add);
        multipart.setParams(Map.of("field", "value"));
        multipart.addFile("document", file);
        manager().addRequest(multipart, "T");
        String answer = (String) await();
        // The Content-Type carries this request's boundary.
        assertTrue(answer.startsWith("POST /upload|multipart/form-data; boundary="));
        assertTrue(answer.contains("name=\"field\"\r\n\r\nvalue\r\n"));
        // The file part carries its name and the application/octet-stream type, then the raw
        // content.
        assertTrue(answer.contains("name=\"document\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\nfile content\r\n"));
    }
}
