package com.taltavia.tools.utils;

import com.taltavia.tools.beans.security.SslAccess;
import com.taltavia.tools.security.AuthSSLProtocolSocketFactory;
import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManagerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Utillities, providing cached SSL socket factories built from the given
 * SSL and trust stores.
 */
public class SslUtils
{
    private static Map sslSocketFactoryMap      = new HashMap();
    private static Map protocolSocketFactoryMap = new HashMap();
    
    
    /**
     * Lasy constructor SSL sockets.
     * @param slsAccess a key of caching, to hold pre-build socket factory alive.
     * It also holds all the pointers to a clientside SSL stores and keys. 
     * @return pre-built ssl socket factory for the given X509 stores.
     * @throws IOException if stores can't be found.
     * @throws GeneralSecurityException if store can't be loaded. 
     */
    public static SSLSocketFactory getSSLSocketFactory(SslAccess slsAccess)  throws IOException, GeneralSecurityException
    {
        if( sslSocketFactoryMap.containsKey(slsAccess) )
        {
            return (SSLSocketFactory)sslSocketFactoryMap.get(slsAccess);
        }
        SSLContext sslContext = SSLContext.getInstance("SSL");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        KeyStore keyStore = KeyStore.getInstance("JKS");
        FileInputStream keyIn = new FileInputStream(slsAccess.getSslStore().getFile());
        try
        {
            keyStore.load(keyIn, slsAccess.getSslStore().getPassword());
        }
        finally
        {
            keyIn.close();
        }
        kmf.init(keyStore, slsAccess.getSslStore().getPassword());
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
        KeyStore trustKeyStore = KeyStore.getInstance("JKS");
        FileInputStream trustIn = new FileInputStream(slsAccess.getTrustStore().getFile());
        try
        {
            trustKeyStore.load(trustIn, slsAccess.getTrustStore().getPassword());
        }
        finally
        {
            trustIn.close();
        }
        trustManagerFactory.init(trustKeyStore);
        sslContext.init(kmf.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        SSLSocketFactory result = sslContext.getSocketFactory();
        sslSocketFactoryMap.put(slsAccess, result);
        
        return result;
    }
    
    /**
     * Lasy constructor SSL sockets.
     * @param slsAccess a key of caching, to hold pre-build socket factory alive.
     * It also holds all the pointers to a clientside SSL stores and keys. 
     * @return pre-built commons-httpclient supported ssl socket factory 
     * for the given X509 stores.
     * @throws IOException if stores can't be found.
     */
    public static ProtocolSocketFactory getProtocolSocketFactory(SslAccess slsAccess) throws IOException
    {
        if( protocolSocketFactoryMap.containsKey(slsAccess) )
        {
            return (AuthSSLProtocolSocketFactory)protocolSocketFactoryMap.get(slsAccess);
        }
        AuthSSLProtocolSocketFactory result =  new AuthSSLProtocolSocketFactory(
                slsAccess.getSslStore() != null ? slsAccess.getSslStore().getFile().toURL() : null, 
                slsAccess.getSslStore() != null ? slsAccess.getSslStore().getPassword() : null, 
                slsAccess.getTrustStore() != null ? slsAccess.getTrustStore().getFile().toURL() : null, 
                slsAccess.getTrustStore() != null ? slsAccess.getTrustStore().getPassword() : null);
        protocolSocketFactoryMap.put(slsAccess, result);
        
        return result;
    }
    
    /**
     * Returns the <b>CVS</b>-like id of the implementation verion.
     * @return CVS id of the implementation build template.
     */
    public static String classVersion()
    {
        return "$Id: SslUtils.java,v 1.2 2006/09/14 04:02:17 devuser Exp $";
    }
}
