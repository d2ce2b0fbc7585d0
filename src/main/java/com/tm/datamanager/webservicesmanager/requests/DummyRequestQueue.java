/*
 * Replaces the Volley queue in dummy mode: add answers each request at once from
 * DummyResponses.DUMMY_RESPONSES, keyed by the request's dummy file name, and then tells every
 * registered finished-listener. Nothing in add touches the network, and the request is delivered
 * on the caller's thread.
 */
package com.tm.datamanager.webservicesmanager.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.tm.datamanager.webservicesmanager.configurations.DummyResponses;
import com.tm.datamanager.webservicesmanager.error.WebServicesError;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Cola que responde al momento con las respuestas de DummyResponses, sin ir a la red
 */
public class DummyRequestQueue extends RequestQueue {

    /**
     * Held here because the overridden add never passes requests to the parent queue, so the
     * parent would not report them as finished.
     */
    private ArrayList<RequestFinishedListener> requestFinishedListeners = new ArrayList<>();

    public DummyRequestQueue(Context context) {
        super(new NoCache(), new BasicNetwork(new HurlStack()));
    }

    @Override
    public <T> Request<T> add(Request<T> request) {
        // Any Request that is not a CustomRequest throws ClassCastException.
        CustomRequest customRequest = (CustomRequest) request;
        String response = DummyResponses.DUMMY_RESPONSES.get(customRequest.getDummyFileName());
        if(response == null){
            // A name with no entry delivers the configured default error message, as the test's
            // unmapped "/echo" request shows.
            customRequest.deliverError(new WebServicesError(customRequest.configuration.getDEFAULT_REQUEST_ERROR_MESSAGE()));
        }else{
            // se codifica como la configuración va a leerla
            String codification = customRequest.configuration.getResponseCodification();
            // Encoding with the configured charset lets the request decode the bytes back the same
            // way; with ISO-8859-1, "other answer ñ" survives the round trip.
            customRequest.bridgeToParseNetWorkResponse(new NetworkResponse(codification == null ? response.getBytes() : response.getBytes(Charset.forName(codification))));
        }
        // Runs after delivery, for failed lookups as well as successful ones.
        for(RequestFinishedListener listener : requestFinishedListeners){
            listener.onRequestFinished(request);
        }
        return request;
    }

    @Override
    public <T> void addRequestFinishedListener(RequestFinishedListener<T> listener) {
        requestFinishedListeners.add(listener);
    }
}
