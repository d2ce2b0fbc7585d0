/*
 * Volley request whose URL, body, headers and logging are driven by a WebServicesConfiguration,
 * which must be set through setConfiguration before the request is sent or its URL is read. A
 * response is decoded with the configured charset, optionally transformed, logged, checked by
 * configuration.checkError and then passed to parseResponse, which subclasses override to build T.
 * Failures become WebServicesError values typed by Volley error class. The body is form-encoded
 * params when getParams returns any, otherwise the raw requestBody string, which for GET is
 * appended to the URL.
 */
package com.tm.datamanager.webservicesmanager.requests;

import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.error.CancelError;
import com.tm.datamanager.webservicesmanager.error.WebServicesError;
import com.tm.datamanager.webservicesmanager.formatters.Formatter;
import com.tm.datamanager.webservicesmanager.formatters.ResponseTransformer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;

public class CustomRequest <T> extends JsonRequest<T> {

    protected Response.Listener listener;
    protected Response.ErrorListener errorListener;
    protected Map<String, String> params;
    protected Map<String, String> headers;
    protected String requestBody;
    protected Request.Priority priority;
    /**
     * Constructor url argument as passed, without any environment prefix; it is also used in logs
     * and as the default dummy file name.
     */
    protected String path;
    /**
     * Full URL, set by the constructors that take an environment; otherwise it stays null until
     * getUrl fills it from the configuration, and it is not rebuilt after that.
     */
    protected String url;
    protected boolean encodeParams = true;
    protected static final String REQUEST_EXCEPTION = "REQUEST_EXCEPTION";
    protected static final String RESPONSE = "response";
    protected boolean useDummyResponse=false;
    protected String dummyFileName;
    protected String bodyContentType;
    protected WebServicesConfiguration configuration;
    protected ResponseTransformer responseTransformer;

    /**
     * With no environment argument, url stays null, so getUrl later puts
     * configuration.getEnvironment() in front of path.
     */
    public CustomRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method,url,requestBody, listener, errorListener);
        this.path = url;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public CustomRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Request.Priority priority) {
        super(method,url,requestBody, listener, errorListener);
        this.priority = priority;
        this.path = url;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;

    }

    /**
     * The environment is joined in front of url here and stored, so this request keeps that base
     * even if the selected environment changes later.
     */
    public CustomRequest(int method, String environment,String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method,environment+ url,requestBody, listener, errorListener);
        this.path = url;
        this.url = environment+url;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public CustomRequest(int method,String environment, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Request.Priority priority) {
        super(method, environment+url,requestBody, listener, errorListener);
        this.priority = priority;
        this.path = url;
        this.url = environment+url;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;

    }

    /**
     * A null parse result is dropped without notifying the listener.
     */
    protected void deliverResponse(T response) {
        if (response!=null){
            listener.onResponse(response);
        }
    }

    public void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error);
    }

    /**
     * Comprobación de errores de respuesta
     *
     * @param volleyError
     * @return
     */
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Builds a WebServicesError from the response body when there is one, otherwise from the
        // error message, so configuration.checkError can recognise app-level errors in that text.
        // The HTTP response is then attached, a missing message falls back to the configured
        // default, and the type is set by Volley error class. NoConnectionError is tested before
        // NetworkError because it is a subclass of it; other error classes keep whatever type
        // checkError or the constructor set.
        volleyError.printStackTrace();
        String error="";
        WebServicesError webServicesError=null;
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            error = new String(volleyError.networkResponse.data);
            webServicesError = configuration.checkError(error);
        }else if(volleyError.getMessage() != null){
            error = volleyError.getMessage();
            webServicesError = configuration.checkError(error);
        }
        if(configuration.isSHOW_REQUEST_LOGS()){
            Log.e("DATAMANAGER","ERROR: ");
            printLog(error);
            configuration.addToBufferLog(error,"RESPONSE ERROR",super.getUrl());
        }
        if(configuration.isSHOW_REQUEST_LOGS_FILE()){
            writeLogInFile("ERROR:  " + error);
        }
        if(volleyError.networkResponse!=null){
            if(webServicesError == null){
                webServicesError= new WebServicesError(volleyError.networkResponse);
            }else{
                webServicesError.setResponseData(volleyError.networkResponse);
            }
        }
        if(webServicesError == null){
            webServicesError = new WebServicesError(configuration.getDEFAULT_REQUEST_ERROR_MESSAGE());
        }else if(webServicesError.getMessage() == null){
            webServicesError.setMessage(configuration.getDEFAULT_REQUEST_ERROR_MESSAGE());
        }
        if(volleyError instanceof NoConnectionError) {
            webServicesError.type = WebServicesError.Error.NO_CONNECTION_ERROR;
        } else if(volleyError instanceof NetworkError) {
            webServicesError.type = WebServicesError.Error.NETWORK_ERROR;
        } else if(volleyError instanceof ServerError) {
            webServicesError.type = WebServicesError.Error.SERVER_ERROR;
        } else if(volleyError instanceof AuthFailureError) {
            webServicesError.type = WebServicesError.Error.AUTH_FAILURE_ERROR;
        } else if(volleyError instanceof TimeoutError) {
            webServicesError.type = WebServicesError.Error.TIMEOUT_ERROR;
        }
        return webServicesError;
    }

    /**
     * Parsing normal de los datos de respuesta
     *
     * @param response
     */
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Decodes with the configured charset, or the platform default when none is set, and
        // applies the optional transformer before logging, so logs show the transformed text.
        try {
            String json;
            if(configuration.getResponseCodification()==null){
                json = new String(response.data);
            }else{
                json = new String(response.data,configuration.getResponseCodification());
            }
            if(responseTransformer != null){
                json = responseTransformer.transform(json);
            }
            if(configuration.isSHOW_REQUEST_LOGS()){
                Log.e("DATAMANAGER","RESPONSE: ");
                printLog(path);
                printLog(json);
                configuration.addToBufferLog(json,"RESPONSE",super.getUrl());
            }
            if(configuration.isSHOW_REQUEST_LOGS_FILE()) {
                writeLogInFile("RESPONSE: ");
                writeLogInFile(path);
                writeLogInFile(json);
            }
            // A body that checkError flags becomes an error even though the HTTP call succeeded.
            WebServicesError error = configuration.checkError(json);
            if (error != null){
                return Response.error(error);
            }
            return Response.success((T) parseResponse(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch(Exception e){
            e.printStackTrace();
            return Response.error(new WebServicesError(configuration.getDEFAULT_REQUEST_ERROR_MESSAGE(), WebServicesError.Error.PARSE_ERROR));
        }
    }

    /**
     * Generamos el objeto que va a contener la respuesta
     *
     * @param json
     * @return
     * @throws JSONException
     */
    protected Object parseResponse(String json) throws JSONException {
        // The base version returns the raw text, so T is String unless a subclass overrides this.
        return json;
    }

    public void printRequest(){
        if(configuration.isSHOW_REQUEST_LOGS()) {
            Log.e("DATAMANAGER", "REQUEST: ");
            // Multipart bodies are not logged as text.
            if (!(this instanceof MultipartRequest)) {
                printLog(path + bodyToString());
                configuration.addToBufferLog(bodyToString(),"REQUEST",super.getUrl());
            }
        }
        if(configuration.isSHOW_REQUEST_LOGS_FILE()){
            if (!(this instanceof MultipartRequest)) {
                writeLogInFile("REQUEST: "+path + bodyToString());
            }
        }
    }

    private String bodyToString() {
        byte[] body = getBody();
        // Goes through getBody, so the logged body is the encoded params when there are any, not
        // requestBody.
        return body == null ? "" : new String(body);
    }

    public void printLog(String text) {
        String msg = Formatter.toPrettyString(text);
        // Logcat truncates long lines, so the pretty-printed text is written in 4000-character
        // chunks; for example, 9000 characters are logged as 0–4000, 4000–8000 and 8000–9000. The
        // do-while still logs one empty line for empty text.
        int index = 0, chunkSize = 4000;
        do {
            Log.e("DATAMANAGER", msg.substring(index, index + chunkSize >= msg.length() ? msg.length() : index + chunkSize));
            index += chunkSize;
        } while (index < msg.length());
    }

    public void bridgeToParseNetWorkResponse(NetworkResponse response) {
        // Runs the same parse and delivery a Volley dispatch would, synchronously on the caller's
        // thread, for a NetworkResponse the caller supplies directly.
        Response resp = parseNetworkResponse(response);
        if (resp.error != null){
            deliverError(resp.error);
        }else{
            deliverResponse((T)resp.result);
        }
    }

    public void writeLogInFile(String text){
        File root = Environment.getExternalStorageDirectory();
        File log = new File(root.getAbsolutePath() +"/"+configuration.getFILE_LOG());
        FileWriter pw = null;
        try {
            // Append mode, so entries build up after the truncation done by WebServicesManager.
            // The file is opened and closed on every call, and an IOException is printed and
            // ignored.
            pw = new FileWriter(log,true);
            pw.append(text + "\n");
            pw.flush();
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Request.Priority getPriority() {
        // Priority is null when built by the constructors without one, and then Volley's default
        // is used.
        if (priority == null){
            return super.getPriority();
        }else{
            return priority;
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // Headers set through setHeaders win; if the parent's getHeaders throws, null is returned
        // instead of passing the exception on.
        Map<String,String> aux=null;
        try{
            if (headers!=null){
                aux =headers;
            } else {
                aux = super.getHeaders();
            }
        }catch (Exception e){
            aux = null;
        }
        return aux;
    }

    @Override
    public String getBodyContentType() {
        if(bodyContentType !=null){
            return bodyContentType;
        }else{
            return super.getBodyContentType();
        }
    }

    public void setBodyContentType(String bodyContentType) {
        this.bodyContentType = bodyContentType;
    }

    @Override
    public byte[] getBody() {
        // Non-null params take precedence: they are form-encoded and requestBody is ignored.
        // Otherwise requestBody is sent as UTF-8, or no body at all when it is null.
        if(getParams()!=null) {
            return encodeParameters(getParams());
        }else{
            try {
                return requestBody == null ? null : requestBody.getBytes("utf-8");
            } catch (UnsupportedEncodingException uee) {
                return null;
            }
        }
    }

    /**
     * Joins entries as key=value separated by '&' in the map's iteration order; for example, {a=1,
     * b=x y} with encoding on gives a=1&b=x+y. A null value is written as the text null in both
     * modes.
     */
    private byte[] encodeParameters(Map<String, String> params) {
        try {
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (postData.length() != 0) {
                    postData.append('&');
                }
                if(encodeParams){
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                }else{
                    postData.append(param.getKey());
                }
                postData.append('=');
                if(encodeParams){
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }else{
                    postData.append(param.getValue());
                }
            }
            return postData.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: utf-8", uee);
        }

    }


    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getParams() {
        // Params from setParams win; otherwise Volley's default is used, which is null unless a
        // subclass overrides it, so getBody falls back to requestBody. An AuthFailureError is
        // logged and null is returned.
        Map<String,String> aux=null;
        if (params!=null){
            aux =params;
        } else {
            try {
                aux = super.getParams();
            } catch (AuthFailureError e) {
                Log.e(REQUEST_EXCEPTION ,"Error en las cabeceras");
            }
        }
        return aux;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Response.Listener getListener() {
        return listener;
    }

    public void setListener(Response.Listener listener) {
        this.listener = listener;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getUrl() {
        // Needs the configuration set first when no environment was passed; the built URL is then
        // cached. For example, environment "base", path "/items" and a GET body "?id=3" give
        // "base/items?id=3".
        if(url == null){
            url=configuration.getEnvironment() + path;
        }
        if(getMethod() == Request.Method.GET){
            // GET requests carry the body as a query suffix
            return requestBody == null ? url : url + requestBody;
        }else{
            return url;
        }
    }

    @Override
    public void cancel() {
        // Besides cancelling, this calls the error listener at once with a CancelError, so callers
        // learn of the cancellation even though Volley delivers no result for cancelled requests.
        super.cancel();
        errorListener.onErrorResponse(new CancelError());
    }

    public String getDummyFileName() {
        // Without an explicit name, the path is used.
        if(dummyFileName == null){
            return getPath();
        }
        return dummyFileName;
    }

    public void setDummyFileName(String dummyFileName) {
        this.dummyFileName = dummyFileName;
    }

    public boolean useDummyResponse() {
        return useDummyResponse;
    }

    public void setUseDummyResponse(boolean useDummyResponse) {
        this.useDummyResponse = useDummyResponse;
    }

    public boolean isEncodeParams() {
        return encodeParams;
    }

    public void setEncodeParams(boolean encodeParams) {
        this.encodeParams = encodeParams;
    }

    public void setConfiguration(WebServicesConfiguration configuration) {
        this.configuration = configuration;
    }

    public ResponseTransformer getResponseTransformer() {
        return responseTransformer;
    }

    public void setResponseTransformer(ResponseTransformer responseTransformer) {
        this.responseTransformer = responseTransformer;
    }

}
