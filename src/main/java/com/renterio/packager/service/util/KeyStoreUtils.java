package com.renterio.packager.service.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Static helper methods to read keys and certificates from keystore files.
 */
public class KeyStoreUtils {

    private KeyStoreUtils() {}

    /**
     * Reads a private key from a keystore file.
     *
     * @param type
     *            Keystore type, e.g. "jks".
     * @param path
     *            Path to the keystore file.
     * @param storePass
     *            Keystore password.
     * @param keyPass
     *            Password of the private key.
     * @param alias
     *            Alias of the private key entry.
     * @return The private key.
     * @throws Exception
     *             If the keystore or the key cannot be read.
     */
    public static PrivateKey getPrivateKey(String type, String path, String storePass, String keyPass,
                                           String alias) throws Exception {
        return (PrivateKey) load(type, path, storePass).getKey(alias, keyPass.toCharArray());
    }

    /**
     * Reads a certificate from a keystore file.
     *
     * @param type
     *            Keystore type, e.g. "jks".
     * @param path
     *            Path to the keystore file.
     * @param storePass
     *            Keystore password.
     * @param alias
     *            Alias of the certificate entry.
     * @return The certificate.
     * @throws Exception
     *             If the keystore or the certificate cannot be read.
     */
    public static X509Certificate getCert(String type, String path, String storePass, String alias)
        throws Exception {
        return (X509Certificate) load(type, path, storePass).getCertificate(alias);
    }

    private static KeyStore load(String type, String path, String storePass) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        InputStream is = new FileInputStream(path);
        try {
            ks.load(is, storePass.toCharArray());
        } finally {
            is.close();
        }
        return ks;
    }
}
