package com.taltavia.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.tools.utils.SignatureUtils;
import com.taltavia.tools.utils.XmlUtils;
import com.taltavia.tools.xml.dsig.SignatureVerifyException;
import com.taltavia.tools.xml.dsig.VerifyResult;

import com.taltavia.tools.udt.DOMUtil;
import com.taltavia.tools.xml.CanonicalizerVisitor;
import com.taltavia.tools.xml.TreeTraversal;
import com.taltavia.tools.xml.betwixt.XmlBean;
import com.taltavia.tools.xml.dsig.XPathHelper;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** SignatureUtils on Santuario and the XML helpers. */
public class XmlTest {
    static Element parse(String xml) throws Exception {
        return XmlUtils.bytes2Element(xml.getBytes("UTF-8"));
    }

    @Test
    public void santuarioSignaturesDetachedAddedEnvelopingVerified() throws Exception {
        TestKeys a = new TestKeys("alice"), b = new TestKeys("bob");
        String once = SignatureUtils.signDocument(parse("<pay sum=\"10\"><to>bob</to></pay>"), a.pair.getPrivate(), a.cert);
        assertTrue(once, once.contains("\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"") && once.contains("\"http://www.w3.org/2001/04/xmlenc#sha256\"")
                && !once.contains("xmldsig#sha1") && !once.contains("rsa-sha1"));
        String twice = SignatureUtils.signDocument(parse(once), b.pair.getPrivate(), b.cert);
        assertTrue(SignatureUtils.verifySignature(parse(twice)));
        Certificate[] certs = SignatureUtils.getCertsFromSignature(twice);
        assertEquals(Arrays.asList(a.cert, b.cert), Arrays.asList(certs));
        try {
            SignatureUtils.verifySignature(parse(twice.replace("sum=\"10\"", "sum=\"90\"")));
            fail("changed document");
        } catch (SignatureVerifyException expected) {
        }

        Element two = SignatureUtils.signDocumentDetached(Arrays.asList(parse("<pay sum=\"1\"/>"), parse("<pay sum=\"2\"/>")), a.pair.getPrivate(), a.cert);
        String both = XmlUtils.nodeToString(two);
        assertTrue(SignatureUtils.verifySignature(parse(both)));
        try {
            SignatureUtils.verifySignature(parse(both.replace("sum=\"2\"", "sum=\"3\"")));
            fail("changed element");
        } catch (SignatureVerifyException expected) {
        }

        Node env = SignatureUtils.signDocumentEnveloping(parse("<pay sum=\"5\"/>"), a.pair.getPrivate(), a.cert);
        assertTrue(((VerifyResult) SignatureUtils.verifyXMLSig(parse(XmlUtils.nodeToString(env)))).isValid());

        KeyStore trusted = KeyStore.getInstance("JKS");
        trusted.load(null, null);
        assertNull(SignatureUtils.findTrustedCertificates(a.cert, trusted));
        trusted.setCertificateEntry("a", a.cert);
        assertArrayEquals(new Certificate[] {a.cert, a.cert, a.cert}, SignatureUtils.findTrustedCertificates(certs[0], trusted));
        TestKeys namesake = new TestKeys("alice");
        assertNull(SignatureUtils.findTrustedCertificates(namesake.cert, trusted));
        assertNull(SignatureUtils.findTrustedCertificates(namesake.cert, new Certificate[] {a.cert}));
    }

    @Test
    public void domHelpersReadAndWriteTrees() throws Exception {
        String xml = "<p:pay a=\"1\" b=\"2\" xmlns:p=\"urn:pay\"><to> bob </to><!--c--><sum>1<![CDATA[0]]></sum><x><to>eve</to></x></p:pay>";
        Element pay = parse(xml);
        assertEquals(xml, com.taltavia.tools.xml.XmlUtils.toXMLString(pay));
        assertEquals("eve", com.taltavia.tools.xml.XmlUtils.getLevelValue(pay, "x/to", "/"));
        assertEquals("bob", XmlUtils.getValue(pay, "to"));
        StringWriter canon = new StringWriter();
        new TreeTraversal(new CanonicalizerVisitor(canon)).traverse(pay);
        assertEquals("<p:pay a=\"1\" b=\"2\" xmlns:p=\"urn:pay\"><to> bob </to><sum>10</sum><x><to>eve</to></x></p:pay>", canon.toString());

        assertEquals("urn:pay", DOMUtil.getNamespace(pay));
        assertEquals("10", DOMUtil.getValue(pay, "sum"));
        assertEquals(1, DOMUtil.getChildElementsByTagName(pay, "to").getLength());

        XPathHelper xp = new XPathHelper();
        assertTrue(xp.hasPath(pay.getOwnerDocument(), "/p:pay/x[to='eve']"));
        assertFalse(xp.hasPath(pay, "x/to='bob'"));
        assertEquals(11, xp.getObject(pay, "sum + @a").num(), 0);
    }

    public static class Payment implements XmlBean {
        String to;
        int sum;
        public String getQualifiedName() { return "pay:" + to; }
        public String getTo() { return to; }
        public void setTo(String to) { this.to = to; }
        public int getSum() { return sum; }
        public void setSum(int sum) { this.sum = sum; }
    }

    @Test
    public void beanToXmlAndBack() throws Exception {
        Payment p = new Payment();
        p.setTo("bob");
        p.setSum(15);
        StringWriter w = new StringWriter();
        XmlUtils.bean2writer(p, w, true);
        assertTrue(w.toString(), w.toString().contains("Payment qualifiedName=\"pay:bob\" sum=\"15\" to=\"bob\"/>"));
        Payment back = (Payment) XmlUtils.reader2bean(Payment.class, new StringReader(w.toString()), true);
        assertEquals("pay:bob", back.getQualifiedName());
        assertEquals(15, back.getSum());
    }
}
