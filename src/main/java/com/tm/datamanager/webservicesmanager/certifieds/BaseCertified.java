/*
 * Base for app-supplied X509 trust managers: the subclass's checks decide which server
 * certificates pass, and allowAllSSL makes them govern HTTPS connections.
 */
package com.tm.datamanager.webservicesmanager.certifieds;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public abstract class BaseCertified implements X509TrustManager {

    /**
     * Instala este TrustManager en la factoría SSL por defecto, que usan las peticiones https
     */
    public void allowAllSSL() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{this}, null);
            // The default is static and process-wide, so HttpsURLConnection instances created
            // afterwards use this factory unless given their own.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // If TLS is unavailable or init fails, the previous default factory stays.
            e.printStackTrace();
        }
    }
}
