/*
 * Registers a PKCS#11 security provider configured for a card library and opens its key store on
 * demand. The constructors build an inline configuration text and derive a provider from the JDK's
 * SunPKCS11 provider. They then insert it into the provider list, first removing any provider
 * already registered under the same name. getKeystore loads the PKCS11 key store from that
 * provider with the given PIN once and returns the same instance on later calls.
 */
package fr.raltara.segur.lps;

import fr.raltara.segur.util.SystemUtil;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;

public class CartePSWithSunPkcs11 extends AssertionPSBuilder {

    private static Logger log = Logger.getLogger(CartePSWithSunPkcs11.class);

    private KeyStore keystore;
    private Provider provider;

    /**
     * This is evaluated when the class is initialized, and SystemUtil.getLibraryPath throws on
     * systems other than Windows or macOS, so class initialization fails there.
     */
    private static final String DEFAULT_LIBRARY = SystemUtil.getLibraryPath();

    public CartePSWithSunPkcs11() {
        this(null);
    }

    public CartePSWithSunPkcs11(String library) {
        // A null library falls back to the platform default path.
        this(library == null ? DEFAULT_LIBRARY : library, "cps_pksc11", "CPS Cryptoki Library");
    }

    public CartePSWithSunPkcs11(String library, String name, String description) {
        // pname holds the whole configuration text rather than a name: library=<path>,
        // name=cps_pksc11, the description and showInfo=true, on separate lines.
        String pname = providerName(library, name);
        if (log.isDebugEnabled()) {
            log.debug(pname);
        }
        // A ProviderException from configure is logged as a likely 32/64-bit mismatch with the
        // library and rethrown, so no half-built instance is returned.
        try {
            // The provider reads its configuration as key=value lines; "--" marks them as inline text.
            provider = Security.getProvider("SunPKCS11").configure("--" + pname);
        } catch (ProviderException e) {
            log.error("Problème de compatibilité entre la version de la JVM et la version de la Cryptolib (32 bits / 64 bits ?)");
            throw e;
        }

        // insertProviderAt does nothing when a provider of that name is already installed, so any
        // previous registration is removed first to make the new configuration take effect.
        if (Security.getProvider(provider.getName()) != null) {
            Security.removeProvider(provider.getName());
        }

        Security.insertProviderAt(provider, 0);
    }

    private String providerName(String library, String name) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("library=").append(library).append("\n");
        buffer.append("name=").append(name).append("\n");
        buffer.append("description=").append("CPS Cryptoki Library").append("\n");
        buffer.append("showInfo=true");
        return buffer.toString();
    }

    /**
     * The key store is loaded lazily and cached, so only the first call's pwd is used; later calls
     * return the cached instance whatever password they pass.
     */
    public KeyStore getKeystore(String pwd) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException,
            CertificateException, IOException {
        if (keystore == null) {
            if (log.isDebugEnabled()) {
                log.debug(">>getKeystore");
            }
            log.warn("-DEB- Lecture Keystore CPS");
            if (log.isDebugEnabled()) {
                log.debug("<<getKeystore");
            }
            // Requesting the PKCS11 type from this provider by name ties the key store to the card
            // library configured in the constructor; load takes no stream, only the PIN.
            keystore = KeyStore.getInstance("PKCS11", provider.getName());
            keystore.load(null, pwd.toCharArray());
            log.warn("-FIN- Lecture Keystore CPS");
        }
        return keystore;
    }

}
