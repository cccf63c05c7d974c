package cft.isd.sksj.xml.signature.formats.xstandard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import cft.isd.sksj.xml.signature.FileManagerClient;

import org.apache.xml.security.signature.XMLSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.filemanager.FileManagerServer;

/**
 * Signs a document the way XStandardSignatureImpl drives XMLSignatureHelper,
 * with an attachment on the file manager, then reads the text back and checks the manifest and the
 * signature with Santuario.
 */
public class XMLSignatureHelperTest {

    private static FileManagerServer server;
    private static File attachment;
    private static String attachUri;
    private static KeyPair keys;
    private static X509Certificate cert;

    @BeforeClass
    public static void setUp() throws Exception {
        server = new FileManagerServer(0);
        attachment = File.createTempFile("xstandard", ".txt");
        attachment.deleteOnExit();
        Files.write(attachment.toPath(), "attached file".getBytes(StandardCharsets.UTF_8));
        attachUri = new FileManagerClient().post(attachment, server.getUrl(), "a.txt");

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=xstandard test");
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    @AfterClass
    public static void tearDown() {
        server.close();
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String text(Document document) throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    /** The sign steps of XStandardSignatureImpl.sign. */
    private static String sign(String xml) throws Exception {
        Document document = parse(xml);
        XMLSignatureHelper signer = new XMLSignatureHelper();
        boolean signed = signer.initSign(document);
        Element wrapper = document.createElementNS(null, "Document");
        wrapper.setAttribute("stan", "v:sksj_test");
        signer.prepareMainData(signed ? null : wrapper);
        signer.prepareSignatureProps("test", 1, "http://127.0.0.1/doc.xsl");
        signer.prepareManifest();
        signer.addAttachToManifest(attachUri, new ResolverDirectHTTP());
        signer.generateManifestDigestValues();
        signer.prepeareSignature(cert);
        signer.generateDigestValues();
        signer.sign(keys.getPrivate());
        return text(document);
    }

    /** The verify steps of XStandardSignatureImpl.verify, then the signature value. */
    private static boolean verify(String xml, int signature) throws Exception {
        Element root = parse(xml).getDocumentElement();
        XMLSignatureHelper verifier = new XMLSignatureHelper();
        verifier.initVerify(root);
        boolean manifest = verifier.verifyManifest(new ResolverDirectHTTP());
        Element element = (Element) root.getElementsByTagNameNS(org.apache.xml.security.utils.Constants.SignatureSpecNS, "Signature").item(signature);
        return manifest && new XMLSignature(element, null).checkSignatureValue(cert);
    }

    @Test
    public void signsAndVerifiesWithAttachment() throws Exception {
        String signed = sign("<?xml-stylesheet type=\"text/xsl\" href=\"doc.xsl\"?><doc document_type=\"d\"><sum>10</sum></doc>");

        Document document = parse(signed);
        Element root = document.getDocumentElement();
        assertEquals("Document", root.getNodeName());
        assertEquals("v:sksj_test", root.getAttribute("stan"));
        Element mainData = (Element) root.getFirstChild();
        assertEquals("mainData", mainData.getAttribute("Id"));
        assertEquals("doc", mainData.getFirstChild().getNodeName());
        assertEquals("http://127.0.0.1/doc.xsl", document.getElementsByTagName("xsl_uri").item(0).getTextContent());
        assertEquals(1, root.getElementsByTagName("Signature").getLength());
        assertTrue(verify(signed, 0));

        String twice = sign(signed);
        assertEquals(2, parse(twice).getDocumentElement().getElementsByTagName("Signature").getLength());
        assertTrue(verify(twice, 1));

        assertFalse(verify(signed.replace("<sum>10</sum>", "<sum>90</sum>"), 0));
        assertFalse(verify(signed.replace("doc.xsl</xsl_uri>", "other.xsl</xsl_uri>"), 0));
        Files.write(attachment.toPath(), "changed file".getBytes(StandardCharsets.UTF_8));
        new FileManagerClient().recover(attachment, server.getUrl(), attachUri);
        assertFalse(verify(signed, 0));
    }
}
