/*
 * Holds the fixed settings for one SCP transfer: user key access, host, port and local and remote
 * paths, all set once in the constructor with no setters.
 */
package com.taltavia.tools.beans.scp;

import com.taltavia.tools.beans.security.UserKeyAccess;

public class ScpBean {
    private String localFile;
    private String remoteFile;
    private String host;
    private int port;
    private UserKeyAccess access;

    /**
     * Parameters come in a different order than the fields; localFile and remoteFile are both
     * Strings, so swapping them still compiles.
     */
    public ScpBean(UserKeyAccess userKeyAccess,
                   String host,
                   String localFile,
                   int port,
                   String remoteFile) {
        this.access = userKeyAccess;
        this.host = host;
        this.localFile = localFile;
        this.port = port;
        this.remoteFile = remoteFile;
    }

    public UserKeyAccess getAccess() {
        return access;
    }

    public String getHost() {
        return host;
    }

    public String getLocalFile() {
        return localFile;
    }

    public int getPort() {
        return port;
    }

    public String getRemoteFile() {
        return remoteFile;
    }

    public static String classVersion() {
        return "$Id: ScpBean.java,v 1.2 2005/11/24 04:39:28 asmith Exp $";
    }
}
