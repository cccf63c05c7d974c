/*
 * Holds the parts of one mail message: host, sender, recipient and copy lists, subject, body and
 * attached files. Every field is null until its setter is called, and no setter checks its value.
 */
package com.taltavia.tools.beans.mail;

import java.io.File;

/**
 * A letter to several recipients and copies, with any number of attached files.
 */
public class ExtMailBean {
    private String mailHost;
    private String from;
    /**
     * Arrays are kept and returned as the same objects, not copies, so a caller that changes the
     * array after setTo, setCc or setFile changes this bean too.
     */
    private String[] to;
    private String[] cc;
    private String subject;
    private String body;
    private File[] file;

    public ExtMailBean() {
    }

    public String getMailHost() {
        return mailHost;
    }

    public void setMailHost(String mailHost) {
        this.mailHost = mailHost;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String[] getTo() {
        return to;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public String[] getCc() {
        return cc;
    }

    public void setCc(String[] cc) {
        this.cc = cc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public File[] getFile() {
        return file;
    }

    public void setFile(File[] file) {
        this.file = file;
    }
}
