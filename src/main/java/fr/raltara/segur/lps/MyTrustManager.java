/*
 * Implements the X509TrustManager callbacks that JSSE consults for client and server certificate
 * chains during a TLS handshake.
 */
package fr.raltara.segur.lps;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager installed by GetINS: no trust store is named, so the server's chain is accepted.
 */
public class MyTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The interface requires a non-null array; an empty one lists no issuer.
        return new X509Certificate[0];
    }
}
