/*
 * Exports a JKS key store into a new PKCS12 key store built with the BouncyCastle provider. Paths
 * and passwords come from system properties, and the destination path defaults to .keystore in the
 * user's home directory. The first key entry is stored under the fixed alias ftc_0000000000_x and
 * every other alias as a certificate entry, then the new store replaces whatever the destination
 * file held. The process exits 0 on success and 1 on any throwable.
 */
package com.taltavia.tools.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GetPfxFromJks
{
    public static void main( String args[] )
    {
        try 
        {
            System.out.println( "Importing key and certificate entry..." );
            
            Security.addProvider( new BouncyCastleProvider() ); 
            
			String dstKeyStore 		= System.getProperty( "dstKeyStore" ); 
			String dstStorePassword = System.getProperty( "dstStorePassword" ); 
			String dstKeyPassword 	= System.getProperty( "dstKeyPassword" ); 

			String srcKeyStore 		= System.getProperty( "srcKeyStore" );
            String srcStorePassword = System.getProperty( "srcStorePassword" );
            String srcKeyPassword	= System.getProperty( "srcKeyPassword" ); 

            // Only the destination path has a default; a missing source store password makes
            // toCharArray throw and the run exit 1.
            if( dstKeyStore == null )
            {
                dstKeyStore = new StringBuffer().append(System.getProperty("user.home")).append(File.separator).append(".keystore").toString();
            }
            System.out.println( "dstKeyStore: "+ dstKeyStore + 
            				" ; dstStorePasswd : "+"***"+ 
            				" ; srcKeyStore :"+srcKeyStore+
            				" ; srcKeyStorePasswd :"+"***"+ " ;" );
			
			// create a brand spanking new pkcs12 key store.
            KeyStore dstKs = KeyStore.getInstance( "PKCS12", "BC" );
            // The destination starts empty, so entries already in an existing destination file are
            // not kept.
            dstKs.load( null, null );
            
            File dstFile = new File( dstKeyStore ); 
            
			KeyStore srcKs = KeyStore.getInstance( "JKS" );
            srcKs.load( new FileInputStream( srcKeyStore ), srcStorePassword.toCharArray() );
            
            boolean keyFlag = true;
            
            // get certificate chain from the file
            for ( Enumeration enumeration = srcKs.aliases(); enumeration.hasMoreElements() ; )
            {
	            System.out.println( "one more alias found." );
	            
	            String alias = (String)enumeration.nextElement();
            	// Only the first key entry becomes a key; a later key entry contributes just its
            	// first certificate through the else branch.
            	if( keyFlag && srcKs.isKeyEntry(alias) )
            	{
                    Key key = srcKs.getKey( alias, srcKeyPassword.toCharArray() );
                    
                    Certificate[] chain = srcKs.getCertificateChain(alias);
                    System.out.println( "key format = " + key.getFormat() + "; " 
                                  + "key algorithm = " + key.getAlgorithm() + "; " 
                                  + "chain length = " + chain.length +";");
                    for( int i =0 ; i< chain.length; i++)
                    {
                        System.out.println("chain ["+i+"]: type = "+ chain[i].getType() + 
                                              "; format = " + chain[i].getPublicKey().getFormat() +
                                              "; alg = "+ chain[i].getPublicKey().getAlgorithm() + ";");
                    }
                    
                	// The key is re-protected with dstKeyPassword under one fixed alias, whatever
                	// its alias in the source.
                	dstKs.setKeyEntry( "ftc_0000000000_x", key, dstKeyPassword.toCharArray(), chain );
                	keyFlag = false;
                }
                else
                {
	                Certificate cert = srcKs.getCertificate(alias);
			        dstKs.setCertificateEntry( alias, cert );
                }
            }
            
            // If the source had no key entry, the chain is null and indexing it throws, so the run
            // exits 1 before the destination file is opened.
            System.out.println( "dstKs = "+ dstKs.getCertificateChain( "ftc_0000000000_x" )[0].toString()+";" );
            // The file is protected with the key password, not the store password.
            // Opening truncates the file, so it is done only after the source has been read.
            FileOutputStream dstOutputStream = new FileOutputStream( dstFile );
            try
            {
                dstKs.store( dstOutputStream, dstKeyPassword.toCharArray() );
            }
            finally
            {
                // Closing in finally releases the file even when store fails part way.
                dstOutputStream.close();
            }

            System.out.println( "Successfully imported.");
            
            System.exit( 0 );

        } 
        catch ( Throwable ex )
        {
            System.out.println( ""+ex.getMessage() );
            ex.printStackTrace();
            // Any failure ends here with status 1, after printing the message and stack trace.
            System.exit( 1 );
        }
    }
    
    public static String classVersion() { return "$Id: GetPfxFromJks.java,v 1.2 2009/09/17 10:22:36 dev01 Exp $"; }
}
