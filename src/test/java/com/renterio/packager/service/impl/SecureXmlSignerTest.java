package com.renterio.packager.service.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renterio.packager.Constants;
import com.renterio.packager.TestKeys;
import com.renterio.packager.service.util.KeyStoreUtils;

import java.security.PrivateKey;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.Test;
import org.w3c.dom.Document;

public class SecureXmlSignerTest {

    private static boolean validates(String signedXml) throws Exception {
        Document doc = TestKeys.parse(signedXml);
        DOMValidateContext context = new DOMValidateContext(TestKeys.senderCert().getPublicKey(),
            doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    @Test
    public void signatureValidatesUntilPayloadChanges() throws Exception {
        PrivateKey key = KeyStoreUtils.getPrivateKey("jks", Constants.KEYSTORE, Constants.KEYSTORE_PASS,
                                                     Constants.KEYSTORE_PASS, Constants.KEYSTORE_KEY);
        String signed = new SecureXmlSigner().signXML(SecurePackagerServiceImplTest.XML, key);

        assertTrue(validates(signed));
        assertFalse(validates(signed.replace("15000.00", "15000.01")));
    }
}
