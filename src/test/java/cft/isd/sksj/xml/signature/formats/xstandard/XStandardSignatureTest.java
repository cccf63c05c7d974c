package cft.isd.sksj.xml.signature.formats.xstandard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.FileManagerClient;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.sksj.xml.tools.Utils;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import stubs.filemanager.FileManagerServer;

/**
 * The standard XML-DSig format: XStandardSignatureImpl signs a document with an attachment on the
 * file manager, DataToken reads the signed text back, XStandardSignatureImpl verifies the manifest
 * and Santuario the signature values.
 */
public class XStandardSignatureTest {

    private static final String DOC = "<?xml-stylesheet type=\"text/xsl\" href=\"doc.xsl\"?><doc document_type=\"d\"><sum>10</sum></doc>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void signsAndVerifiesWithAttachment() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=xstandard test");
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(now - 60000), new Date(now + 3600000), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

        File file = folder.newFile();
        Files.write(file.toPath(), "attached file".getBytes(StandardCharsets.UTF_8));
        try (FileManagerServer server = new FileManagerServer(0)) {
            String uri = new FileManagerClient().post(file, server.getUrl(), "a.txt");
            SKSJAttachHandler.addLocalAndRemoteURI(file.getPath(), uri);
            String signed = XStandardSignatureImpl.newInstance()
                    .sign(DataToken.create(DOC, null), keys.getPrivate(), cert, false, "test", 1, null);
            assertEquals(0, SKSJAttachHandler.getNumberOfAttaches());

            DataToken data = DataToken.create(signed, null);
            assertTrue(data.isSigned());
            assertEquals("doc.xsl", data.getXslURI());
            assertEquals("doc", Utils.getMainData(data.getRootElement()).getNodeName());
            assertEquals(uri, data.getAttaches()[0].getRemoteUri());
            assertEquals(Constants.ALGO_ID_DIGEST_SHA1, data.getAttaches()[0].getDigestAlg());
            assertTrue(verified(data, cert));

            SKSJAttachHandler.addLocalAndRemoteURI(file.getPath(), uri);
            String twice = XStandardSignatureImpl.newInstance()
                    .sign(DataToken.create(signed, null), keys.getPrivate(), cert, false, "test", 1, null);
            data = DataToken.create(twice, null);
            assertEquals(2, signatures(data).length);
            assertTrue(verified(data, cert));

            assertFalse(verified(DataToken.create(signed.replace("doc.xsl</xsl_uri>", "x.xsl</xsl_uri>"), null), cert));
            assertManifestFails(signed.replace("<sum>10</sum>", "<sum>90</sum>"));
            Files.write(file.toPath(), "changed file".getBytes(StandardCharsets.UTF_8));
            new FileManagerClient().recover(file, server.getUrl(), uri);
            assertManifestFails(signed);
        }
    }

    private static Element[] signatures(DataToken data) {
        return XMLUtils.selectDsNodes(data.getRootElement().getFirstChild(), "Signature");
    }

    /**
     * XStandardSignatureImpl checks the manifest, throwing where it fails; Santuario then checks
     * each signature value on the same document.
     */
    private static boolean verified(DataToken data, X509Certificate cert) throws Exception {
        XStandardSignatureImpl.newInstance().verify(data);
        boolean valid = true;
        for (Element signature : signatures(data)) {
            valid &= new XMLSignature(signature, null).checkSignatureValue(cert);
        }
        return valid;
    }

    private static void assertManifestFails(String signed) throws Exception {
        try {
            XStandardSignatureImpl.newInstance().verify(DataToken.create(signed, null));
            fail();
        } catch (SKSJException.VerifySignatureException expected) {
            assertTrue(expected.getCause() instanceof SKSJException.ManifestVerifyException);
        }
    }
}
