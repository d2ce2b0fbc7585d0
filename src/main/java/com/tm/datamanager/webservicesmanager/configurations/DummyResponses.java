/*
 * Shared static map from dummy file name to canned response body.
 */
package com.tm.datamanager.webservicesmanager.configurations;

import java.util.HashMap;

public class DummyResponses {
    public static HashMap<String, String> DUMMY_RESPONSES = new HashMap<>();
}
