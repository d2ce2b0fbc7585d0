/*
 * Builds a multipart/form-data body in memory: each param becomes a text field, each added file
 * becomes a binary part carrying its file name, and a closing boundary ends the body.
 * getBodyContentType and getBody read the same boundary field, so the header matches the
 * separators.
 */
package com.tm.datamanager.webservicesmanager.requests;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Petición multipart/form-data: los params como campos y los ficheros como partes
 */
public class MultipartRequest<T> extends CustomRequest<T> {

    /**
     * Fixed for the life of the request; the timestamp suffix makes it differ between requests
     * created at different milliseconds.
     */
    private final String boundary = "DATAMANAGER" + System.currentTimeMillis();
    /**
     * Parts keep the order in which files were added; adding the same name again replaces the
     * earlier file.
     */
    private Map<String, File> files = new LinkedHashMap<>();

    public MultipartRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // No body string is passed because getBody builds the content itself.
        super(method, url, null, listener, errorListener);
    }

    public void addFile(String name, File file) {
        files.put(name, file);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            if(getParams() != null){
                for (Map.Entry<String, String> param : getParams().entrySet()) {
                    // Field values go in as raw UTF-8 text, not URL-encoded.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            for (Map.Entry<String, File> file : files.entrySet()) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\"" + file.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                // Each file is read whole into memory; an IOException ends the loop and the body
                // is returned without its closing boundary.
                body.write(Files.readAllBytes(file.getValue().toPath()));
                body.write("\r\n".getBytes("UTF-8"));
            }
            // The boundary with a trailing "--" marks the end of the multipart body.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body.toByteArray();
    }
}
