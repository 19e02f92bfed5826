/*
 * Loads a PKCS#12 file on login and keeps the certificate and key of one entry in fields that the
 * getters then return; before login, both getters return null.
 */
package fr.raltara.segur.pkcs12;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Opens a PKCS#12 file and gives the certificate and private key of its first entry.
 */
public class Pkcs12Impl {

    private X509Certificate certificate;
    private PrivateKey key;

    public void login(String path, String password) throws GeneralSecurityException, IOException {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keystore.load(in, password.toCharArray());
        }
        // The first alias the enumeration yields is taken. An empty store makes nextElement throw
        // NoSuchElementException, and with several entries the one picked depends on the
        // keystore's order.
        String alias = keystore.aliases().nextElement();
        certificate = (X509Certificate) keystore.getCertificate(alias);
        // The file password is reused as the entry password, so a key protected by a different
        // password cannot be recovered here.
        key = (PrivateKey) keystore.getKey(alias, password.toCharArray());
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getKey() {
        return key;
    }
}
