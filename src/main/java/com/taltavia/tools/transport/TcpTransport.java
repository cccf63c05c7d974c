/*
 * Plain TCP variant of the socket exchange, opening unencrypted sockets through the platform
 * default socket factory for every transfer.
 */
package com.taltavia.tools.transport;

import javax.net.SocketFactory;

public class TcpTransport
        extends SocketTransport {

    protected TcpTransport(TransportContext context) {
        super(context);
    }

    protected SocketFactory getSocketFactory() {
        return SocketFactory.getDefault();
    }

    public static String classVersion() {
        return "$Id: TcpTransport.java,v 1.2 2006/08/15 07:50:19 jdoe Exp $";
    }

}
