package com.taltavia.protocol.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.SocketFactory;

/**
 * URL handler of tcp://host:port: the connection is a plain socket to that port, its output
 * stream what is sent and its input stream what comes back. NetUtils.initProtocols registers the
 * package.
 */
public class Handler extends URLStreamHandler {

    protected SocketFactory getSocketFactory() {
        return SocketFactory.getDefault();
    }

    protected URLConnection openConnection(URL url) throws IOException {
        return new SocketConnection(url, getSocketFactory());
    }

    static class SocketConnection extends URLConnection {
        private final SocketFactory factory;
        private Socket socket;

        SocketConnection(URL url, SocketFactory factory) {
            super(url);
            this.factory = factory;
        }

        public synchronized void connect() throws IOException {
            if (!connected) {
                socket = factory.createSocket(url.getHost(), url.getPort());
                if (getReadTimeout() > 0)
                    socket.setSoTimeout(getReadTimeout());
                connected = true;
            }
        }

        public OutputStream getOutputStream() throws IOException {
            connect();
            return socket.getOutputStream();
        }

        public InputStream getInputStream() throws IOException {
            connect();
            return socket.getInputStream();
        }
    }
}
