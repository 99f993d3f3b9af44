/*
 * Builds services and keys for tests from the keystore constants. params fills the six SENDER_ and
 * RECEIVER_ keystore entries, always taking the receiver half from the KEYSTORE_USA constants.
 * receiverService uses those constants for both halves and adds the sender's certificate through
 * the two-argument initialize. assertSameDocument compares XML as DOM trees rather than as text.
 */
package com.renterio.packager;

import static org.junit.Assert.assertTrue;

import com.renterio.packager.service.SecurePackagerService;
import com.renterio.packager.service.impl.SecurePackagerServiceImpl;
import com.renterio.packager.service.util.KeyStoreUtils;

import java.io.StringReader;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Test helpers over the stand-in keystores that settings.cfg names.
 */
public final class TestKeys {

    private TestKeys() {}

    /**
     * Service parameters with the given sender keystore and irs.jks as the receiver.
     */
    private static Map<String, String> params(String store, String pass, String alias) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("SENDER_KEYSTORE", store);
        params.put("SENDER_KEYSTORE_PASS", pass);
        params.put("SENDER_KEYSTORE_KEY", alias);
        params.put("RECEIVER_KEYSTORE", Constants.KEYSTORE_USA);
        params.put("RECEIVER_KEYSTORE_PASS", Constants.KEYSTORE_USA_PASS);
        params.put("RECEIVER_KEYSTORE_KEY", Constants.KEYSTORE_USA_KEY);
        return params;
    }

    public static Map<String, String> senderParams() {
        return params(Constants.KEYSTORE, Constants.KEYSTORE_PASS, Constants.KEYSTORE_KEY);
    }

    /**
     * The receiver's service: its own (irs.jks) private key, and the sender's certificate.
     */
    public static SecurePackagerService receiverService() throws Exception {
        SecurePackagerService service = new SecurePackagerServiceImpl();
        // Only the sender entries differ from senderParams: here they also take the KEYSTORE_USA
        // constants, so both halves name the same keystore.
        service.initialize(params(Constants.KEYSTORE_USA, Constants.KEYSTORE_USA_PASS, Constants.KEYSTORE_USA_KEY),
                           senderCert());
        return service;
    }

    public static X509Certificate senderCert() throws Exception {
        // The certificate is read under the same alias as the sender's private key entry.
        return KeyStoreUtils.getCert("jks", Constants.KEYSTORE, Constants.KEYSTORE_PASS, Constants.KEYSTORE_KEY);
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Namespace awareness makes isEqualNode compare namespace URIs and local names, so the
        // prefixed and default namespaces both count.
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Asserts that the bytes hold the same document as the XML: elements, attributes,
     * namespaces and text.
     */
    public static void assertSameDocument(String expected, byte[] actual) throws Exception {
        String xml = new String(actual, "UTF-8");
        // isEqualNode also compares whitespace text nodes, so reindented output fails. Comparing
        // document elements leaves out the XML declaration and its encoding. The actual XML is
        // shown as the failure message.
        assertTrue(xml, parse(expected).getDocumentElement().isEqualNode(parse(xml).getDocumentElement()));
    }
}
