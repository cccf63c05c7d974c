/*
 * Stand-in for the maker's separate com.taltavia.xml.dsig library, written from its callers in
 * cft.isd.sksj (AppmodSignatureImpl). Canonicalizes with Apache Santuario; the signature method
 * comes from SignatureMethod's factory.
 */
package com.taltavia.xml.dsig;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.cft.web.xmlsig.attach.InputFileResolver;

/**
 * Verifies every Signature element under a signed document's root, as XMLSigner writes them. A
 * reference "#id" is checked against the element with that Id; the references of a referenced
 * Manifest name attachment files, which the resolver gives.
 */
public class VerifyMS {

    static {
        Init.init();
    }

    private static final Logger logger = Logger.getLogger(VerifyMS.class);

    private final InputFileResolver resolver;

    private boolean valid;

    private Certificate[] certificates = new Certificate[0];

    public VerifyMS(InputFileResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Valid when there is at least one signature and every signature value and digest matches.
     */
    public void verify(Element document) throws Exception {
        List<Certificate> certs = new ArrayList<>();
        boolean ok = true;
        for (Element signature : XMLUtils.selectDsNodes(document.getFirstChild(), "Signature")) {
            Element signedInfo = XMLUtils.selectDsNode(signature.getFirstChild(), "SignedInfo", 0);
            // The method comes first: making it may install the provider that the digests need.
            SignatureMethod method = SignatureMethod.getInstance(algorithm(signedInfo, "SignatureMethod"));
            byte[] encoded = decode(signature.getElementsByTagNameNS(Constants.SignatureSpecNS, "X509Certificate").item(0));
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
            certs.add(cert);
            for (Element reference : XMLUtils.selectDsNodes(signedInfo.getFirstChild(), "Reference"))
                ok &= checkReference(document, reference);
            method.initVerify(cert, cert.getPublicKey());
            method.update(canonicalize(signedInfo, algorithm(signedInfo, "CanonicalizationMethod")));
            boolean signed = method.verify(decode(XMLUtils.selectDsNode(signature.getFirstChild(), "SignatureValue", 0)));
            if (!signed)
                logger.warn("signature value of " + signature.getAttribute("Id") + " does not match");
            ok &= signed;
        }
        certificates = certs.toArray(new Certificate[0]);
        valid = ok && !certs.isEmpty();
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * The signers' certificates, one per signature in document order.
     */
    public Certificate[] getCertificates() {
        return certificates;
    }

    private boolean checkReference(Element document, Element reference) throws Exception {
        String uri = reference.getAttribute("URI");
        byte[] data;
        boolean ok = true;
        if (uri.startsWith("#")) {
            Element target = (Element) XPathFactory.newInstance().newXPath()
                    .evaluate("//*[@Id='" + uri.substring(1) + "']", document, XPathConstants.NODE);
            if (target == null)
                throw new SignatureException("No element with Id " + uri.substring(1));
            Element transform = XMLUtils.selectDsNode(reference.getFirstChild(), "Transforms", 0);
            data = canonicalize(target, transform == null ? Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS
                    : algorithm(transform, "Transform"));
            if ("Manifest".equals(target.getLocalName()))
                for (Element attachment : XMLUtils.selectDsNodes(target.getFirstChild(), "Reference"))
                    ok &= checkReference(document, attachment);
        } else
            data = Files.readAllBytes(resolver.resolve(uri).getLocalFile().toPath());
        byte[] digest = DigestMethod.digest(algorithm(reference, "DigestMethod"), data);
        if (!MessageDigest.isEqual(digest, decode(XMLUtils.selectDsNode(reference.getFirstChild(), "DigestValue", 0)))) {
            logger.warn("digest of [" + uri + "] does not match");
            return false;
        }
        return ok;
    }

    private static String algorithm(Element parent, String localName) {
        return XMLUtils.selectDsNode(parent.getFirstChild(), localName, 0).getAttribute("Algorithm");
    }

    private static byte[] decode(Node node) {
        return Base64.getMimeDecoder().decode(node.getTextContent());
    }

    private static byte[] canonicalize(Node node, String algorithm) throws Exception {
        return Canonicalizer.getInstance(algorithm).canonicalizeSubtree(node);
    }
}
