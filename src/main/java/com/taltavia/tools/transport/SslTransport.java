/*
 * Builds SSL sockets from the key and trust stores named by an SSL context stub, then reuses the
 * parent class's raw socket exchange. The constructor obtains the socket factory eagerly through
 * getSSLSocketFactory. That method also serves HttpsTransport and caches one factory per stub in a
 * static synchronized map. An extended stub selects a single key alias through a custom key
 * manager; any other stub uses the standard manager over the whole key store.
 */
package com.taltavia.tools.transport;

import com.taltavia.tools.security.SslContextStub;
import com.taltavia.tools.transport.ext.SslContextStubEx;
import com.sun.net.ssl.KeyManager;
import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509KeyManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SslTransport extends SocketTransport {

    /**
     * Shared by all instances and by HttpsTransport. Entries are keyed by the stub object under
     * its own equals and hashCode, and this class never removes them.
     */
    private static Map SSL_SOCKET_FACTORY_MAP = Collections.synchronizedMap(new HashMap());
    private SSLSocketFactory socketFactory;

    protected SslTransport(TransportContext context) throws SslInitalizationException {
        super(context);
        if (context.getSslContext() == null) {
            throw new SslInitalizationException("Не задан контекст для безопасного connection");
        }
        // Building the factory here turns key store and password errors into
        // SslInitalizationException at construction, before any connection is tried.
        initFactory();
    }

    private void initFactory() throws SslInitalizationException {
        try {
            socketFactory = getSSLSocketFactory(context.getSslContext());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new SslInitalizationException(e.getMessage());
        }
    }

    protected SocketFactory getSocketFactory() {
        return socketFactory;
    }

    public static SSLSocketFactory getSSLSocketFactory(SslContextStub stub) throws
            GeneralSecurityException,
            IOException {

        // A cache hit returns the earlier factory without reopening the store files. Changes made
        // to those files after the first call are therefore not seen for the same stub.
        if (SSL_SOCKET_FACTORY_MAP.containsKey(stub)) {
            return (SSLSocketFactory) SSL_SOCKET_FACTORY_MAP.get(stub);
        }

        SSLContext sslContext = SSLContext.getInstance("SSL");

        KeyManagerFactory kmf;
        KeyStore keyStore = KeyStore.getInstance(stub.getKeyStoreType());
        // The key store type comes from the stub, whereas the trust store below is always loaded
        // as JKS.
        FileInputStream keyStoreIn = new FileInputStream(stub.getSslKeyStore());
        try {
            keyStore.load(keyStoreIn,
                          stub.getSslKeyStorePassword());
        } finally {
            keyStoreIn.close();
        }
        final SslContextStubEx stubEx;
        KeyManager[] km = null;
        if (stub instanceof SslContextStubEx) {
            stubEx = (SslContextStubEx) stub;
            km = new KeyManager[1];
            // Serves one alias taken from the stub. The key is read with the stub's key password,
            // and the chain is copied into an X509Certificate array, both once when this manager
            // is created. Every method ignores its key type and issuer arguments.
            km[0] = new X509KeyManager() {
                private final String alias = stubEx.getKeyAlias();
                // KeyStore.getKey returns null when the alias has no key entry. In that case the
                // client-alias methods report no alias.
                private final PrivateKey key =
                        (PrivateKey) keyStore.getKey(alias, stubEx.getSslKeyPassword());
                private final Certificate[] certs = keyStore.getCertificateChain(alias);
                // When the alias has no certificate chain, the chain stays null rather than
                // becoming an empty array.
                private final X509Certificate[] chain =
                        certs == null ? null : Arrays.copyOf(certs, certs.length, X509Certificate[].class);

                public PrivateKey getPrivateKey(String string) {
                    return key;
                }

                public X509Certificate[] getCertificateChain(String string) {
                    return chain;
                }

                // Client authentication offers the alias only when a private key was found.
                public String chooseClientAlias(String string, Principal[] principal) {
                    if (key == null) {
                        return null;
                    } else {
                        return alias;
                    }
                }

                // Server use requires a non-empty chain instead of a key.
                public String chooseServerAlias(String string, Principal[] principal) {
                    if (chain == null || chain.length == 0) {
                        return null;
                    } else {
                        return alias;
                    }
                }

                public String[] getClientAliases(String string, Principal[] principal) {
                    if (key == null) {
                        return new String[0];
                    } else {
                        return new String[] {alias};
                    }
                }

                public String[] getServerAliases(String string, Principal[] principal) {
                    if (chain == null || chain.length == 0) {
                        return new String[0];
                    } else {
                        return new String[] {alias};
                    }
                }
            };
        } else {
            // The standard manager offers every key entry in the store, all unlocked with the
            // single key password from the stub.
            kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keyStore, stub.getSslKeyPassword());
            km = kmf.getKeyManagers();
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.
                getInstance("SunX509");
        KeyStore trustKeyStore = KeyStore.getInstance("JKS");
        FileInputStream trustStoreIn = new FileInputStream(stub.getSslTrustStore());
        try {
            trustKeyStore.load(trustStoreIn,
                               stub.getSslTrustStorePassword());
        } finally {
            trustStoreIn.close();
        }
        trustManagerFactory.init(trustKeyStore);

        // The null third argument lets the context choose its default source of randomness.
        sslContext.init(km, trustManagerFactory.getTrustManagers(),
                        null);

        SSLSocketFactory result = sslContext.getSocketFactory();
        // The factory is stored only after the whole setup has succeeded. A failure leaves no
        // entry, so the next call retries from the files.
        SSL_SOCKET_FACTORY_MAP.put(stub, result);
        return result;
    }

    public static String classVersion() {
        return
                "$Id: SslTransport.java,v 1.5 2008/10/24 09:16:35 asmith Exp $";
    }

}
