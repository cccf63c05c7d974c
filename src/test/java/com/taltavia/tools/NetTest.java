/*
 * Runs the network clients against servers started inside the tests on loopback: an HTTP server
 * with Basic authentication, one-shot TCP servers that answer a line in upper case, a peer
 * speaking the cipher stream, a fake FTP server, and an XDR call and reply round trip. Every
 * server binds an ephemeral port and is stopped or closed through finally or try-with-resources.
 * The cipher test writes a key file and a configuration that names it, points the configuration
 * property at it and clears the property afterwards.
 */
package com.taltavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;
import com.taltavia.tools.beans.ftp.FtpBean;
import com.taltavia.tools.beans.http.AuthBean;
import com.taltavia.tools.beans.http.HttpBean;
import com.taltavia.tools.cypher.CipherInputStream;
import com.taltavia.tools.cypher.CipherOutputStream;
import com.taltavia.tools.cypher.CipherSocket;
import com.taltavia.tools.cypher.Cypher_CFB;
import com.taltavia.tools.transport.TransportContext;
import com.taltavia.tools.transport.TransportFactory;
import com.taltavia.tools.utils.FtpUtils;
import com.taltavia.tools.utils.HttpUtils;
import com.taltavia.tools.utils.NetUtils;
import com.taltavia.tools.xdr.RpcInfo;
import com.taltavia.tools.xdr.XdrCall;
import com.taltavia.tools.xdr.XdrReply;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.CRC32;

import org.acplt.oncrpc.XdrString;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/** The HTTP client, FTP, transports, XDR and the cipher socket, against servers on loopback. */
public class NetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void httpGetWithBasicAuth() throws Exception {
        // Port 0 picks a free port; /echo answers with "hello " plus the raw query string and sits
        // behind Basic authentication that accepts only user/pw.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            byte[] body = ("hello " + ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        }).setAuthenticator(new BasicAuthenticator("test") {
            public boolean checkCredentials(String user, String pwd) {
                return "user".equals(user) && "pw".equals(pwd);
            }
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
            Properties params = new Properties();
            params.setProperty("sum", "100");
            // For GET the parameters travel as the query, so sum=100 comes back as "hello
            // sum=100".
            assertEquals("hello sum=100", HttpUtils.handleHttp(new HttpBean(url, "GET", params, new AuthBean("user", "pw"))));
            try {
                // With the wrong password the server refuses the request and handleHttp must throw
                // IOException.
                HttpUtils.handleHttp(new HttpBean(url, "GET", params, new AuthBean("user", "bad")));
                fail("wrong password");
            } catch (IOException expected) {
            }
        } finally {
            server.stop(0);
        }
    }

    /** Answers one connection: the request line upper-cased. */
    static ServerSocket upperServer() throws IOException {
        // Backlog 1; the thread serves exactly one accepted connection and then ends, so each
        // connection in a test needs its own server.
        final ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = ss.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                // The reply has no line end; the client sees its end when the socket closes as the
                // try block exits.
                s.getOutputStream().write(line.toUpperCase().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
            }
        }).start();
        return ss;
    }

    @Test
    public void tcpTransportAndUrlHandler() throws Exception {
        // Registers the handler for the tcp scheme, which has to happen before the tcp URLs below
        // are built, since URL rejects a protocol it has no handler for.
        NetUtils.initProtocols();
        try (ServerSocket ss = upperServer()) {
            TransportContext ctx = new TransportContext(new URL("tcp://127.0.0.1:" + ss.getLocalPort()));
            ctx.setTimeout(5000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transfer sends the input bytes and copies the server's reply into out.
            TransportFactory.getTransport(ctx).transfer(new ByteArrayInputStream("ping".getBytes()), out);
            assertEquals("PING", out.toString("UTF-8"));
        }
        // A second server, since the first answers only one connection.
        try (ServerSocket ss = upperServer()) {
            // handleConnection sends the text and returns the reply as a string.
            assertEquals("PONG", NetUtils.handleConnection(new URL("tcp://127.0.0.1:" + ss.getLocalPort()), "pong", "text/plain"));
        }
    }

    @Test
    public void cipherSocketTalksToAPeerWithTheSameKey() throws Exception {
        // The key file holds the key bytes followed by their CRC32 as a 4-byte big-endian int; the
        // cast keeps the low 32 bits, so a checksum above 2^31 - 1 is written as a negative int
        // with the same bits.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(key);
        File keyFile = tmp.newFile("key");
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(keyFile))) {
            d.write(key);
            d.writeInt((int) crc.getValue());
        }
        File cfg = tmp.newFile("app.cfg");
        try (OutputStream o = new FileOutputStream(cfg)) {
            // KEYFILE holds the key file's path, with backslashes turned into forward slashes.
            o.write(("KEYFILE=" + keyFile.getPath().replace('\\', '/')).getBytes(StandardCharsets.ISO_8859_1));
        }
        // CipherSocket is given only host and port, so its key has to come from the configuration
        // file named by this property.
        System.setProperty(Cfg.CFG_FILE_PROPERTY, cfg.getPath());
        try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            // The peer builds its cipher straight from the key file, decrypts one line, and sends
            // it back encrypted with " back" and a newline so the client's readLine can end.
            Thread peer = new Thread(() -> {
                try (Socket s = ss.accept()) {
                    Cypher_CFB cyph = new Cypher_CFB(keyFile.getPath());
                    String line = new BufferedReader(new InputStreamReader(new CipherInputStream(s.getInputStream(), cyph))).readLine();
                    OutputStream o = new CipherOutputStream(s.getOutputStream(), cyph);
                    o.write((line + " back\n").getBytes());
                    o.flush();
                } catch (Exception e) {
                }
            });
            peer.start();
            try (CipherSocket cs = new CipherSocket("127.0.0.1", ss.getLocalPort())) {
                cs.getOutputStream().write("hello\n".getBytes());
                assertEquals("hello back", new BufferedReader(new InputStreamReader(cs.getInputStream())).readLine());
            }
        } finally {
            System.clearProperty(Cfg.CFG_FILE_PROPERTY);
        }
    }

    @Test
    public void copiesAFileToAnFtpServer() throws Exception {
        FakeFtpServer ftp = new FakeFtpServer();
        // Port 0 lets the server pick a free control port, read back below for the beans.
        ftp.setServerControlPort(0);
        // User bank logs into /in, which the fake file system has to contain.
        ftp.addUserAccount(new UserAccount("bank", "pw", "/in"));
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        fs.add(new DirectoryEntry("/in"));
        ftp.setFileSystem(fs);
        ftp.start();
        try {
            File local = tmp.newFile("pay.txt");
            try (OutputStream o = new FileOutputStream(local)) {
                o.write("payment 42".getBytes(StandardCharsets.UTF_8));
            }
            FtpBean bean = new FtpBean("127.0.0.1", local, "pay.txt", "bank", "pw", true);
            bean.setPort(ftp.getServerControlPort());
            FtpUtils.copy2ftp(bean, Logger.getLogger("ftp"));
            // The remote name is resolved against the user's home directory /in.
            assertEquals("payment 42", new String(((FileEntry) fs.getEntry("/in/pay.txt")).createInputStream().readAllBytes(), StandardCharsets.UTF_8));
            bean = new FtpBean("127.0.0.1", local, "x.txt", "bank", "bad", true);
            bean.setPort(ftp.getServerControlPort());
            try {
                // The overload without a logger must fail the login with an IOException whose
                // message is "Login error".
                FtpUtils.copy2ftp(bean);
                fail("wrong password");
            } catch (IOException expected) {
                assertEquals("Login error", expected.getMessage());
            }
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void xdrCallAndReply() throws Exception {
        // Program 300, version 2 and procedure 5 travel with the string argument; makeCall reads
        // them back from the encoded bytes and their length.
        byte[] wire = new XdrCall(new XdrString("платёж 7"), new RpcInfo(300, 2, 5)).encode();
        XdrCall call = XdrCall.makeCall(new ByteArrayInputStream(wire), wire.length);
        assertEquals(new RpcInfo(300, 2, 5), new RpcInfo(call.getProgram(), call.getVersion(), call.getProcedure()));
        XdrString arg = new XdrString();
        // init decodes the call's argument into the given object.
        call.init(arg);
        wire = new XdrReply(new XdrString(arg.stringValue().toUpperCase()), XdrReply.SUCCESS).encode();
        // makeReply parses the bytes into a status and a result that init decodes.
        XdrReply reply = XdrReply.makeReply(wire);
        XdrString result = new XdrString();
        reply.init(result);
        assertEquals(XdrReply.SUCCESS, reply.getStatus());
        assertEquals("ПЛАТЁЖ 7", result.stringValue());
        // A reply whose first byte is changed to 7 must be rejected with IOException.
        wire[0] = 7;
        try {
            XdrReply.makeReply(wire);
            fail("status 7");
        } catch (IOException expected) {
        }
    }
}
