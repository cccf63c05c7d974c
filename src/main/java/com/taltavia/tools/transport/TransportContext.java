/*
 * Mutable settings shared by a transport and by the factory that picks it: target URL, text
 * encoding, read timeout and an optional SSL stub. The URL is fixed at construction. The SSL stub
 * must be set before an ssl or https transport is built.
 */
package com.taltavia.tools.transport;

import com.taltavia.tools.security.SslContextStub;

import java.net.URL;

public class TransportContext {

    public static final String DEFAULT_ENCODING = "UTF8";
    private String encoding = DEFAULT_ENCODING;
    /**
     * Defaults to 0. The socket transports pass it to setSoTimeout in milliseconds, and the HTTP
     * transports do not use it.
     */
    private int timeout;
    private URL url;
    private SslContextStub sslContext;

    public TransportContext(URL url) {
        this.url = url;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setSslContext(SslContextStub sslContext) {
        this.sslContext = sslContext;
    }

    public URL getUrl() {
        return url;
    }

    public SslContextStub getSslContext() {
        return sslContext;
    }

    public static void main(String[] args) throws Exception {
    }

    public static String classVersion() {
        return "$Id: TransportContext.java,v 1.1 2006/08/15 07:50:19 jdoe Exp $";
    }
}
