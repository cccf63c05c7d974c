package cft.isd.sksj.xml.signature.formats.appmod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cft.isd.sksj.xml.signature.FileManagerClient;
import cft.isd.tools.resources.ResourceResolver;

import com.taltavia.appmod.AFMSafetouchProperty;
import com.taltavia.appmod.SignatureProperty;
import com.taltavia.appmod.XMLSigner;
import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.VerifyMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import ru.cft.web.xmlsig.attach.FileReference;
import ru.cft.web.xmlsig.attach.InputFileResolver;

import stubs.filemanager.FileManagerServer;

/**
 * The appmod signature as AppmodSignatureImpl makes and checks it, with attachments on the file
 * manager through FileManagerClient. The signature method is JCA's here, where the program's is
 * SKSSignatureMethod.
 */
public class AppmodSignatureTest {

    private static final String DOC = "<?xml-stylesheet type=\"text/xsl\" href=\"doc.xsl\"?><doc document_type=\"d\"><a>Привет</a></doc>";

    private static PrivateKey key;
    private static X509Certificate cert;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Test signer");
        long now = System.currentTimeMillis();
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 86400000L), new Date(now + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        key = pair.getPrivate();
        SignatureMethod.setFactory(uri -> new JcaSignatureMethod(uri));
    }

    @Test
    public void signedDocumentVerifiesAndChangedOneFails() throws Exception {
        String signed = sign(DOC, null);
        Element root = parse(signed);
        assertEquals("doc", ((Element) root.getElementsByTagName("Object").item(0)).getFirstChild().getNodeName());
        assertEquals("doc.xsl", root.getElementsByTagName("xsl_uri").item(0).getTextContent());
        // SksjXslStorage.getDefault's template, as TransformerXML shows the signed document with it
        StringWriter html = new StringWriter();
        try (InputStream xsl = ResourceResolver.getResourceAsStream("/ru/cft/web/xmlsig/xsl/document-xsl.properties", "xsl")) {
            TransformerFactory.newInstance().newTransformer(new StreamSource(xsl))
                    .transform(new DOMSource(root.getElementsByTagName("doc").item(0)), new StreamResult(html));
        }
        assertTrue(html.toString().contains("Привет"));
        VerifyMS verifier = verify(signed, null);
        assertTrue(verifier.isValid());
        assertArrayEquals(new Certificate[]{cert}, verifier.getCertificates());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Writer writer = new OutputStreamWriter(out, "windows-1251")) {
            new XMLSigner().addSignature(writer, root, key, cert, null, null, null);
            signed = new String(out.toByteArray(), "windows-1251") + "</Signature></Document>";
        }
        assertEquals(2, verify(signed, null).getCertificates().length);
        assertTrue(verify(signed, null).isValid());
        assertFalse(verify(signed.replace("Привет", "Пока"), null).isValid());
    }

    @Test
    public void attachmentOnFileManagerIsSignedAndVerified() throws Exception {
        FileManagerClient client = new FileManagerClient();
        File file = folder.newFile();
        Files.write(file.toPath(), "attached".getBytes(StandardCharsets.UTF_8));
        try (FileManagerServer server = new FileManagerServer(0)) {
            String uri = client.post(file, server.getUrl(), "отчёт.txt");
            assertEquals("отчёт.txt", URLDecoder.decode(uri.substring(uri.indexOf("localURI=") + 9), "windows-1251"));
            FileReference attach = new FileReference();
            attach.setManifestUri(uri);
            attach.setLocalFile(file);
            String signed = sign(DOC, new FileReference[]{attach});
            InputFileResolver resolver = u -> {
                FileReference reference = new FileReference();
                reference.setLocalFile(folder.newFile());
                try (InputStream in = client.openDownloadConnection(new URL(u)).getInputStream()) {
                    Files.copy(in, reference.getLocalFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return reference;
            };
            assertTrue(verify(signed, resolver).isValid());

            Files.write(file.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
            client.recover(file, server.getUrl(), uri);
            assertFalse(verify(signed, resolver).isValid());
            try {
                client.openDownloadConnection(new URL(server.getUrl() + "/none")).getInputStream();
                fail();
            } catch (IOException expected) {
            }
        }
    }

    /**
     * Signs as AppmodSignatureImpl.sign does for an unsigned document, with the SafeTouch property.
     */
    private static String sign(String doc, FileReference[] attaches) throws Exception {
        List<SignatureProperty> properties = Collections.singletonList(new AFMSafetouchProperty((String) null));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Writer writer = new OutputStreamWriter(out, "windows-1251")) {
            new XMLSigner().signDetached(writer, parse(doc), new PrivateKey[]{key}, new Certificate[]{cert}, attaches,
                    false, "doc.xsl", properties, null, null);
            return String.format("<Document  stan=\"%s\">%s</Signature></Document>", "v:sksj_test",
                    new String(out.toByteArray(), "windows-1251"));
        }
    }

    private static VerifyMS verify(String signed, InputFileResolver resolver) throws Exception {
        VerifyMS verifier = new VerifyMS(resolver);
        verifier.verify(parse(signed));
        return verifier;
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * RSA-SHA1 on the JDK's provider, standing where SKSSignatureMethod uses the SKS providers.
     */
    private static class JcaSignatureMethod extends SignatureMethod {
        private final String uri;
        private final Signature signature;

        JcaSignatureMethod(String uri) {
            this.uri = uri;
            try {
                signature = Signature.getInstance("SHA1withRSA");
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }

        public String getURI() {
            return uri;
        }

        public String getDigestUri() {
            return "http://www.w3.org/2000/01/xmldsig/sha1";
        }

        public void initSign(PrivateKey key) throws java.security.InvalidKeyException {
            signature.initSign(key);
        }

        public void initVerify(X509Certificate certificate, PublicKey key) throws java.security.InvalidKeyException {
            signature.initVerify(key);
        }

        public void update(byte[] data) throws java.security.SignatureException {
            signature.update(data);
        }

        public byte[] sign() throws java.security.SignatureException {
            return signature.sign();
        }

        public boolean verify(byte[] value) throws java.security.SignatureException {
            return signature.verify(value);
        }
    }
}
