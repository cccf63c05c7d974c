/*
 * Tests the key store tools end to end with keys made by TestKeys. A JKS is converted to PFX and
 * back through the command mains, and the result is loaded with KeyStoreAccess.
 * CertificateController must reject an expired certificate. The last test presents a client
 * certificate over HTTPS and over raw SSL. Both servers require client authentication and echo the
 * subject of the client certificate, so each assertion shows which key the client used.
 */
package com.taltavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.taltavia.tools.beans.http.SslBean;
import com.taltavia.tools.beans.security.SslAccess;
import com.taltavia.tools.security.CertificateController;
import com.taltavia.tools.security.GetJksFromPfx;
import com.taltavia.tools.security.GetPfxFromJks;
import com.taltavia.tools.security.KeyStoreAccess;
import com.taltavia.tools.security.SslContextStub;
import com.taltavia.tools.transport.TransportContext;
import com.taltavia.tools.transport.TransportFactory;
import com.taltavia.tools.transport.ext.SslContextStubEx;
import com.taltavia.tools.utils.HttpUtils;
import com.taltavia.tools.utils.NetUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Key stores: the JKS/PFX commands, KeyStoreAccess, CertificateController, client certificates over SSL and HTTPS. */
public class KeyStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jksToPfxAndBackByTheCommands() throws Exception {
        File dir = tmp.getRoot();
        TestKeys owner = new TestKeys("owner");
        File jks = owner.jks(dir, "src.jks", null), pfx = new File(dir, "key.pfx"), store = new File(dir, "jks.store");
        // GetPfxFromJks takes its source and target from system properties, and its output must
        // report success.
        String out = Launch.main(dir, GetPfxFromJks.class, "-DsrcKeyStore=" + jks, "-DsrcStorePassword=changeit",
                "-DsrcKeyPassword=changeit", "-DdstKeyStore=" + pfx, "-DdstKeyPassword=pfxpass");
        assertTrue(out, out.contains("Successfully imported."));
        out = Launch.main(dir, GetJksFromPfx.class, "-DsrcKeyStore=" + pfx, "-DsrcStorePassword=pfxpass", "-DsrcKeyPassword=pfxpass",
                "-DdstKeyStore=" + store, "-DdstStorePassword=changeit", "-DdstKeyPassword=changeit");
        assertTrue(out, out.contains("Successfully imported."));
        // Run with no settings in dir, the KeyStoreAccess main must print a PrivateKeyStub that
        // names CN=owner.
        out = Launch.main(dir, KeyStoreAccess.class);
        assertTrue(out, out.startsWith("PrivateKeyStub{") && out.contains("CN=owner"));
        char[] pw = TestKeys.PASS.toCharArray();
        // After the JKS to PFX to JKS round trip, the private key must still equal the one
        // generated.
        assertEquals(owner.pair.getPrivate(), new KeyStoreAccess(store, pw, pw).load("JKS").getPrivateKey());
    }

    @Test
    public void certificateControllerRejectsAnExpiredCertificate() throws Exception {
        TestKeys k = new TestKeys("old");
        X500Name name = new X500Name("CN=old");
        // The certificate is valid for one day (86400000 ms) from the epoch, so it expired long
        // ago; its serial is TEN.
        X509Certificate old = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.TEN,
                new Date(0), new Date(86400000L), name, k.pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(k.pair.getPrivate())));
        // An anonymous subclass is made with no overrides.
        CertificateController cc = new CertificateController() {
        };
        // A chain holding only the current certificate passes. Adding the expired one must throw
        // CertificateExpiredException, with a message that starts with its issuer and subject.
        cc.checkValidity(new X509Certificate[] {k.cert});
        try {
            cc.checkValidity(new X509Certificate[] {k.cert, old});
            fail("expired in 1970");
        } catch (CertificateExpiredException expected) {
            assertTrue(expected.getMessage().startsWith("Certificate : [Issuer=CN=old, Subject=CN=old expired."));
        }
    }

    /** A TLS context with the key of the store, trusting its certificates. */
    static SSLContext context(File store) throws Exception {
        // One store serves as both the key store and the trust store, and both are opened with
        // TestKeys.PASS.
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(store), TestKeys.PASS.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, TestKeys.PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    static String cn(SSLSession s) throws SSLPeerUnverifiedException {
        // Returns the subject of the first peer certificate, which is the peer's own, in RFC 2253
        // form such as CN=client.
        return ((X509Certificate) s.getPeerCertificates()[0]).getSubjectX500Principal().getName();
    }

    @Test
    public void clientCertificateOverHttpsAndSsl() throws Exception {
        File dir = tmp.getRoot();
        TestKeys server = new TestKeys("server"), client = new TestKeys("client"), other = new TestKeys("other");
        // Each store is built with the other party passed in, and the handshakes below succeed
        // only if each side trusts the other's certificate.
        File serverStore = server.jks(dir, "server.jks", client), clientStore = client.jks(dir, "client.jks", server);
        final SSLContext serverCtx = context(serverStore);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // configure runs for each connection and sets needClientAuth, so a client without a
        // trusted certificate fails the handshake.
        https.setHttpsConfigurator(new HttpsConfigurator(serverCtx) {
            public void configure(HttpsParameters p) {
                SSLParameters sp = serverCtx.getDefaultSSLParameters();
                sp.setNeedClientAuth(true);
                p.setSSLParameters(sp);
            }
        });
        https.createContext("/pay", ex -> {
            // The reply is the client subject, the method and the trimmed request body, for
            // example CN=client POST sum=7.
            byte[] body = (cn(((HttpsExchange) ex).getSSLSession()) + " " + ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        https.start();
        try {
            URL url = new URL("https://127.0.0.1:" + https.getAddress().getPort() + "/pay");
            Properties params = new Properties();
            params.setProperty("sum", "7");
            com.taltavia.tools.beans.security.KeyStoreAccess mine = new com.taltavia.tools.beans.security.KeyStoreAccess(clientStore, TestKeys.PASS.toCharArray());
            // The same KeyStoreAccess supplies both the client key and the trust, and the params
            // arrive at the server as the body sum=7.
            assertEquals("CN=client POST sum=7", HttpUtils.handleHttps(new SslBean(url, "POST", params, new SslAccess(mine, mine), null)));

            SslContextStub stub = new SslContextStub(clientStore.getPath(), TestKeys.PASS.toCharArray(), TestKeys.PASS.toCharArray(), clientStore.getPath(), TestKeys.PASS.toCharArray());
            TransportContext ctx = new TransportContext(url);
            ctx.setSslContext(stub);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The reply a+b shows that the space in the body a b reached the server encoded as a
            // plus sign.
            TransportFactory.getTransport(ctx).transfer(new ByteArrayInputStream("a b".getBytes()), out);
            assertEquals("CN=client POST a+b", out.toString("UTF-8"));
        } finally {
            // stop(0) stops the server without waiting for open exchanges.
            https.stop(0);
        }

        NetUtils.initProtocols();
        // Port 0 picks a free port, and the socket accepts only on loopback with a backlog of one.
        try (SSLServerSocket ss = (SSLServerSocket) serverCtx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ss.setNeedClientAuth(true);
            // The server thread answers once, with the client subject and the first byte read as a
            // character; any exception ends the thread silently, so a failure shows up on the
            // client side.
            Thread peer = new Thread(() -> {
                try (SSLSocket s = (SSLSocket) ss.accept()) {
                    s.getOutputStream().write((cn(s.getSession()) + " " + (char) s.getInputStream().read()).getBytes());
                } catch (Exception e) {
                }
            });
            peer.start();
            // both.jks starts with other's key, then gets the client key added under alias client,
            // so the store holds two private keys.
            File both = other.jks(dir, "both.jks", server);
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(new FileInputStream(both), TestKeys.PASS.toCharArray());
            ks.setKeyEntry("client", client.pair.getPrivate(), TestKeys.PASS.toCharArray(), new java.security.cert.Certificate[] {client.cert});
            try (java.io.OutputStream o = new java.io.FileOutputStream(both)) {
                ks.store(o, TestKeys.PASS.toCharArray());
            }
            SslContextStub stub = new SslContextStub(both.getPath(), TestKeys.PASS.toCharArray(), TestKeys.PASS.toCharArray(), both.getPath(), TestKeys.PASS.toCharArray());
            TransportContext ctx = new TransportContext(new URL("ssl://127.0.0.1:" + ss.getLocalPort()));
            ctx.setTimeout(5000);
            // SslContextStubEx selects the key under alias client; the reply CN=client proves that
            // this key, and not other's, was presented.
            ctx.setSslContext(new SslContextStubEx(stub, "client"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransportFactory.getTransport(ctx).transfer(new ByteArrayInputStream("x".getBytes()), out);
            assertEquals("CN=client x", out.toString());
        }
    }
}
