/*
 * Chooses the transport class from the URL scheme of a context, comparing the scheme without
 * regard to case.
 */
package com.taltavia.tools.transport;

public class TransportFactory {

    public static final String PROTOCOL_SSL = "ssl";
    public static final String PROTOCOL_TCP = "tcp";
    public static final String PROTOCOL_HTTPS = "https";
    public static final String PROTOCOL_HTTP = "http";

    public TransportFactory() {
    }

    /**
     * ssl maps to SslTransport, tcp to TcpTransport, https to HttpsTransport and http to
     * HttpTransport. The SSL-based transports throw SslInitalizationException when the context has
     * no stub. Any other scheme, such as ftp, raises IllegalArgumentException.
     */
    public static Transport getTransport(TransportContext context) throws SslInitalizationException {
        if (context.getUrl().getProtocol().equalsIgnoreCase(PROTOCOL_SSL)) {
            return new SslTransport(context);
        } else if (context.getUrl().getProtocol().equalsIgnoreCase(PROTOCOL_TCP)) {
            return new TcpTransport(context);
        } else if (context.getUrl().getProtocol().equalsIgnoreCase(PROTOCOL_HTTPS)) {
            return new HttpsTransport(context);
        } else if (context.getUrl().getProtocol().equalsIgnoreCase(PROTOCOL_HTTP)) {
            return new HttpTransport(context);
        }
        throw new IllegalArgumentException("Не определен протокол " + context.getUrl().getProtocol());
    }

    public static String classVersion() {
        return "$Id: TransportFactory.java,v 1.2 2006/08/15 07:50:19 jdoe Exp $";
    }

}
