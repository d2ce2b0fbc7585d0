/*
 * Trust manager that accepts client and server certificate chains unless the auth type is exactly
 * "NO TRUSTED", reports no accepted issuers, and whose allowAllSSL restores a default HTTPS socket
 * factory passed in by WebServicesManager.setCertified.
 */
package com.tm.datamanager.webservicesmanager.certifieds;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class NoCertified extends BaseCertified {
    /**
     * Null until setDefaultSslSocketFactory supplies a factory; while it is null, allowAllSSL
     * leaves the current default untouched.
     */
    SSLSocketFactory defaultSslSocketFactory;

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        if(authType != null && authType.equals("NO TRUSTED")){
            throw new CertificateException();
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        if(authType != null && authType.equals("NO TRUSTED")){
            throw new CertificateException();
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    @Override
    public void allowAllSSL() {
        if (defaultSslSocketFactory !=null){
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslSocketFactory);
        }
    }

    public void setDefaultSslSocketFactory(SSLSocketFactory defaultSslSocketFactory) {
        this.defaultSslSocketFactory = defaultSslSocketFactory;
    }
}
