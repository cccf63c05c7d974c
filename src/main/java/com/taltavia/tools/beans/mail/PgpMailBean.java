/*
 * Adds to a mail message and session an optional key, an attachment file name and a flag for using
 * headers.
 */
package com.taltavia.tools.beans.mail;

import java.security.Key;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * E-Mail template, containing additional PGP properties.
 * key property may be null.
 */
public class PgpMailBean extends MailBean {
    private Key key;
    private String attachFileName;
    /**
     * Defaults to true; the constructor never changes it, so only setUseHeaders can turn it off.
     */
    private boolean useHeaders = true;

    public PgpMailBean(MimeMessage message, Session session, String attachFileName, Key key) {
        super(message, session);
        this.attachFileName = attachFileName;
        // Stored as given, null included; nothing here checks it.
        this.key = key;
    }

    public boolean isUseHeaders() {
        return useHeaders;
    }

    public void setUseHeaders(boolean useHeaders) {
        this.useHeaders = useHeaders;
    }

    public String getAttachFileName() {
        return attachFileName;
    }

    public Key getKey() {
        return key;
    }

    public static String classVersion() {
        return "$Id: PgpMailBean.java,v 1.2 2007/04/20 08:26:50 asmith Exp $";
    }
}
