/*
 * Rewrites response text before delivery, as the test's prefixing transformer shows.
 */
package com.tm.datamanager.webservicesmanager.formatters;

public interface ResponseTransformer {
    String transform(String json);
}
