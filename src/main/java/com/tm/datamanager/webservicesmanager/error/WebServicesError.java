/*
 * Volley error carrying its own message, an optional failure category and the raw response.
 * getMessage returns only the field set here, so an error built from a response alone has a null
 * message until setMessage is called.
 */
package com.tm.datamanager.webservicesmanager.error;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class WebServicesError extends VolleyError {

    public enum Error {
        NETWORK_ERROR, SERVER_ERROR, AUTH_FAILURE_ERROR, NO_CONNECTION_ERROR, TIMEOUT_ERROR, PARSE_ERROR
    }

    /**
     * Null unless set by the two-argument constructor or directly; the tests read SERVER_ERROR,
     * TIMEOUT_ERROR, NO_CONNECTION_ERROR and PARSE_ERROR from it.
     */
    public Error type;
    private String message;
    private NetworkResponse responseData;

    public WebServicesError(NetworkResponse responseData) {
        super(responseData);
        this.responseData = responseData;
    }

    public WebServicesError(String message) {
        this.message = message;
    }

    public WebServicesError(String message, Error type) {
        this.message = message;
        this.type = type;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public NetworkResponse getResponseData() {
        return responseData;
    }

    public void setResponseData(NetworkResponse responseData) {
        this.responseData = responseData;
    }
}
