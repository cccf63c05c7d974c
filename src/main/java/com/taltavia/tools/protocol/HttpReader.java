/*
 * Reads one minimal HTTP POST request from a byte stream into an HttpMessage. Leading blank lines
 * are skipped, and the request line must start with POST to the path "/" over HTTP/1. Header lines
 * are gathered into Properties until a blank line. Exactly Content-Length bytes of body are then
 * read, and any early end of stream raises IOException.
 */
package com.taltavia.tools.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class HttpReader {

    public static HttpMessage readHttpResponse(InputStream is, String enc) throws IOException {
        StringBuffer buf = new StringBuffer(4 * 1024);
        String line = null;
        do {
            line = readLine(is, enc);
        } while (line != null && line.length() == 0);

        if (line == null) {
            throw new IOException("unexpected end of stream");
        }
        // The dot is also a delimiter, so "POST / HTTP/1.1" splits into POST, /, HTTP/1 and 1; any
        // other path, or a first line that does not fit, makes the method return null.
        StringTokenizer st = new StringTokenizer(line, " \t\n\r\f.");
        if (st.hasMoreTokens() && "POST".equals(st.nextToken()) &&
            st.hasMoreTokens() && "/".equals(st.nextToken()) &&
            st.hasMoreTokens() && "HTTP/1".equals(st.nextToken())) {
            // Headers end at the first empty line, and a line without a colon ends them too; in
            // both cases the body is read starting right after that line.
            while (!"".equals(line = readLine(is, enc))) {
                if (line == null) {
                    throw new IOException("unexpected end of stream");
                }
                int i = line.indexOf(":");
                if (i == -1) break;
                // Rewrites each header as a key=value line for Properties.load; for example
                // "Content-Length: 12" becomes "Content-Length= 12", and load drops the space
                // after the equals sign.
                buf.append(line.substring(0, i));
                buf.append("=");
                buf.append(line.substring(i + 1) + "\n");
            }
            Properties prop = new Properties();
            // Properties.load on a stream reads bytes as ISO-8859-1 and treats backslashes as
            // escapes, so header text outside that charset may not match what was sent.
            InputStream in = new ByteArrayInputStream(buf.toString().getBytes(enc));
            prop.load(in);
            String contLength = prop.getProperty(HttpMessage.CONTENT_LENGTH_PROPERTY);
            if (contLength == null) {
                contLength = prop.getProperty(HttpMessage.CONTENT_lENGTH_PROPERTY);
            }
            if (contLength == null) {
                throw new IOException("Unspecified " + HttpMessage.CONTENT_LENGTH_PROPERTY);
            }
            byte[] data = new byte[4096];
            int i = 0;
            // Trailing whitespace survives Properties.load, so the value is trimmed here; a
            // non-numeric value throws NumberFormatException.
            int length = Integer.parseInt(contLength.trim());
            if (length < 0) {
                throw new IOException("Invalid " + HttpMessage.CONTENT_LENGTH_PROPERTY + ": " + contLength);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(length, data.length));
            // A read may return fewer bytes than asked for, so the loop repeats until all are
            // read; for a length of 10000 it could read 4096, 4096 and then 1808 bytes.
            while (length > 0) {
                i = is.read(data, 0, Math.min(length, data.length));
                if (i == -1) {
                    throw new IOException("unexpected end of stream");
                }
                baos.write(data, 0, i);
                length -= i;
            }
            baos.flush();
            baos.close();
            return new HttpMessage(prop, baos.toByteArray());
        }
        else {
            return null;
        }
    }


    /**
     * Reads bytes up to a line feed and drops every carriage return, even inside the line. It
     * returns null only when the stream ends before any byte is read, and a final line without a
     * line feed is still returned.
     */
    private static String readLine(InputStream is, String enc) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = 0;
        while ((i = is.read()) != -1 && i != '\n') {
            if (i == '\r') {
                continue;
            }
            baos.write(i);
        }
        baos.flush();
        baos.close();
        byte[] buf = baos.toByteArray();
        if (buf.length == 0 && i == -1) {
            return null;
        }
        return new String(buf, enc);
    }

    public static String classVersion() {
        return
        "$Id: HttpReader.java,v 1.1 2005/04/28 06:12:51 devuser1 Exp $";
    }

}
