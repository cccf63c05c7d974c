/*
 * Adapts the HTTP exchange to HTTPS by requiring an SSL context stub and installing an SSL socket
 * factory on the connection before the request is sent. The factory comes from SslTransport's
 * shared cache, so HTTPS and raw SSL transports built from the same stub reuse one factory.
 * prepareConnection checks the concrete class of the connection, because the setters belong to
 * three separate connection types.
 */
package com.taltavia.tools.transport;

import com.sun.net.ssl.HostnameVerifier;
import com.sun.net.ssl.internal.www.protocol.https.HttpsURLConnection;
import com.sun.net.ssl.internal.www.protocol.https.HttpsURLConnectionOldImpl;

import java.io.IOException;
import java.net.URLConnection;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.https.HttpsURLConnectionImpl;

public class HttpsTransport
        extends HttpTransport {

    private static HostnameVerifier oldImplVerifier = new HostnameVerifier() {
        public boolean verify(String s, String sHandshake) {
            return true;
        }
    };
    private static javax.net.ssl.HostnameVerifier implVerifier = new javax.net.ssl.HostnameVerifier() {
        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }
    };
    private static HostnameVerifier defaultVerifier = new HostnameVerifier() {
        public boolean verify(String s, String sHandshake) {
            return true;
        }
    };

    /**
     * Checking the stub here makes a missing SSL context fail at construction rather than on the
     * first transfer.
     */
    protected HttpsTransport(TransportContext context) throws SslInitalizationException {
        super(context);
        if (context.getSslContext() == null) {
            throw new SslInitalizationException("Не задан контекст для безопасного соединения");
        }
    }

    protected void prepareConnection(URLConnection connection) throws IOException {
        try {
            SSLSocketFactory sf = SslTransport.getSSLSocketFactory(context.getSslContext());
            // The first matching class wins. A connection of any other class is rejected with an
            // IOException.
            if (connection instanceof HttpsURLConnectionOldImpl) {
                ((HttpsURLConnectionOldImpl) connection).setSSLSocketFactory(sf);
                ((HttpsURLConnectionOldImpl) connection).setHostnameVerifier(oldImplVerifier);
            } else if (connection instanceof HttpsURLConnectionImpl) {
                ((HttpsURLConnectionImpl) connection).setSSLSocketFactory(sf);
                ((HttpsURLConnectionImpl) connection).setHostnameVerifier(implVerifier);
            } else if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sf);
                ((HttpsURLConnection) connection).setHostnameVerifier(defaultVerifier);
            } else {
                throw new IOException("Undefined class " + connection.getClass());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    public static String classVersion() {
        return "$Id: HttpsTransport.java,v 1.4 2006/09/06 07:02:23 asmith Exp $";
    }

}
