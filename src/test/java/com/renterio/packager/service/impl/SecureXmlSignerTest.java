/*
 * Signs the shared test XML with the sender's private key and checks it against the sender
 * certificate, before and after a value is altered.
 */
package com.renterio.packager.service.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renterio.packager.Constants;
import com.renterio.packager.TestKeys;
import com.renterio.packager.service.util.IOUtils;
import com.renterio.packager.service.util.KeyStoreUtils;

import java.security.PrivateKey;

import org.junit.Test;

public class SecureXmlSignerTest {

    private static boolean validates(String signedXml) throws Exception {
        return new SecureXmlSigner().validateSignature(IOUtils.toInputStream(signedXml),
                                                       TestKeys.senderCert().getPublicKey());
    }

    @Test
    public void signatureValidatesUntilPayloadChanges() throws Exception {
        // The keystore password also serves as the key password here.
        PrivateKey key = KeyStoreUtils.getPrivateKey("jks", Constants.KEYSTORE, Constants.KEYSTORE_PASS,
                                                     Constants.KEYSTORE_PASS, Constants.KEYSTORE_KEY);
        String signed = new SecureXmlSigner().signXML(SecurePackagerServiceImplTest.XML, key);

        assertTrue(validates(signed));
        // The changed balance lies inside the ds:Object that the Reference digests, so validation
        // must return false.
        assertFalse(validates(signed.replace("15000.00", "15000.01")));
    }
}
