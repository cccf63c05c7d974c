package cft.isd.sksj.xml.signature.formats.xstandard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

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

import com.sun.net.httpserver.HttpServer;

/**
 * Signs a document with an attachment the way XStandardSignatureImpl drives XMLSignatureHelper,
 * then reads the text back and checks the manifest and the signature with Santuario.
 */
public class XMLSignatureHelperTest {

    private static HttpServer server;
    private static volatile byte[] attachment = "attached file".getBytes(StandardCharsets.UTF_8);
    private static String attachUri;
    private static KeyPair keys;
    private static X509Certificate cert;

    @BeforeClass
    public static void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/a.txt", exchange -> {
            exchange.sendResponseHeaders(200, attachment.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(attachment);
            }
        });
        server.start();
        attachUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/a.txt";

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
        server.stop(0);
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
        byte[] original = attachment;
        attachment = "changed file".getBytes(StandardCharsets.UTF_8);
        try {
            assertFalse(verify(signed, 0));
        } finally {
            attachment = original;
        }
    }
}
