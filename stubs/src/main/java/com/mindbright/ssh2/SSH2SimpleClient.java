/*
 * Stand-in for MindTerm SSH2SimpleClient, which no registry serves: opens a JSch session over the
 * transport's socket and authenticates. The server's host key is accepted as it is.
 */
package com.mindbright.ssh2;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;

public class SSH2SimpleClient {
    private final SSH2Connection connection;

    public SSH2SimpleClient(SSH2Transport transport, SSH2Authenticator authenticator) throws SSH2Exception {
        final Socket socket = transport.socket;
        try {
            JSch jsch = new JSch();
            Session session = jsch.getSession(authenticator.getUsername(), socket.getInetAddress().getHostAddress(), socket.getPort());
            session.setConfig("StrictHostKeyChecking", "no");
            session.setSocketFactory(new SocketFactory() {
                public Socket createSocket(String host, int port) {
                    return socket;
                }

                public InputStream getInputStream(Socket s) throws IOException {
                    return s.getInputStream();
                }

                public OutputStream getOutputStream(Socket s) throws IOException {
                    return s.getOutputStream();
                }
            });
            for (Iterator it = authenticator.getModules().iterator(); it.hasNext();)
                ((SSH2AuthModule) it.next()).apply(jsch, session);
            session.connect();
            transport.session = session;
            connection = new SSH2Connection(session);
        } catch (JSchException e) {
            throw new SSH2Exception(e.getMessage());
        }
    }

    /** Authenticates with the key pair of the given key file. */
    public SSH2SimpleClient(SSH2Transport transport, String username, String keyFile, String keyPassword) throws SSH2Exception, IOException {
        this(transport, authenticator(username, keyFile, keyPassword));
    }

    private static SSH2Authenticator authenticator(String username, String keyFile, String keyPassword) throws SSH2Exception, IOException {
        SSH2KeyPairFile kpf = new SSH2KeyPairFile();
        kpf.load(keyFile, keyPassword);
        SSH2Signature sign = SSH2Signature.getInstance(kpf.getAlgorithmName());
        sign.initSign(kpf.getKeyPair().getPrivate());
        sign.setPublicKey(kpf.getKeyPair().getPublic());
        SSH2Authenticator authenticator = new SSH2Authenticator(username);
        authenticator.addModule(new SSH2AuthPublicKey(sign));
        return authenticator;
    }

    public SSH2Connection getConnection() {
        return connection;
    }
}
