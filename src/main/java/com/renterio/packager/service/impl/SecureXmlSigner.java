package com.renterio.packager.service.impl;

import com.renterio.packager.service.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Wraps an XML document in an enveloping XML digital signature, and takes it
 * out again.
 */
public class SecureXmlSigner {

    private static final String OBJECT_ID = "FATCA";
    private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    private static final QName OBJECT = new QName(XMLSignature.XMLNS, "Object");

    /**
     * Signs the XML with an enveloping signature: the document's root element
     * is placed in a ds:Object that a single SHA-256 Reference points to, and
     * the SignedInfo is signed with RSA-SHA256.
     *
     * @param xml
     *            The XML document to sign.
     * @param key
     *            The sender's private key.
     * @return The signed XML, serialized without reformatting.
     * @throws Exception
     *             If the XML cannot be parsed, signed or serialized.
     */
    public String signXML(String xml, PrivateKey key) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document doc = builder.parse(new InputSource(new StringReader(xml)));

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        XMLObject object = fac.newXMLObject(
            Collections.singletonList(new DOMStructure(doc.getDocumentElement())), OBJECT_ID, null, null);
        Transform c14n = fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);
        Reference ref = fac.newReference("#" + OBJECT_ID, fac.newDigestMethod(DigestMethod.SHA256, null),
                                         Collections.singletonList(c14n), null, null);
        SignedInfo si = fac.newSignedInfo(
            fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
            fac.newSignatureMethod(RSA_SHA256, null), Collections.singletonList(ref));
        XMLSignature signature = fac.newXMLSignature(si, null, Collections.singletonList(object), null, null);

        Document signedDoc = builder.newDocument();
        DOMSignContext context = new DOMSignContext(key, signedDoc);
        context.setDefaultNamespacePrefix("ds");
        signature.sign(context);

        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer()
            .transform(new DOMSource(signedDoc), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Checks the enveloping signature made by {@link #signXML(String, PrivateKey)}:
     * the SignedInfo against the signer's public key and the digest of the
     * signed ds:Object.
     *
     * @param signedXml
     *            The signed XML, its root the ds:Signature element.
     * @param key
     *            The signer's public key.
     * @return Whether the signature and its reference validate.
     * @throws Exception
     *             If the XML cannot be parsed or holds no signature.
     */
    public boolean validateSignature(InputStream signedXml, PublicKey key) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(signedXml);

        DOMValidateContext context = new DOMValidateContext(key, doc.getDocumentElement());
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    /**
     * Takes the signed document out of its enveloping signature.
     *
     * @param signedXml
     *            The signed XML, as made by {@link #signXML(String, PrivateKey)}.
     * @return The document held by ds:Object, in
     *         {@link Constants#DEFAULT_ENCODING}.
     * @throws XMLStreamException
     *             If the signed XML cannot be read.
     */
    public byte[] removeSignature(InputStream signedXml) throws XMLStreamException {
        XMLEventReader reader = XMLInputFactory.newInstance().createXMLEventReader(signedXml);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XMLEventWriter writer =
            XMLOutputFactory.newInstance().createXMLEventWriter(baos, Constants.DEFAULT_ENCODING);
        XMLEventFactory events = XMLEventFactory.newInstance();

        writer.add(events.createStartDocument(Constants.DEFAULT_ENCODING));
        // Depth of the current element inside ds:Object; 0 while outside it.
        int depth = 0;
        while (reader.hasNext()) {
            XMLEvent event = reader.nextEvent();
            if (depth == 0) {
                if (event.isStartElement() && OBJECT.equals(event.asStartElement().getName())) {
                    depth = 1;
                }
                continue;
            }
            if (event.isStartElement()) {
                depth++;
            } else if (event.isEndElement()) {
                depth--;
            }
            if (depth > 0) {
                writer.add(event);
            }
        }
        writer.add(events.createEndDocument());
        writer.close();
        reader.close();
        return baos.toByteArray();
    }
}
