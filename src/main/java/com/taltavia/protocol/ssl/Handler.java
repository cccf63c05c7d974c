package com.taltavia.protocol.ssl;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * URL handler of ssl://host:port: as tcp://, over SSL with the JDK's default SSL settings.
 */
public class Handler extends com.taltavia.protocol.tcp.Handler {

    protected SocketFactory getSocketFactory() {
        return SSLSocketFactory.getDefault();
    }
}
