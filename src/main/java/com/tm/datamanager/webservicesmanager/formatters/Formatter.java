package com.tm.datamanager.webservicesmanager.formatters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Formatter {

    /**
     * Indenta el texto si es un objeto o un array JSON, si no lo devuelve tal cual
     *
     * @param text
     * @return
     */
    public static String toPrettyString(String text) {
        try {
            String trimmed = text.trim();
            // Only a leading brace or bracket after trimming is tried. For example, " {\"a\":1}"
            // comes back indented by four spaces, and "abc" comes back unchanged.
            if(trimmed.startsWith("{")){
                return new JSONObject(trimmed).toString(4);
            }else if(trimmed.startsWith("[")){
                return new JSONArray(trimmed).toString(4);
            }
        } catch (JSONException e) {
            // no es JSON: se muestra tal cual
        }
        // Returns the original, untrimmed text.
        return text;
    }
}
