/*
 * Gives commons-httpclient TLS sockets made from one SSLContext, built from JKS key and trust
 * stores read from URLs. Every createSocket variant goes through getSSLContext. That method builds
 * the context on its first call, holding the object lock, and caches it for later calls. Only the
 * variant that takes HttpConnectionParams binds and connects by hand, so that a connect timeout
 * can be applied.
 */
package com.taltavia.tools.security;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * commons-httpclient socket factory for SSL with a client key store (the client's key and
 * certificate) and a trust store (the servers' certificates to trust). Either store may be null:
 * no client key, or the JDK's default trust.
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {
    private final URL keystoreUrl;
    private final char[] keystorePassword;
    private final URL truststoreUrl;
    private final char[] truststorePassword;
    /**
     * Stays null until a build in getSSLContext succeeds; a failed build leaves it null, so the
     * next call tries again.
     */
    private SSLContext sslcontext = null;

    public AuthSSLProtocolSocketFactory(URL keystoreUrl, char[] keystorePassword, URL truststoreUrl, char[] truststorePassword) {
        this.keystoreUrl = keystoreUrl;
        this.keystorePassword = keystorePassword;
        this.truststoreUrl = truststoreUrl;
        this.truststorePassword = truststorePassword;
    }

    private static KeyStore createKeyStore(URL url, char[] password) throws GeneralSecurityException, IOException {
        // Every store is read as JKS, whatever the file holds; the stream is closed even when
        // loading throws.
        KeyStore keystore = KeyStore.getInstance("JKS");
        InputStream is = url.openStream();
        try {
            keystore.load(is, password);
        } finally {
            is.close();
        }
        return keystore;
    }

    private synchronized SSLContext getSSLContext() {
        if (sslcontext == null) {
            try {
                KeyManager[] keymanagers = null;
                TrustManager[] trustmanagers = null;
                if (keystoreUrl != null) {
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    // The same password unlocks the key store and recovers the private keys inside
                    // it.
                    kmf.init(createKeyStore(keystoreUrl, keystorePassword), keystorePassword);
                    keymanagers = kmf.getKeyManagers();
                }
                if (truststoreUrl != null) {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(createKeyStore(truststoreUrl, truststorePassword));
                    trustmanagers = tmf.getTrustManagers();
                }
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keymanagers, trustmanagers, null);
                // Assigned only after init returns, so an exception above never caches a
                // half-built context.
                sslcontext = context;
            } catch (GeneralSecurityException e) {
                // AuthSSLInitializationException is thrown where no throws clause names it, so it
                // reaches createSocket callers as an unchecked failure, not an IOException.
                throw new AuthSSLInitializationException("SSL initialization error: " + e.getMessage());
            } catch (IOException e) {
                throw new AuthSSLInitializationException("I/O error reading key store/trust store file: " + e.getMessage());
            }
        }
        return sslcontext;
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
            throws IOException, UnknownHostException, ConnectTimeoutException {
        int timeout = params.getConnectionTimeout();
        SocketFactory socketfactory = getSSLContext().getSocketFactory();
        // A timeout of 0 means no limit, so the factory's own connecting call is enough.
        if (timeout == 0)
            return socketfactory.createSocket(host, port, localAddress, localPort);
        // An unconnected socket lets bind and connect run as separate steps, so connect can take
        // the timeout in milliseconds.
        Socket socket = socketfactory.createSocket();
        try {
            socket.bind(new InetSocketAddress(localAddress, localPort));
            socket.connect(new InetSocketAddress(host, port), timeout);
        } catch (IOException e) {
            // On failure the socket is closed and any close error is dropped, so the caller gets
            // the original connect or bind exception.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        return socket;
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException, UnknownHostException {
        return getSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return getSSLContext().getSocketFactory().createSocket(host, port);
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes the inner one.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
