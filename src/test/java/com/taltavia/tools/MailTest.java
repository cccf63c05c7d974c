/*
 * Sends mail through the library's beans, utilities and log4j appenders to an in-process SMTP
 * server, and reads back what arrived. Each test gets a fresh server on a free loopback port,
 * published as the mail.smtp.port system property for code that is given only a host; received
 * waits for the stored messages and parses them. The cases cover plain multipart mail, PGP signing
 * and encryption of attachments, and S/MIME signing then enveloping with the provider's test keys.
 * They also cover appenders that mail buffered log events when an evaluator fires, including an
 * asynchronous one used with a fault filter found through the context class loader.
 */
package com.taltavia.tools;

import static com.taltavia.security.gpk.ProviderFtcKeys.BC;
import static com.taltavia.security.gpk.ProviderFtcKeys.RECIPIENT;
import static com.taltavia.security.gpk.ProviderFtcKeys.SIGNER;
import static com.taltavia.security.gpk.ProviderFtcKeys.cert;
import static com.taltavia.security.gpk.ProviderFtcKeys.decrypt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taltavia.security.x509cp.CryptoProPrivateKey;
import com.taltavia.tools.beans.mail.ExtMailBean;
import com.taltavia.tools.beans.mail.PgpExtMailBean;
import com.taltavia.tools.beans.security.PGPBean;
import com.taltavia.tools.loader.StandardClassLoader;
import com.taltavia.tools.logging.AsyncMailAppender;
import com.taltavia.tools.logging.MailAppender;
import com.taltavia.tools.logging.PeriodicalEvaluator;
import com.taltavia.tools.logging.WARNEvaluator;
import com.taltavia.tools.logging.filter.Error;
import com.taltavia.tools.logging.filter.FaultFilter;
import com.taltavia.tools.utils.MailUtils;
import com.taltavia.tools.utils.PGPUtils;
import com.taltavia.tools.utils.SMIMEUtilities;

import cryptix.pki.KeyBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import net.suberic.crypto.cryptix.CryptixPGPEncryptionKey;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/** Mail, S/MIME and the log4j mail appenders, against an SMTP server on loopback. */
public class MailTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Wiser keeps each message it accepts, one entry per envelope recipient.
     */
    Wiser smtp = new Wiser();
    int port;

    @Before
    public void start() throws Exception {
        // Binding port 0 makes the system choose a free port; the socket is closed at once so
        // Wiser can bind the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        smtp.setPort(port);
        // Listening only on loopback keeps the server off other interfaces.
        smtp.getServer().setBindAddress(InetAddress.getLoopbackAddress());
        smtp.start();
        // The mail beans are given a host but no port, so the test server's port reaches them
        // through this property.
        System.setProperty("mail.smtp.port", String.valueOf(port));
    }

    @After
    public void stop() {
        smtp.stop();
        // Cleared so the port does not carry over into later tests.
        System.clearProperty("mail.smtp.port");
    }

    /**
     * Polls up to 100 × 100 ms = 10 s until count messages are stored, then parses each raw
     * message with a plain session; the assertion fails if fewer arrived or if more were stored
     * than expected.
     */
    List<MimeMessage> received(int count) throws Exception {
        for (int i = 0; i < 100 && smtp.getMessages().size() < count; i++)
            Thread.sleep(100);
        List<MimeMessage> all = new ArrayList<>();
        for (WiserMessage m : smtp.getMessages())
            all.add(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(m.getData())));
        assertEquals(count, all.size());
        return all;
    }

    File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    @Test
    public void sendsTextAndAttachmentsToSeveralRecipients() throws Exception {
        ExtMailBean mail = new ExtMailBean();
        mail.setMailHost("127.0.0.1");
        mail.setFrom("bank@test");
        // Two To addresses and one Cc give three envelope recipients, hence three stored messages.
        mail.setTo(new String[] {"a@test", "b@test"});
        mail.setCc(new String[] {"c@test"});
        mail.setSubject("Выписка");
        mail.setBody("Остаток 100");
        mail.setFile(new File[] {file("list.txt", "line 1")});
        MailUtils.send(mail);
        List<MimeMessage> got = received(3);
        // Sorting makes the check independent of delivery order.
        assertEquals("[a@test, b@test, c@test]", smtp.getMessages().stream().map(WiserMessage::getEnvelopeReceiver).sorted().toList().toString());
        MimeMessage m = got.get(0);
        assertEquals("Выписка", m.getSubject());
        // The text body comes first and the attachment second, named after the local file.
        Multipart mp = (Multipart) m.getContent();
        assertEquals("Остаток 100", mp.getBodyPart(0).getContent());
        assertEquals("list.txt", mp.getBodyPart(1).getFileName());
        assertEquals("line 1", mp.getBodyPart(1).getContent());
    }

    @Test
    public void sendsPgpSignedAndEncryptedAttachments() throws Exception {
        char[] pass = "secret".toCharArray();
        KeyBundle bank = SecureTest.pgpKey("bank", pass), client = SecureTest.pgpKey("client", pass);
        // The client's key is wrapped without a passphrase and the bank's with one; since the
        // reader below decrypts with the client's bundle and verifies with the bank's, the first
        // key encrypts and the second signs.
        PgpExtMailBean mail = new PgpExtMailBean(new CryptixPGPEncryptionKey(client, null), new CryptixPGPEncryptionKey(bank, pass));
        mail.setMailHost("127.0.0.1");
        mail.setFrom("bank@test");
        mail.setTo(new String[] {"client@test"});
        mail.setSubject("pgp");
        mail.setBody("see attachment");
        mail.setFile(new File[] {file("pay.xml", "<pay/>")});
        MailUtils.send(mail);
        Multipart mp = (Multipart) received(1).get(0).getContent();
        assertEquals("see attachment", mp.getBodyPart(0).getContent());
        BodyPart att = mp.getBodyPart(1);
        // Only the attachment is protected: the body stays readable and the attachment gets a .pgp
        // suffix.
        assertEquals("pay.xml.pgp", att.getFileName());
        PGPBean in = new PGPBean();
        in.setDecryptKeyBundle(client);
        in.setDecryptKeyBundlePasswd(pass);
        in.setVerifyKeyBundle(bank);
        in.setInputData(att.getInputStream());
        // Decrypting with the client's secret key and checking the bank's signature must give back
        // the file's original bytes.
        assertEquals("<pay/>", new String(PGPUtils.decryptVerifyPGP(in), "UTF-8"));
    }

    @Test
    public void smimeSignedThenEncryptedOnProviderFtc() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A multipart body of text and an attachment is serialized, signed with the signer's key
        // and certificate, then enveloped for the recipient's certificate.
        SMIMEUtilities.createMultipartBody(new BodyPart[] {SMIMEUtilities.createTextPart("This is text"),
                SMIMEUtilities.createAttachementPart("data".getBytes(), "some.file")}).writeTo(body);
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        SMIMEUtilities.prepareSignedPart(body.toByteArray(), new CryptoProPrivateKey(SIGNER), cert(SIGNER)).writeTo(signed);
        BodyPart encrypted = SMIMEUtilities.prepareEncryptedPart(signed.toByteArray(), new CryptoProPrivateKey(SIGNER), cert(RECIPIENT));
        // Transport.send is called directly here, so host and port are set on the session instead
        // of coming from a bean.
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", "127.0.0.1");
        props.setProperty("mail.smtp.port", String.valueOf(port));
        Transport.send(SMIMEUtilities.prepareSMIMEMessage(Session.getInstance(props), "bank@test", "client@test", "smime", encrypted));

        MimeMessage m = received(1).get(0);
        // An enveloped S/MIME message carries a PKCS#7 MIME content type.
        assertTrue(m.getContentType().startsWith("application/x-pkcs7-mime"));
        // Opening the envelope yields a MIME part whose content is the CMS signed data.
        byte[] inner = decrypt(new CMSEnvelopedData(m.getInputStream()));
        CMSSignedData sd = new CMSSignedData(new MimeBodyPart(new ByteArrayInputStream(inner)).getInputStream());
        SignerInformation signer = sd.getSignerInfos().getSigners().iterator().next();
        // The first signer must verify against the signer's certificate through the BouncyCastle
        // provider, and the signed content must equal the serialized body byte for byte.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert(SIGNER))));
        assertArrayEquals(body.toByteArray(), (byte[]) sd.getSignedContent().getContent());
    }

    /**
     * Settings shared by both appenders; the layout prints level and message, which the checks on
     * the mail text rely on.
     */
    static MailAppender appender(MailAppender a, int port) {
        a.setSMTPHost("127.0.0.1");
        a.setSMTPPort(port);
        a.setFrom("app@test");
        a.setTo("ops@test");
        a.setSubject("app errors");
        a.setLayout(new PatternLayout("%p %m%n"));
        return a;
    }

    @Test
    public void log4jMailAppendersWithEvaluatorsAndFaultFilter() throws Exception {
        Logger log = Logger.getLogger("test.MailLog");
        // Without additivity the events reach only the appenders attached here, not those of the
        // root logger.
        log.setAdditivity(false);
        MailAppender sync = appender(new MailAppender(), port);
        // The INFO event is only buffered; the WARN triggers a mail that carries both buffered
        // lines in order.
        sync.setEvaluator(new WARNEvaluator());
        sync.activateOptions();
        log.addAppender(sync);
        log.info("start");
        log.warn("low funds");
        MimeMessage m = received(1).get(0);
        assertEquals("app errors", m.getSubject());
        // The log text is the first body part; line ends are normalized since mail text may use
        // CRLF.
        assertEquals("INFO start\nWARN low funds\n", ((Multipart) m.getContent()).getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
        log.removeAllAppenders();

        MailAppender async = appender(new AsyncMailAppender(), port);
        async.setEvaluator(new PeriodicalEvaluator());
        async.activateOptions();
        log.addAppender(async);
        FaultFilter filter = new FaultFilter();
        Error known = new Error();
        known.setLoggerName("MailLog");
        known.setMessagePattern("timeout");
        known.setTracePattern("*");
        filter.addError(known);
        StandardClassLoader app = new StandardClassLoader(new URL[0], getClass().getClassLoader());
        // The filter goes into the loader's context under FaultFilter's class name; its rule
        // covers logger MailLog, messages matching timeout, and any trace.
        app.getContext().put(FaultFilter.class.getName(), filter);
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // The errors are logged while app, the loader whose context holds the filter, is the
        // context class loader.
        Thread.currentThread().setContextClassLoader(app);
        try {
            log.error("gateway timeout");
            for (int i = 0; i < 2; i++)
                log.error("db down " + i);
        } finally {
            Thread.currentThread().setContextClassLoader(old);
            log.removeAllAppenders();
        }
        // Gives the asynchronous appender time to hand its mail to the server before received
        // starts polling.
        Thread.sleep(500);
        // The first stored message is the synchronous appender's; the second comes from this
        // phase.
        m = received(2).get(1);
        // Passing the subject as the assertion message shows it when the prefix check fails.
        assertTrue(m.getSubject(), m.getSubject().startsWith("app errors. Message from "));
        // The mail holds the timeout error and the first db error; the last error logged is not in
        // it.
        assertEquals("ERROR gateway timeout\nERROR db down 0\n", ((Multipart) m.getContent()).getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
    }
}
