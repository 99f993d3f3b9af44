/*
 * Builds and opens signed, encrypted zip packages. Packing decodes Base64 XML, signs it with the
 * sender private key and zips it as one entry. It then AES-encrypts that zip with a fresh key,
 * encrypts the key for the recipient public key, and zips both results into an outer archive
 * returned as Base64. Unpacking reverses this: it splits the outer zip, recovers the AES key,
 * decrypts and unzips the payload, and checks the signature against a certificate. It returns the
 * XML with its signature removed, as Base64.
 */
package com.renterio.packager.service.impl;

import com.renterio.packager.model.SecurePackagerResult;
import com.renterio.packager.model.SecureUnpackerResult;
import com.renterio.packager.service.util.EncryptionUtils;
import com.renterio.packager.service.util.IOUtils;
import com.renterio.packager.service.util.ZipUtils;
import com.renterio.packager.service.util.exception.SecurePackagerErrors;
import com.renterio.packager.service.util.exception.SecurePackagerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.xml.stream.XMLStreamException;

public class SecurePackager {

    /**
     * Shared by packing and unpacking for signing, signature checking and signature removal.
     */
    private final SecureXmlSigner signer = new SecureXmlSigner();

    /**
     * Format of the outer file id: the date, a literal T, the time to milliseconds and a literal
     * Z, with no separators.
     */
    private final SimpleDateFormat sdfFileName = new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS'Z'");
    private final SimpleDateFormat sdfFileCreateTs =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    
    /**
     * GMT matches the literal Z that both patterns append; without these calls the formats would
     * print local time.
     */
    public  SecurePackager() {
        sdfFileName.setTimeZone(TimeZone.getTimeZone("GMT"));
        sdfFileCreateTs.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * The XML is decoded as UTF-8, so the Base64 input must carry UTF-8 bytes; signing comes
     * before zipping and encryption.
     */
    public SecurePackagerResult signAndCreatePkg(String base64xml, PrivateKey senderPrivateKey,
                                                 String senderGiin, String receiverGiin,
                                                 X509Certificate receiverPublicCert) throws Exception {
        String xml = new String(Base64.getDecoder().decode(base64xml), "UTF-8");
        String signedXML = signer.signXML(xml, senderPrivateKey);
        return createPkg(signedXML, senderGiin, receiverGiin, receiverPublicCert);
    }

    public SecureUnpackerResult unpack(String base64zip, PrivateKey privateKey,
                                       X509Certificate senderPublicCert)
        throws SecurePackagerException {
        ByteArrayInputStream bais =
            new ByteArrayInputStream(Base64.getDecoder().decode(base64zip));
        ZipInputStream zis = null;
        ZipEntry entry;
        InputStream payloadIS = null;
        byte[] receiverKey = null;
        try {
            zis = new ZipInputStream(bais);
            // Every entry is scanned, and a later entry matching the same word replaces an earlier
            // one.
            while ((entry = zis.getNextEntry()) != null) {
                // Names are matched by substring, with Payload checked first, so a name containing
                // both words is taken as the payload. Packed names such as X_Payload and Y_Key,
                // for sender GIIN X and receiver GIIN Y, land in these two branches.
                if (entry.getName().contains("Payload")) {
                    payloadIS = IOUtils.toInputStream(zis);
                } else if (entry.getName().contains("Key")) {
                    receiverKey = IOUtils.toByteArray(zis);
                }
            }
        } catch (IOException ex) {
            throw new SecurePackagerException(SecurePackagerErrors.NDP, ex.getMessage());
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        // Missing entries are reported only after the whole archive has been read and closed.
        if (payloadIS == null) {
            throw new SecurePackagerException(SecurePackagerErrors.NDP, "Payload missing");
        }
        if (receiverKey == null) {
            throw new SecurePackagerException(SecurePackagerErrors.NDP, "Key missing");
        }

        SecretKey skey = null;
        try {
            // The key entry is decrypted before any payload byte, so a wrong private key fails
            // here with an NDC error naming the AES key.
            skey = EncryptionUtils.decryptAESKey(receiverKey, privateKey);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SecurePackagerException(SecurePackagerErrors.NDC, "AES key", ex.getMessage());
        }
        ZipInputStream payloadZIS = null;
        try {
            Cipher aesCipher = EncryptionUtils.aes(Cipher.DECRYPT_MODE, skey);
            payloadZIS = new ZipInputStream(EncryptionUtils.applyCipher(payloadIS,
                                                                        aesCipher));
        } catch (Exception ex) {
            // A SecurePackagerException thrown by a helper keeps its own error code instead of
            // being rewrapped as NDC.
            if (ex instanceof SecurePackagerException) {
                throw (SecurePackagerException)ex;
            }
            throw new SecurePackagerException(SecurePackagerErrors.NDC, "payload", ex.getMessage());
        }

        byte[] signedXml;
        try {
            //Move payloadZIS to next entry
            payloadZIS.getNextEntry();
            // Only the first entry of the decrypted inner zip is read; any further entries are
            // ignored.
            signedXml = IOUtils.toByteArray(payloadZIS);
        } catch (IOException ex) {
            throw new SecurePackagerException(SecurePackagerErrors.NDP, ex.getMessage());
        }
        boolean signatureValid;
        try {
            // A checker exception and a false result both end as NSC errors, with different
            // messages.
            signatureValid = signer.validateSignature(new ByteArrayInputStream(signedXml),
                                                      senderPublicCert.getPublicKey());
        } catch (Exception ex) {
            throw new SecurePackagerException(SecurePackagerErrors.NSC, ex.getMessage());
        }
        if (!signatureValid) {
            throw new SecurePackagerException(SecurePackagerErrors.NSC, "signature does not match");
        }

        SecureUnpackerResult result = new SecureUnpackerResult();
        try {
            // The signature is stripped only after it has been validated, and the result is Base64
            // like the pack input.
            result.setPayload(Base64.getEncoder().encodeToString(
                signer.removeSignature(new ByteArrayInputStream(signedXml))));
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }

        return result;
    }

    /**
     * Produces the outer archive, named by the sender file id, with two entries: the encrypted
     * inner zip under the sender GIIN plus _Payload, and the wrapped key under the receiver GIIN
     * plus _Key.
     */
    private SecurePackagerResult createPkg(String signedXml, String senderGiin,
                                           String receiverGiin,
                                           X509Certificate receiverPublicCert) throws Exception {
        String senderFileId = getIDESFileName(senderGiin);

        String xmlZipFileName = getFileName(senderGiin, "_Payload.zip");
        String payloadFileName = getFileName(senderGiin, "_Payload.xml");
        String xmlZipEncryptedFileName = getFileName(senderGiin, "_Payload");
        String encryptedAESKeyFileName = getFileName(receiverGiin, "_Key");

        // A new AES key is generated for each package.
        SecretKey aesKey = EncryptionUtils.generateAESKey();
        InputStream signedXmlIS = IOUtils.toInputStream(signedXml);
        InputStream xmlZipIS =
            ZipUtils.createZipFile(Collections.singletonMap(payloadFileName, signedXmlIS),
                                   xmlZipFileName);
        Cipher aesCipher = EncryptionUtils.aes(Cipher.ENCRYPT_MODE, aesKey);
        InputStream xmlEncryptedZipIS = EncryptionUtils.applyCipher(xmlZipIS,
                                                                    aesCipher);
        // The cipher's IV is combined with the key before wrapping, so the archive carries no
        // separate IV entry.
        SecretKey aesKeyWithIV =
            EncryptionUtils.mergeAESKeyWithIV(aesKey, aesCipher.getIV());
        InputStream aesKeyIS =
            EncryptionUtils.encryptAESKey(aesKeyWithIV, receiverPublicCert.getPublicKey());

        Map<String, InputStream> entries = new HashMap<String, InputStream>();
        entries.put(xmlZipEncryptedFileName, xmlEncryptedZipIS);
        entries.put(encryptedAESKeyFileName, aesKeyIS);
        ByteArrayInputStream zip = null;
        String encodedZip = null;
        try {
            zip = ZipUtils.createZipFile(entries, senderFileId);
            // For a ByteArrayInputStream, available() is exactly the number of bytes left, so one
            // read copies the whole zip.
            byte[] zipArray = new byte[zip.available()];
            zip.read(zipArray);
            encodedZip = Base64.getEncoder().encodeToString(zipArray);
        } finally {
            if (zip != null) {
                zip.close();
            }
        }


        SecurePackagerResult result = new SecurePackagerResult();
        // A second Date is taken here, so this timestamp can differ slightly from the one in the
        // file id.
        Date date = new Date();
        result.setFileCreateTs(sdfFileCreateTs.format(date));
        // The .zip suffix is added only here; the name passed to createZipFile above lacks it.
        result.setSenderFileId(senderFileId + ".zip");
        result.setPkg(encodedZip);
        return result;
    }

    private String getFileName(String giin, String suffix) {
        return giin + suffix;
    }
  
    /**
     * The result has the shape <date>T<time with millis>Z_<senderGiin>, and createPkg later
     * appends .zip.
     */
    private String getIDESFileName(String senderGiin) {
        Date date = new Date();
        return sdfFileName.format(date) + "_" + senderGiin;
    }

}
