/*
 * Sends a request body over a URL connection and copies the whole response into the caller's
 * stream. transfer opens the connection from the context URL and lets prepareConnection adjust it
 * before any output is requested. It then writes the encoded body plus a CRLF, and afterwards
 * reads the reply. Subclasses override prepareConnection to change the connection setup without
 * touching the exchange itself.
 */
package com.taltavia.tools.transport;

import com.taltavia.tools.Base64;
import com.taltavia.tools.utils.IOUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;

public class HttpTransport
        extends BaseTransport {

    protected HttpTransport(TransportContext context) {
        super(context);
    }

    public void transfer(InputStream in, OutputStream out) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("transfer: <- ");
        }
        OutputStream realOut = null;
        InputStream realIn = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("transfer: Connecting to " + context.getUrl());
            }
            // setDoOutput has to be called before getOutputStream. prepareConnection runs before
            // that point too, because request properties cannot be set once getOutputStream has
            // connected.
            URLConnection urlc = context.getUrl().openConnection();
            urlc.setDoOutput(true);
            prepareConnection(urlc);
            realOut = new BufferedOutputStream(urlc.getOutputStream());
            if (logger.isDebugEnabled()) {
                logger.debug("transfer: Sending request");
            }
            // The whole input is read into memory, decoded with the context encoding, URL-encoded,
            // and turned back into bytes in the same encoding. With UTF8, a space becomes '+' and
            // 'é' becomes '%C3%A9'.
            InputStream request = IOUtils.toInputStream(URLEncoder.encode(new String(
                    IOUtils.toByteArray(in), context.getEncoding()),
                                                                         context.getEncoding()), context.getEncoding());
            IOUtils.copy(request, realOut);
            // This terminator is encoded with the platform default charset, not the context
            // encoding.
            realOut.write("\r\n".getBytes());
            realOut.flush();
            if (logger.isDebugEnabled()) {
                logger.debug("transfer: Receiving response");
            }

            realIn = urlc.getInputStream();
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

    /**
     * Adds Basic proxy credentials from the http.proxyUserName and http.proxyPassword system
     * properties, and does nothing when no user is set. A missing password becomes empty, so user
     * 'u' sends 'Basic ' followed by the Base64 of 'u:'. The cast requires an HttpURLConnection
     * whenever a user is set.
     */
    protected void prepareConnection(URLConnection connection) throws IOException {
        String proxyUser = System.getProperty("http.proxyUserName");
        String proxyPassword = System.getProperty("http.proxyPassword", "");
        if (proxyUser != null) {
            String encoded = Base64.encode((proxyUser + ":" + proxyPassword).getBytes());
            ((HttpURLConnection) connection).setRequestProperty("Proxy-Authorization",
                                                                "Basic " + encoded);
        }
    }

    public static String classVersion() {
        return "$Id: HttpTransport.java,v 1.5 2006/11/07 10:03:11 jdoe Exp $";
    }

}
