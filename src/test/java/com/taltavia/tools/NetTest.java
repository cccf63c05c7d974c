package com.taltavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;
import com.taltavia.tools.beans.http.AuthBean;
import com.taltavia.tools.beans.http.HttpBean;
import com.taltavia.tools.cypher.CipherInputStream;
import com.taltavia.tools.cypher.CipherOutputStream;
import com.taltavia.tools.cypher.CipherSocket;
import com.taltavia.tools.cypher.Cypher_CFB;
import com.taltavia.tools.transport.TransportContext;
import com.taltavia.tools.transport.TransportFactory;
import com.taltavia.tools.utils.HttpUtils;
import com.taltavia.tools.utils.NetUtils;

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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** L7 HTTP client, L9 transports and the cipher socket, against servers on loopback. */
public class NetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void httpGetWithBasicAuth() throws Exception {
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
            assertEquals("hello sum=100", HttpUtils.handleHttp(new HttpBean(url, "GET", params, new AuthBean("user", "pw"))));
            try {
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
        final ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = ss.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                s.getOutputStream().write(line.toUpperCase().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
            }
        }).start();
        return ss;
    }

    @Test
    public void tcpTransportAndUrlHandler() throws Exception {
        NetUtils.initProtocols();
        try (ServerSocket ss = upperServer()) {
            TransportContext ctx = new TransportContext(new URL("tcp://127.0.0.1:" + ss.getLocalPort()));
            ctx.setTimeout(5000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransportFactory.getTransport(ctx).transfer(new ByteArrayInputStream("ping".getBytes()), out);
            assertEquals("PING", out.toString("UTF-8"));
        }
        try (ServerSocket ss = upperServer()) {
            assertEquals("PONG", NetUtils.handleConnection(new URL("tcp://127.0.0.1:" + ss.getLocalPort()), "pong", "text/plain"));
        }
    }

    @Test
    public void cipherSocketTalksToAPeerWithTheSameKey() throws Exception {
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
            o.write(("KEYFILE=" + keyFile.getPath().replace('\\', '/')).getBytes(StandardCharsets.ISO_8859_1));
        }
        System.setProperty(Cfg.CFG_FILE_PROPERTY, cfg.getPath());
        try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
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
}
