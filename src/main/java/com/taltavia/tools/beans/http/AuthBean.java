package com.taltavia.tools.beans.http;

/**
 * Credentials for an HTTP request: user name and password, and for NTLM ("ntlm" auth type) also
 * the host and domain.
 */
public class AuthBean {
    private String authType;
    private String userName;
    private String password;
    private String host;
    private String domain;

    public AuthBean(String userName, String password) {
        this(null, userName, password, null, null);
    }

    public AuthBean(String authType, String userName, String password, String host, String domain) {
        this.authType = authType;
        this.userName = userName;
        this.password = password;
        this.host = host;
        this.domain = domain;
    }

    public String getAuthType() {
        return authType;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public String getDomain() {
        return domain;
    }
}
