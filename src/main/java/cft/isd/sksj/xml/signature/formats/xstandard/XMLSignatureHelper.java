package cft.isd.sksj.xml.signature.formats.xstandard;

import cft.isd.security.sks.SKSException;
import cft.isd.sksj.xml.tools.Utils;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.Manifest;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignatureProperties;
import org.apache.xml.security.signature.SignatureProperty;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Standard XML-DSig over a document wrapped the sksj way: the root Document element (with its stan
 * attribute) holds the main data in the Object "mainData", then one Manifest "metaData" and one
 * Signature per signer. The signature signs the manifest and its signature properties; the
 * manifest signs the main data and the attachment.
 * The elements carry no prefix, as cft.isd.sksj.xml.tools.Utils reads them by their plain names.
 */
public class XMLSignatureHelper {

    private static final String MAIN_DATA_ID = "mainData";
    private static final String MANIFEST_ID = "metaData";
    public static final String GOSTR34102001_GOSTR3411 = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";

    private static final String SIGNATURE_PROPERTIES_TYPE = "http://www.w3.org/2000/09/xmldsig#SignatureProperties";

    static {
        org.apache.xml.security.Init.init();
        try {
            ElementProxy.setDefaultPrefix(Constants.SignatureSpecNS, "");
        } catch (XMLSecurityException ex) {
            ex.printStackTrace();
        }
    }

    private Document document;
    private Element root;
    private int signatureNumber;
    private String idSuffix;
    private ObjectContainer signatureProps;
    private String signaturePropsId;
    private Manifest manifest;
    private XMLSignature signature;

    /**
     * @return true if the document already holds a signature
     */
    public boolean initSign(Document document) {
        this.document = document;
        root = document.getDocumentElement();
        registerIds(root);
        signatureNumber = 0;
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isSignatureElement(node, "Signature")) {
                signatureNumber++;
            }
        }
        idSuffix = signatureNumber == 0 ? "" : String.valueOf(signatureNumber);
        return signatureNumber > 0;
    }

    public int getSignatureNumber() {
        return signatureNumber;
    }

    /**
     * The wrapper becomes the root and the former root moves into its Object "mainData". A null
     * wrapper keeps the main data of the signed document.
     */
    public void prepareMainData(Element wrapper) {
        if (wrapper == null) {
            return;
        }
        ObjectContainer mainData = new ObjectContainer(document);
        mainData.setId(MAIN_DATA_ID);
        document.replaceChild(wrapper, root);
        mainData.appendChild(declareNamespace(root));
        wrapper.appendChild(declareNamespace(mainData.getElement()));
        root = wrapper;
    }

    public void prepareSignatureProps(String version, int meaning, String xslUri) {
        SignatureProperty property = new SignatureProperty(document, "#signature" + idSuffix);
        addProperty(property, "version", version);
        addProperty(property, "meaning", String.valueOf(meaning));
        if (xslUri != null) {
            addProperty(property, "xsl_uri", xslUri);
        }
        SignatureProperties properties = new SignatureProperties(document);
        signaturePropsId = "signatureProps" + idSuffix;
        properties.setId(signaturePropsId);
        properties.addSignatureProperty(property);
        signatureProps = new ObjectContainer(document);
        signatureProps.appendChild(properties.getElement());
    }

    private void addProperty(SignatureProperty property, String name, String value) {
        Element element = declareNamespace(document.createElementNS(null, name));
        element.setTextContent(value);
        property.appendChild(element);
    }

    public void prepareManifest() throws XMLSecurityException {
        manifest = new Manifest(document);
        manifest.setId(MANIFEST_ID + idSuffix);
        root.appendChild(declareNamespace(manifest.getElement()));
        manifest.addDocument(null, "#" + MAIN_DATA_ID, null, Constants.ALGO_ID_DIGEST_SHA1, null, null);
    }

    /**
     * A detached reference, read through the given resolver.
     */
    public void addAttachToManifest(String uri, ResourceResolverSpi resolver) throws XMLSecurityException {
        manifest.addResourceResolver(resolver);
        manifest.addDocument(null, uri, null, Constants.ALGO_ID_DIGEST_SHA1, null, null);
    }

    public void generateManifestDigestValues() throws XMLSecurityException {
        manifest.generateDigestValues();
    }

    /**
     * SignedInfo refers to the manifest and to the signature properties; KeyInfo holds the
     * certificate. An RSA key signs with rsa-sha1, any other with GOST R 34.10-2001.
     */
    public void prepeareSignature(X509Certificate cert) throws XMLSecurityException {
        boolean rsa = "RSA".equals(cert.getPublicKey().getAlgorithm());
        String method = rsa ? XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1 : GOSTR34102001_GOSTR3411;
        try {
            // Santuario's own rsa-sha1 takes its JCA signature from the SKS provider holding the key
            if (rsa) {
                JCEMapper.setProviderId(Utils.initSKS(method).getName());
            }
            signature = new XMLSignature(document, null, method, Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        } catch (SKSException ex) {
            throw new XMLSignatureException("algorithms.NoSuchAlgorithm", new Object[]{method, ex.getMessage()}, ex);
        } finally {
            JCEMapper.setProviderId(null);
        }
        signature.setId("signature" + idSuffix);
        root.appendChild(signature.getElement());
        signature.addDocument("#" + manifest.getId(), null, Constants.ALGO_ID_DIGEST_SHA1, null, Reference.MANIFEST_URI);
        if (signatureProps != null) {
            signature.appendObject(signatureProps);
            signature.addDocument("#" + signaturePropsId, null, Constants.ALGO_ID_DIGEST_SHA1, null, SIGNATURE_PROPERTIES_TYPE);
        }
        signature.addKeyInfo(cert);
    }

    public void generateDigestValues() throws XMLSecurityException {
        signature.getSignedInfo().generateDigestValues();
    }

    public void sign(PrivateKey key) throws XMLSecurityException {
        signature.sign(key);
    }

    /**
     * Takes the first signature of the signed document and the manifest it signs.
     */
    public void initVerify(Element root) throws XMLSecurityException {
        this.root = root;
        document = root.getOwnerDocument();
        registerIds(root);
        for (Node node = root.getFirstChild(); node != null && signature == null; node = node.getNextSibling()) {
            if (isSignatureElement(node, "Signature")) {
                signature = new XMLSignature((Element) node, null);
            }
        }
        if (signature == null) {
            throw new XMLSecurityException("empty", new Object[]{"No signature found"});
        }
        for (int i = 0; i < signature.getSignedInfo().getLength() && manifest == null; i++) {
            Reference reference = signature.getSignedInfo().item(i);
            if (reference.typeIsReferenceToManifest()) {
                manifest = new Manifest(document.getElementById(reference.getURI().substring(1)), null);
            }
        }
        if (manifest == null) {
            throw new XMLSecurityException("empty", new Object[]{"No manifest found"});
        }
    }

    /**
     * Checks the digests of the manifest's references, the detached ones read through the given
     * resolver.
     */
    public boolean verifyManifest(ResourceResolverSpi resolver) throws XMLSecurityException {
        manifest.addResourceResolver(resolver);
        return manifest.verifyReferences();
    }

    public Manifest getManifest() {
        return manifest;
    }

    /**
     * The certificate in the signature's KeyInfo, or null when it holds none.
     */
    public X509Certificate getCertificate() throws XMLSecurityException {
        return signature.getKeyInfo() == null ? null : signature.getKeyInfo().getX509Certificate();
    }

    /**
     * Checks the signature value, and the digests of the references in SignedInfo, with the
     * certificate's key.
     */
    public boolean verifySignature(X509Certificate cert) throws XMLSignatureException {
        return signature.checkSignatureValue(cert);
    }

    private static boolean isSignatureElement(Node node, String localName) {
        return node.getNodeType() == Node.ELEMENT_NODE && Constants.SignatureSpecNS.equals(node.getNamespaceURI())
                && localName.equals(node.getLocalName());
    }

    /**
     * The Id attributes of a parsed document are no DOM IDs until marked so; same-document
     * references find their elements by them.
     */
    private static void registerIds(Element root) {
        NodeList elements = root.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (element.hasAttributeNS(null, "Id")) {
                element.setIdAttributeNS(null, "Id", true);
            }
        }
    }

    /**
     * Declares the default namespace of an unprefixed element that lies outside the signature or
     * leaves the signature's namespace, as the serialized text will, so that it canonicalizes the
     * same when signed and when read back.
     */
    private static Element declareNamespace(Element element) {
        if (element.getPrefix() == null && !element.hasAttributeNS(Constants.NamespaceSpecNS, "xmlns")) {
            String namespace = element.getNamespaceURI();
            element.setAttributeNS(Constants.NamespaceSpecNS, "xmlns", namespace == null ? "" : namespace);
        }
        return element;
    }
}
