/*
 * Wraps a chain and key given by the caller as an X509KeyManager for a client SSLContext. Every
 * client lookup answers with the single alias and with the same chain and key, whatever key type
 * or issuers the server asks for.
 */
package fr.raltara.segur.util;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Presents one certificate chain and its private key as the TLS client certificate.
 */
public class SSLKeyManagers implements X509KeyManager {

    private static final String ALIAS = "client";

    private final X509Certificate[] certificateChain;
    private final PrivateKey key;

    public SSLKeyManagers(X509Certificate[] certificateChain, PrivateKey key) {
        this.certificateChain = certificateChain;
        this.key = key;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // keyType and issuers are ignored, so this alias is offered even when the server asks for
        // a different key type or certificate authority.
        return new String[] { ALIAS };
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return ALIAS;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        // Null server aliases mean the manager offers no server credential; it only serves the
        // client side of a handshake.
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // The alias is not checked, so any name, not only the one handed out, yields this chain; a
        // null chain given to the constructor is returned as it is.
        return certificateChain;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return key;
    }
}
