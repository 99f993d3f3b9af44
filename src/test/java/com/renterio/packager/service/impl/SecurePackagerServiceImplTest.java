/*
 * Exercises SecurePackagerServiceImpl through pack and unpack. A package for the receiver must
 * hold exactly one payload entry and one key entry named by the identifiers, and it must open with
 * the receiver's keys. A service given the sender's own certificate must open its own package.
 * Each malformed or misaddressed package must fail with a given error code. Packages travel as
 * Base64 strings throughout.
 */
package com.renterio.packager.service.impl;

import static com.renterio.packager.TestKeys.assertSameDocument;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renterio.packager.TestKeys;
import com.renterio.packager.model.SecurePackagerResult;
import com.renterio.packager.service.SecurePackagerService;
import com.renterio.packager.service.util.EncryptionUtils;
import com.renterio.packager.service.util.IOUtils;
import com.renterio.packager.service.util.ZipUtils;
import com.renterio.packager.service.util.exception.SecurePackagerException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class SecurePackagerServiceImplTest {

    /**
     * The non-ASCII character, the escaped ampersand, and the prefixed and default namespaces must
     * all survive the round trip. SecureXmlSignerTest reuses this document.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<r:Report xmlns:r=\"urn:example:report\" xmlns=\"urn:example:default\">\n"
        + "  <r:Record id=\"1\"><Name>Jos\u00e9 &amp; Co</Name><Balance>15000.00</Balance></r:Record>\n"
        + "  <r:Record id=\"2\"><Name>Jane</Name><Balance>250.00</Balance></r:Record>\n"
        + "  <r:Record id=\"3\"><Name>John</Name><Balance>0.00</Balance></r:Record>\n"
        + "</r:Report>";
    /**
     * Fixed identifiers passed as sender and receiver; they reappear in the file id and in the zip
     * entry names.
     */
    private static final String SENDER_GIIN = "98Q96B.00000.LE.250";
    private static final String RECEIVER_GIIN = "000000.00000.TA.840";

    private static String base64(String xml) throws Exception {
        return Base64.getEncoder().encodeToString(xml.getBytes("UTF-8"));
    }

    private static SecurePackagerService sender() {
        SecurePackagerService service = new SecurePackagerServiceImpl();
        service.initialize(TestKeys.senderParams());
        return service;
    }

    @Test
    public void packForReceiverUnpacksWithReceiverKey() throws Exception {
        SecurePackagerResult res = sender().pack(base64(XML), SENDER_GIIN, RECEIVER_GIIN);

        // The file id must be eight digits, T, nine digits, Z, an underscore, the sender
        // identifier with its dots escaped to match literally, and then .zip, ending for example
        // in _98Q96B.00000.LE.250.zip.
        assertTrue(res.getSenderFileId(),
                   res.getSenderFileId().matches("\\d{8}T\\d{9}Z_" + SENDER_GIIN.replace(".", "\\.") + "\\.zip"));
        Set<String> names = new HashSet<String>();
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(res.getPkg())));
        for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
            names.add(entry.getName());
        }
        // Comparing sets ignores entry order and fails on any third entry name.
        assertEquals(new HashSet<String>(Arrays.asList(SENDER_GIIN + "_Payload", RECEIVER_GIIN + "_Key")),
                     names);

        String payload = TestKeys.receiverService().unpack(res.getPkg()).getPayload();
        assertSameDocument(XML, Base64.getDecoder().decode(payload));
    }

    @Test
    public void packForGivenCertUnpacksOnSameService() throws Exception {
        SecurePackagerService service = new SecurePackagerServiceImpl();
        service.initialize(TestKeys.senderParams(), TestKeys.senderCert());

        String pkg = service.pack(base64(XML), SENDER_GIIN, RECEIVER_GIIN).getPkg();

        assertSameDocument(XML, Base64.getDecoder().decode(service.unpack(pkg).getPayload()));
    }

    @Test
    public void unpackRejectsBadPackages() throws Exception {
        SecurePackagerService service = sender();
        // An AES key encrypted with the sender certificate's public key, used below as the key
        // entry of the last bad package.
        InputStream wrongSizeKey = EncryptionUtils.encryptAESKey(EncryptionUtils.generateAESKey(),
                                                                 TestKeys.senderCert().getPublicKey());

        // Text that is not a zip, or a zip lacking either the payload or the key entry, must each
        // give NDP.
        assertUnpackFails(service, base64("not a zip"), "NDP");
        assertUnpackFails(service, zip(Collections.singletonMap("X_Key", stream("key"))), "NDP");
        assertUnpackFails(service, zip(Collections.singletonMap("X_Payload", stream("payload"))), "NDP");
        // A valid package addressed to the receiver but opened with the sender's service must give
        // NDC.
        assertUnpackFails(service, sender().pack(base64(XML), SENDER_GIIN, RECEIVER_GIIN).getPkg(), "NDC");
        SecurePackagerService selfSigned = new SecurePackagerServiceImpl();
        selfSigned.initialize(TestKeys.senderParams(), TestKeys.senderCert());
        // A package from a service initialized with the sender certificate, opened by one
        // initialized without it, must give NSC.
        assertUnpackFails(service, selfSigned.pack(base64(XML), SENDER_GIIN, RECEIVER_GIIN).getPkg(), "NSC");
        Map<String, InputStream> entries = new HashMap<String, InputStream>();
        entries.put("X_Payload", stream("payload"));
        entries.put("X_Key", wrongSizeKey);
        // Both entries are present, but the payload is plain text and the key is the encrypted AES
        // key above; this must give NKS.
        assertUnpackFails(service, zip(entries), "NKS");
    }

    private static InputStream stream(String s) throws Exception {
        return IOUtils.toInputStream(s);
    }

    private static String zip(Map<String, InputStream> entries) throws Exception {
        // The built zip is read fully and Base64-encoded, the form unpack takes.
        return Base64.getEncoder().encodeToString(IOUtils.toByteArray(ZipUtils.createZipFile(entries, "test")));
    }

    private static void assertUnpackFails(SecurePackagerService service, String pkg, String code) {
        try {
            service.unpack(pkg);
            // fail throws AssertionError, which the catch below does not take, so a package that
            // unpacks cleanly fails the test.
            fail("expected " + code);
        } catch (SecurePackagerException ex) {
            assertEquals(ex.getMessage(), code, ex.getErrorCode());
        }
    }
}
