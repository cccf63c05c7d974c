/*
 * Runs one request and response over a raw socket whose factory each subclass supplies. transfer
 * connects to the host and port of the context URL and applies the context timeout to reads. It
 * copies the caller's input and then a CRLF to the socket, and copies everything the peer sends
 * back until the stream ends. The socket and its streams are closed in every case, while the
 * caller's streams are flushed but left open.
 */
package com.taltavia.tools.transport;

import com.taltavia.tools.utils.IOUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.SocketFactory;

public abstract class SocketTransport
        extends BaseTransport implements Transport {

    /**
     * Called once per transfer. The returned factory is used to open that transfer's socket.
     */
    protected abstract SocketFactory getSocketFactory();

    protected SocketTransport(TransportContext context) {
        super(context);
    }

    public void transfer(InputStream in, OutputStream out) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("transfer: <- ");
        }
        Socket socket = null;
        OutputStream realOut = null;
        InputStream realIn = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("transfer: Connecting to " + context.getUrl());
            }
            // URL.getPort returns -1 when the URL names no port, so context URLs need an explicit
            // port for the socket to be created.
            socket = getSocketFactory().createSocket(context.getUrl().getHost(), context.
                    getUrl().getPort());
            // A timeout of 0, the context default, lets reads block without limit. A positive
            // value makes a stalled read throw SocketTimeoutException, which is logged and
            // rethrown below.
            socket.setSoTimeout(context.getTimeout());
            realIn = socket.getInputStream();
            realOut = new BufferedOutputStream(socket.getOutputStream());
            if (logger.isDebugEnabled()) {
                logger.debug("transfer: Sending request");
            }
            IOUtils.copy(in, realOut);
            realOut.write("\r\n".getBytes());
            realOut.flush();
            if (logger.isDebugEnabled()) {
                logger.debug("transfer: Receiving response");
            }
            // The copy ends only when the peer closes its side or the timeout fires. A server that
            // keeps the connection open therefore makes this call wait until the timeout.
            IOUtils.copy(realIn, out);
            out.flush();
            if (logger.isDebugEnabled()) {
                logger.debug("transfer: Closing connection");
            }
        } catch (IOException e) {
            logger.error("transfer: " + e.getMessage(), e);
            throw e;
        } finally {
            IOUtils.closeQuietly(realOut);
            IOUtils.closeQuietly(realIn);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    logger.error("transfer: " + e.getMessage(), e);
                }
            }
            try {
                out.flush();
            } catch (IOException e) {
                logger.error("transfer: " + e.getMessage(), e);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("transfer: -> ");
        }
    }

    public static String classVersion() {
        return
                "$Id: SocketTransport.java,v 1.2 2008/10/24 09:09:21 asmith Exp $";
    }

}
