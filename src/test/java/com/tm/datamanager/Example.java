/*
 * Shows the minimal client setup: start a local HTTP server answering /hello, init DataManager,
 * configure one environment, build a WebServicesManager with a dummy map, and send the same GET
 * once to the real environment and once in dummy mode. Each answer is printed with the selected
 * environment name. Answers are delivered on the main thread, so the loop idles Robolectric's main
 * looper until a listener sets the flag.
 */
package com.tm.datamanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.sun.net.httpserver.HttpServer;
import com.tm.datamanager.webservicesmanager.WebServicesManager;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.HashMap;

/** The shortest caller, as an app writes it; Robolectric plays the Android runtime. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the
        // environment URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", exchange -> {
            byte[] answer = "{\"hello\":\"world\"}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();

        Context context = RuntimeEnvironment.getApplication();
        // Comes before the manager is built, since the manager reads the stored environment index
        // when it is constructed.
        DataManager.init(context);
        WebServicesConfiguration configuration = new WebServicesConfiguration();
        configuration.setENVIRONMENTS(new String[]{"http://127.0.0.1:" + server.getAddress().getPort()});
        configuration.setENVIRONMENTS_NAMES(new String[]{"LOCAL"});
        HashMap<String, String> dummyResponses = new HashMap<>();
        // Keyed by the request path, so the dummy pass answers {"hello":"dummy"} without
        // contacting the server.
        dummyResponses.put("/hello", "{\"hello\":\"dummy\"}");
        WebServicesManager manager = new WebServicesManager(context, configuration, dummyResponses);

        // A one-element array, so the lambdas can change it.
        boolean[] answered = {false};
        Response.Listener<String> listener = response -> {
            System.out.println(configuration.getEnvironmentName() + ": " + response);
            answered[0] = true;
        };
        Response.ErrorListener errorListener = error -> {
            System.out.println("error: " + error.getMessage());
            answered[0] = true;
        };
        for (int environment : new int[]{0, -1}) {  // the first environment, then DUMMY
            manager.selectEnvironment(environment);
            answered[0] = false;
            manager.addRequest(new CustomRequest<>(Request.Method.GET, "/hello", null, listener, errorListener), "EXAMPLE");
            while (!answered[0]) {  // the answer is delivered on the main thread
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        server.stop(0);
    }
}
