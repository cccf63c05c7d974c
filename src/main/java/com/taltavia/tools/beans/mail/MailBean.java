package com.taltavia.tools.beans.mail;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Representation of email message and sessions.
 * Consist pair of to properties - message and session - from {@link javax.mail} entities
 */
public class MailBean {
    /**
     * Both references are fixed at construction with no setters, but the MimeMessage itself is
     * still mutable.
     */
    private MimeMessage message;
    private Session session;

    public MailBean(MimeMessage message, Session session) {
        this.message = message;
        this.session = session;
    }

    public MimeMessage getMessage() {
        return message;
    }

    public Session getSession() {
        return session;
    }
    
    public static String classVersion() {
        return "$Id: MailBean.java,v 1.1 2005/11/15 04:33:19 asmith Exp $";
    }
}
