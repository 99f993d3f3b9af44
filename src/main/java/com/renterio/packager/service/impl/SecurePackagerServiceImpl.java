/*
 * Adapts SecurePackager to the service interface by keeping the key material it needs between
 * calls. initialize creates the packager and loads the sender private key from a JKS keystore. It
 * takes the recipient certificate either from a second keystore or from the caller. pack and
 * unpack reuse these fields, so they depend on an earlier initialize call.
 */
package com.renterio.packager.service.impl;

import com.renterio.packager.model.SecurePackagerResult;
import com.renterio.packager.model.SecureUnpackerResult;
import com.renterio.packager.service.SecurePackagerService;
import com.renterio.packager.service.util.KeyStoreUtils;
import com.renterio.packager.service.util.exception.SecurePackagerException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

public class SecurePackagerServiceImpl implements SecurePackagerService {

    private SecurePackager pkger;
    private PrivateKey senderSigKey;
    private X509Certificate receiverCert;

    @Override
    public void initialize(Map<String, String> params) {
        try {
            pkger = new SecurePackager();
            senderSigKey =
                    KeyStoreUtils.getPrivateKey("jks", params.get("SENDER_KEYSTORE"), params.get("SENDER_KEYSTORE_PASS"),
                        params.get("SENDER_KEYSTORE_PASS"), params.get("SENDER_KEYSTORE_KEY"));

            receiverCert =
                    KeyStoreUtils.getCert("jks", params.get("RECEIVER_KEYSTORE"), params.get("RECEIVER_KEYSTORE_PASS"),
                        params.get("RECEIVER_KEYSTORE_KEY"));
        } catch (Exception ex) {
            // Any loading failure is rethrown unchecked with its cause, so a bad path or password
            // stops construction of Main.
            throw new RuntimeException("Unable to initialize packager.", ex);
        }
    }

    @Override
    public void initialize(Map<String, String> params, X509Certificate cert) {
        try {
            pkger = new SecurePackager();
            senderSigKey =
                    KeyStoreUtils.getPrivateKey("jks", params.get("SENDER_KEYSTORE"), params.get("SENDER_KEYSTORE_PASS"),
                        params.get("SENDER_KEYSTORE_PASS"), params.get("SENDER_KEYSTORE_KEY"));
            // The caller's certificate is stored as given, without a keystore lookup.
            receiverCert = cert;
        } catch (Exception ex) {
            throw new RuntimeException("Unable to initialize packager.", ex);
        }
    }

    @Override
    public SecurePackagerResult pack(String base64xml, String senderGIIN, String receiverGIIN) {
        try {
            return pkger.signAndCreatePkg(base64xml, senderSigKey, senderGIIN, receiverGIIN, receiverCert);
        } catch (Exception ex) {
            // Checked exceptions from signing, zipping or encryption are wrapped, so pack declares
            // none.
            throw new RuntimeException("Unable to package data.", ex);
        }

    }

    @Override
    public SecureUnpackerResult unpack(String base64zip) throws SecurePackagerException {
        // Passes the loaded signing key as the private key that decrypts the AES key, and the
        // stored recipient certificate for the signature check.
        return pkger.unpack(base64zip, senderSigKey, receiverCert);
    }

}
