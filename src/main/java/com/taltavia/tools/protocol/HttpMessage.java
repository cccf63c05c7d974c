/*
 * Immutable pairing of parsed header properties with a raw body. The content type and content
 * length are read out of the header once, at construction.
 */
package com.taltavia.tools.protocol;

import java.util.Properties;

public class HttpMessage {

    public static final String CONTENT_LENGTH_PROPERTY = "Content-Length";
    /**
     * Differs from the previous constant only in the case of the letter l; both spellings are
     * tried because Properties lookups are case-sensitive.
     */
    public static final String CONTENT_lENGTH_PROPERTY = "Content-length";
    public static final String CONTENT_TYPE_PROPERTY = "Content-Type";

    private String contentType;
    /**
     * Stays 0 when the header has neither length spelling.
     */
    private int contentLength;
    private Properties header;
    private byte[] data;

    public HttpMessage(Properties header, byte[] data) {
        this.data = data;
        setHeader(header);
    }

    /**
     * The header must not be null, and a non-numeric length value makes parseInt throw
     * NumberFormatException.
     */
    private void setHeader(Properties header) {
        this.header = header;
        this.contentType = header.getProperty(CONTENT_TYPE_PROPERTY);
        String length = null;
        if ((length = header.getProperty(CONTENT_LENGTH_PROPERTY)) == null) {
            length = header.getProperty(CONTENT_lENGTH_PROPERTY);
        }
        if (length != null) {
            this.contentLength = Integer.parseInt(length);
        }
    }

    public String getContentType() {
        return this.contentType;
    }

    public int getContentLength() {
        return contentLength;
    }

    public Properties getHeader() {
        return header;
    }

    public byte[] getData() {
        return data;
    }

    public static String classVersion() {
        return
        "$Id: HttpMessage.java,v 1.2 2005/04/28 06:43:04 devuser1 Exp $";
    }

}
