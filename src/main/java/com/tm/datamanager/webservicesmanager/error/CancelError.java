/*
 * Marker error that a cancelled request's error listener receives.
 */
package com.tm.datamanager.webservicesmanager.error;

import com.android.volley.VolleyError;

public class CancelError extends VolleyError {
}
