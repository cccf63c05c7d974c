/*
 * Stand-in for the maker's separate com.taltavia.appmod library, written from its callers in
 * cft.isd.sksj (AppmodSignatureImpl). Canonicalizes with Apache Santuario; the signature method
 * comes from SignatureMethod's factory, the program's SKSSignatureMethodFactory.
 */
package com.taltavia.appmod;

import com.taltavia.xml.dsig.DigestMethod;
import com.taltavia.xml.dsig.SignatureMethod;

import java.io.ByteArrayInputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

import ru.cft.web.xmlsig.attach.FileReference;

/**
 * Writes signed documents: a root Document element holding the Object "mainData" with the signed
 * element, the Manifest "metaData" over the attachment files, when there are any, and one XML-DSig
 * Signature per signer. Each Signature's SignedInfo covers mainData, metaData and its own
 * SignatureProperties, whose first SignatureProperty holds the xsl_uri. The output stops before the
 * last Signature's end tag: the caller closes it and the Document.
 */
public class XMLSigner {

    private static final String NS = Constants.SignatureSpecNS;

    private static final String C14N = Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS;

    private static final String TAIL = "</Signature></Document>";

    private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    static {
        Init.init();
        factory.setNamespaceAware(true);
    }

    /**
     * The signature method of a certificate's public key algorithm.
     */
    private static final Map<String, String> SIGNATURE_METHODS = Map.of(
            "1.2.840.113549.1.1.1", "http://www.w3.org/2000/09/xmldsig#rsa-sha1",
            "1.2.643.2.2.19", "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411",
            "1.2.643.7.1.1.1.1", "http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-256",
            "1.2.643.7.1.1.1.2", "http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512");

    /**
     * Signs an unsigned element with each key and writes the Document's content. A null signature
     * method is taken from each certificate's key, a null digest method from the first signature
     * method. With signKeyInfo, SignedInfo also covers the KeyInfo holding the certificate.
     */
    public void signDetached(Writer out, Element element, PrivateKey[] keys, Certificate[] certificates,
                             FileReference[] attaches, boolean signKeyInfo, String xslUri,
                             List<SignatureProperty> properties, String digestUri, String signatureUri) throws Exception {
        Document doc = newDocument();
        Element root = (Element) doc.appendChild(doc.createElementNS(null, "Document"));
        Element data = add(root, "Object");
        data.setAttributeNS(null, "Id", "mainData");
        data.appendChild(doc.importNode(element, true));

        SignatureMethod[] methods = new SignatureMethod[keys.length];
        for (int i = 0; i < keys.length; i++)
            methods[i] = method(signatureUri, certificates[i]);
        String digest = digestUri != null ? digestUri : methods[0].getDigestUri();

        if (attaches != null && attaches.length > 0) {
            Element manifest = add(root, "Manifest");
            manifest.setAttributeNS(null, "Id", "metaData");
            for (FileReference attach : attaches) {
                byte[] file = Files.readAllBytes(attach.getLocalFile().toPath());
                reference(manifest, attach.getManifestUri(), digest, false).setTextContent(encode(DigestMethod.digest(digest, file)));
            }
        }
        for (int i = 0; i < keys.length; i++)
            addSignature(root, methods[i], digest, certificates[i], signKeyInfo, xslUri, properties);
        write(out, doc, keys, methods, true);
    }

    /**
     * Adds one more signature over a signed Document and writes the whole Document without its end.
     */
    public void addSignature(Writer out, Element signedDocument, PrivateKey key, Certificate certificate,
                             List<SignatureProperty> properties, String digestUri, String signatureUri) throws Exception {
        Document doc = newDocument();
        Element root = (Element) doc.appendChild(doc.importNode(signedDocument, true));
        SignatureMethod method = method(signatureUri, certificate);
        addSignature(root, method, digestUri != null ? digestUri : method.getDigestUri(), certificate, false, null, properties);
        write(out, doc, new PrivateKey[]{key}, new SignatureMethod[]{method}, false);
    }

    private static SignatureMethod method(String signatureUri, Certificate certificate) throws GeneralSecurityException {
        if (signatureUri == null) {
            String oid = org.bouncycastle.asn1.x509.Certificate.getInstance(certificate.getEncoded())
                    .getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId();
            signatureUri = SIGNATURE_METHODS.get(oid);
            if (signatureUri == null)
                throw new NoSuchAlgorithmException("No signature method for key algorithm " + oid);
        }
        return SignatureMethod.getInstance(signatureUri);
    }

    /**
     * Adds an unsigned Signature: its references' digests and its value are computed by write.
     */
    private static void addSignature(Element root, SignatureMethod method, String digestUri, Certificate certificate,
                                     boolean signKeyInfo, String xslUri, List<SignatureProperty> properties) throws Exception {
        String id = "Signature" + XMLUtils.selectDsNodes(root.getFirstChild(), "Signature").length;
        Element signature = add(root, "Signature");
        signature.setAttributeNS(null, "Id", id);
        Element signedInfo = add(signature, "SignedInfo");
        add(signedInfo, "CanonicalizationMethod").setAttributeNS(null, "Algorithm", C14N);
        add(signedInfo, "SignatureMethod").setAttributeNS(null, "Algorithm", method.getURI());
        reference(signedInfo, "#mainData", digestUri, true);
        if (XMLUtils.selectDsNode(root.getFirstChild(), "Manifest", 0) != null)
            reference(signedInfo, "#metaData", digestUri, true);
        reference(signedInfo, "#" + id + "Properties", digestUri, true);
        if (signKeyInfo)
            reference(signedInfo, "#" + id + "KeyInfo", digestUri, true);
        add(signature, "SignatureValue");

        Element keyInfo = add(signature, "KeyInfo");
        keyInfo.setAttributeNS(null, "Id", id + "KeyInfo");
        add(add(keyInfo, "X509Data"), "X509Certificate").setTextContent(encode(certificate.getEncoded()));

        Element signatureProperties = add(add(signature, "Object"), "SignatureProperties");
        signatureProperties.setAttributeNS(null, "Id", id + "Properties");
        Element first = add(signatureProperties, "SignatureProperty");
        first.setAttributeNS(null, "Target", "#" + id);
        if (xslUri != null)
            first.appendChild(root.getOwnerDocument().createElementNS(null, "xsl_uri")).setTextContent(xslUri);
        if (properties != null)
            for (SignatureProperty property : properties) {
                Element e = add(signatureProperties, "SignatureProperty");
                e.setAttributeNS(null, "Target", "#" + id);
                e.appendChild(property.toElement(root.getOwnerDocument()));
            }
    }

    /**
     * Adds a Reference and returns its DigestValue.
     */
    private static Element reference(Element parent, String uri, String digestUri, boolean canonical) {
        Element reference = add(parent, "Reference");
        reference.setAttributeNS(null, "URI", uri);
        if (canonical)
            add(add(reference, "Transforms"), "Transform").setAttributeNS(null, "Algorithm", C14N);
        add(reference, "DigestMethod").setAttributeNS(null, "Algorithm", digestUri);
        return add(reference, "DigestValue");
    }

    /**
     * Signs the last signatures, one per key, on the document as it will be read back: it is
     * serialized and parsed first, so that its namespace declarations are those of the text.
     */
    private static void write(Writer out, Document built, PrivateKey[] keys, SignatureMethod[] methods, boolean contentOnly) throws Exception {
        String text = serialize(built.getDocumentElement());
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element[] signatures = XMLUtils.selectDsNodes(root.getFirstChild(), "Signature");
        for (int i = 0; i < keys.length; i++) {
            Element signature = signatures[signatures.length - keys.length + i];
            Element signedInfo = XMLUtils.selectDsNode(signature.getFirstChild(), "SignedInfo", 0);
            for (Element reference : XMLUtils.selectDsNodes(signedInfo.getFirstChild(), "Reference")) {
                Node target = (Node) XPathFactory.newInstance().newXPath()
                        .evaluate("//*[@Id='" + reference.getAttribute("URI").substring(1) + "']", root, XPathConstants.NODE);
                String digestUri = XMLUtils.selectDsNode(reference.getFirstChild(), "DigestMethod", 0).getAttribute("Algorithm");
                XMLUtils.selectDsNode(reference.getFirstChild(), "DigestValue", 0)
                        .setTextContent(encode(DigestMethod.digest(digestUri, Canonicalizer.getInstance(C14N).canonicalizeSubtree(target))));
            }
            methods[i].initSign(keys[i]);
            methods[i].update(Canonicalizer.getInstance(C14N).canonicalizeSubtree(signedInfo));
            XMLUtils.selectDsNode(signature.getFirstChild(), "SignatureValue", 0).setTextContent(encode(methods[i].sign()));
        }
        String xml = serialize(root);
        out.write(xml.substring(contentOnly ? xml.indexOf('>') + 1 : 0, xml.length() - TAIL.length()));
        out.flush();
    }

    private static Element add(Element parent, String localName) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(NS, localName));
    }

    private static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static Document newDocument() throws Exception {
        return factory.newDocumentBuilder().newDocument();
    }

    private static String serialize(Element element) {
        LSSerializer serializer = ((DOMImplementationLS) element.getOwnerDocument().getImplementation()).createLSSerializer();
        serializer.getDomConfig().setParameter("xml-declaration", false);
        return serializer.writeToString(element);
    }
}
