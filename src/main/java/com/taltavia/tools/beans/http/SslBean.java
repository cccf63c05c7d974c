/*
 * Extends the HTTP request settings with an SslAccess holding a key store and a trust store. Each
 * constructor defers to the matching HttpBean constructor and then sets the SslAccess, while the
 * no-argument and parameters-only constructors leave it null.
 */
package com.taltavia.tools.beans.http;

import com.taltavia.tools.beans.security.SslAccess;

import java.net.URL;
import java.util.Properties;

/**
 * HTTP client data representation for Java Bean style repositories
 */
public class SslBean extends HttpBean {
    private SslAccess sslAccess;

    // Default constructor:
    public SslBean() {
    }

    //Constructor set query parameters:
    public SslBean(Properties params) {
        super(params);
    }
    
    // Basic constructor:
    public SslBean(URL url, String method, Properties params, SslAccess sslAccess, AuthBean auth) {
        super(url, method, params, auth);
        setSslAccess(sslAccess);
    }

    // Custom parameters constructor:

    public SslBean(URL url, String method, Properties params, SslAccess sslAccess, AuthBean auth , Properties  customParameters) {
        super(url, method, params, auth , customParameters);
        setSslAccess(sslAccess);
    }

    public SslAccess getSslAccess() {
        return sslAccess;
    }


    // overridden methods of java.lang.Object:
    public String toString() {
        // Puts the SslAccess text first, whose store entries mask passwords, then appends the
        // parent's field list from toStringLocal directly after it.
        return "SslBean{" + 
            "sslAccess=" + getSslAccess() +
            toStringLocal() + 
            "}";
    }

    public static String classVersion() {
        return "$Id: SslBean.java,v 1.4 2008/08/07 09:11:36 jdoe Exp $";
    }

    public void setSslAccess(SslAccess sslAccess) {
        this.sslAccess = sslAccess;
    }
}
