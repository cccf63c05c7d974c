package com.taltavia.tools.security;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * Simple controller class that utilizes <code>java.security.cert.X509Certificate</code> class
 * to check certificate validity (not before and after).
 * 
 * 
 */
public class CertificateController
{

    /**
     * Protected, so instances come only from subclasses or code in this package.
     */
    protected CertificateController()
    {
    	
    }
    
    /**
     * Checks validity of the array of certificates.
     * 
     * @param certs certificates to be checked
     * 
     * @throws CertificateExpiredException      if one of the certificates has expired
     * @throws CertificateNotYetValidException  if one of the certificates is not active yet
     */
    public void checkValidity( X509Certificate[] certs ) 
    	throws CertificateExpiredException, CertificateNotYetValidException
    {
        // Stops at the first invalid certificate, so later ones are not checked. A null array
        // throws NullPointerException.
        for( int i=0; i<certs.length; i++ )
        {
            checkValidity( certs[i] );
        }
    }
    
    /**
     * Checks validity of the certificate.
     * 
     * @param cert to be checked
     * 
     * @throws CertificateExpiredException      if the certificate has expired
     * @throws CertificateNotYetValidException  if the certificate is not active yet
     */
    public void checkValidity( X509Certificate cert ) throws CertificateExpiredException, CertificateNotYetValidException
    {
        try
        {
            // Compares the validity period against the current time.
            cert.checkValidity();
        }
        catch( CertificateExpiredException ex )
        {
            // Rethrows the same exception type with issuer and subject prefixed to the message.
            // The original exception is not chained, so its stack trace is dropped.
            String errMsg = new StringBuffer( 
                "Certificate : [Issuer=")
                    .append( cert.getIssuerDN() )
                    .append( ", Subject=" )
                    .append( cert.getSubjectDN() )
                    .append( " expired. " )
                    .append( ex.getMessage() ).toString();
                    
            throw new CertificateExpiredException( errMsg );
        }
        catch( CertificateNotYetValidException ex )
        {
            // Same message pattern as the expired case, for a certificate whose start date is
            // still ahead.
            String errMsg = new StringBuffer( 
                "Certificate : [Issuer=")
                    .append( cert.getIssuerDN() )
                    .append( ", Subject=" )
                    .append( cert.getSubjectDN() )
                    .append( " not yet valid. " )
                    .append( ex.getMessage() ).toString();
                    
            throw new CertificateNotYetValidException( errMsg );
        }
    }

    public static String classVersion()
    {
        return "$Id: CertificateController.java,v 1.3 2005/06/16 00:00:57 dev01 Exp $";
    }
}
