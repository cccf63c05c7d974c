/*
 * Holds the settings for one FTP transfer: host, local file, remote path, login and binary-or-text
 * mode, all fixed at construction, plus a port that only setPort changes.
 */
package com.taltavia.tools.beans.ftp;

import java.io.File;

/**
 * <p>This class contains variables that is used in ftp-transfer tools.
 */
public class FtpBean {
    private String host;
    private File localFile;
    private String remoteFile;
    private String user;
    private String password;
    private boolean binary;
    /**
     * Neither constructor sets the port, so it stays -1 until setPort is called.
     */
    private int port = -1;
    /**
     * Shared value for both user and password in the four-argument constructor.
     */
    private static final String ANONYMOUS = "anonymous";

    public FtpBean(String host, File localFile, String remoteFile, String user, String password, boolean binary) {
        this.host = host;
        this.localFile = localFile;
        this.remoteFile = remoteFile;
        this.user = user;
        this.password = password;
        this.binary = binary;
    }
    /**
     * Fills both user and password with the 'anonymous' constant, so the caller supplies no login
     * of its own.
     */
    public FtpBean (String host, File localFile, String remoteFile, boolean binary) {
        this(host, localFile, remoteFile, ANONYMOUS, ANONYMOUS, binary);
    }

    public boolean isBinary() {
        return binary;
    }
    public String getHost() {
        return host;
    }
    public File getLocalFile() {
        return localFile;
    }
    public String getRemoteFile() {
        return remoteFile;
    }
    public String getUser() {
        return user;
    }
    public String getPassword() {
        return password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }
}
