package com.taltavia.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltavia.tools.utils.XmlUtils;
import com.taltavia.tools.xml.dsig.Canonicalizer;
import com.taltavia.tools.xml.dsig.DigestMethod;
import com.taltavia.tools.xml.dsig.Infoset;
import com.taltavia.tools.xml.dsig.Manifest;
import com.taltavia.tools.xml.dsig.SignatureMethod;
import com.taltavia.tools.xml.dsig.TransformObject;
import com.taltavia.tools.xml.dsig.XMLSignature200009;
import com.taltavia.tools.xml.dsig.XSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** In-house XML-DSig; the W3C canonical form from DOM and SAX. */
public class XmlDsigTest {

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] c14n(Infoset infoset) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Canonicalizer.getInstance(Canonicalizer.W3C).canonicalize(infoset, out);
        return out.toByteArray();
    }

    @Test
    public void canonicalFormIsTheSameFromDomAndSax() throws Exception {
        String xml = "<doc z=\"1\" a=\"&quot;x&#9;\"><!--c--><b>1 &lt; 2 &amp; 3</b><?pi data?></doc>";
        byte[] dom = c14n(new Infoset(parse(xml).getDocumentElement()));
        byte[] sax = c14n(new Infoset(new TransformObject(xml.getBytes(StandardCharsets.UTF_8)).getSAX()));
        assertEquals("<doc a=\"&quot;x&#9;\" z=\"1\"><b>1 &lt; 2 &amp; 3</b><?pi data?></doc>", new String(dom, StandardCharsets.UTF_8));
        assertArrayEquals(dom, sax);
    }

    @Test
    public void signedInfoVerifiesAfterWritingAndFailsWhenChanged() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        for (String form : new String[] {Canonicalizer.W3C, Canonicalizer.recc14n}) {
            Document doc = parse("<payment><sum>100</sum></payment>");
            XSignature xs = new XSignature();
            xs.setNodeFactory(doc);
            xs.setCanonicalizer(Canonicalizer.getInstance(form));
            xs.setSignatureMethod(SignatureMethod.getInstance(SignatureMethod.RSA));
            xs.setDefaultDigestMethod(DigestMethod.getInstance("http://www.w3.org/2000/01/xmldsig/sha1"));
            xs.addObjectReference(xs.createObjectReference(true, doc.getDocumentElement(), "payment"));
            StringWriter w = new StringWriter();
            xs.sign(kp.getPrivate(), w);

            Document signed = parse(w.toString());
            Element signedInfo = (Element) signed.getElementsByTagName("SignedInfo").item(0);
            byte[] value = Base64.decode(signed.getElementsByTagName("SignatureValue").item(0).getTextContent());
            assertTrue(form, verify(kp, form, signedInfo, value));
            assertTrue(w.toString().contains("<sum>100</sum>"));

            Element object = (Element) signed.getElementsByTagName("dsig:Object").item(0);
            String digest = signedInfo.getElementsByTagName("DigestValue").item(0).getTextContent().trim();
            assertEquals(digest, Base64.encode(MessageDigest.getInstance("SHA-1").digest(c14n(new Infoset(object)))));
            signed.getElementsByTagName("sum").item(0).setTextContent("900");
            assertFalse(digest.equals(Base64.encode(MessageDigest.getInstance("SHA-1").digest(c14n(new Infoset(object))))));

            ((Element) signedInfo.getElementsByTagName("DigestValue").item(0)).setTextContent("AAAA");
            assertFalse(form, verify(kp, form, signedInfo, value));
        }
    }

    @Test
    public void wholeDocumentIsSignedEnveloping() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        for (XSignature xs : new XSignature[] {new XSignature(), new XMLSignature200009()}) {
            Document doc = parse("<payment><sum>100</sum></payment>");
            xs.setNodeFactory(doc);
            xs.setCanonicalizer(Canonicalizer.getInstance(Canonicalizer.W3C));
            xs.setSignatureMethod(SignatureMethod.getInstance(SignatureMethod.RSA));
            xs.setDefaultDigestMethod(DigestMethod.getInstance("http://www.w3.org/2000/01/xmldsig/sha1"));
            xs.addObjectReference(xs.createObjectReference(true, doc, "payment"));
            StringWriter w = new StringWriter();
            xs.sign(kp.getPrivate(), w);
            assertTrue(xs.getClass().getName(), w.toString().contains("<sum>100</sum>"));
        }
    }

    @Test
    public void manifestChecksReferencesByIdAndInflatesLargeObjects() throws Exception {
        String body = "<pay>" + "1234567890".repeat(2000) + "</pay>";
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(zlib)) {
            d.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String ref = "<Reference URI=\"#%s\">%s<DigestMethod Algorithm=\"http://www.w3.org/2000/01/xmldsig/sha1\"/><DigestValue/></Reference>";
        Element doc = XmlUtils.getBuilder().parse(new ByteArrayInputStream(("<doc><Manifest>"
                + String.format(ref, "plain", "")
                + String.format(ref, "zipped", "<Transforms><Transform Algorithm=\"http://www.ftc.ru/xmldsig#zlib\"/></Transforms>")
                + "</Manifest><Object Id=\"zipped\">" + Base64.encode(zlib.toByteArray()) + "</Object><Object Id=\"plain\">text</Object></doc>")
                .getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element inflated = XmlUtils.getBuilder().parse(new ByteArrayInputStream(("<dsig:Object Id=\"zipped\" xmlns=\"\" xmlns:dsig=\"http://www.w3.org/2000/01/xmldsig\">"
                + body + "</dsig:Object>").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element[] objects = {(Element) doc.getElementsByTagName("Object").item(1), inflated};
        for (int i = 0; i < 2; i++)
            doc.getElementsByTagName("DigestValue").item(i).setTextContent(
                    Base64.encode(MessageDigest.getInstance("SHA-1").digest(c14n(new Infoset(objects[i])))));
        new Manifest(doc, null);
    }

    static boolean verify(KeyPair kp, String form, Element signedInfo, byte[] value) throws Exception {
        SignatureMethod sm = SignatureMethod.getInstance(SignatureMethod.RSA);
        sm.initVerify(kp.getPublic());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Canonicalizer.getInstance(form).canonicalize(new Infoset(signedInfo), out);
        sm.update(out.toByteArray());
        return sm.verify(value);
    }
}
