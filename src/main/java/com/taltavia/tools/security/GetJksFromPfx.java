/*
 * Copies the entries of a PKCS12 key store into a JKS key store, keeping any entries already in
 * the destination file. Paths and passwords come from system properties, with blank passwords read
 * as empty. The first key entry is stored under the fixed alias ftc_0000000000_x with its chain,
 * and every other alias is copied as a certificate entry. The merged store is written back to the
 * destination path, and the process exits 0 on success or 1 on any throwable.
 */
package com.taltavia.tools.security;

import com.taltavia.tools.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Imports the key and certificates of a PKCS12 (PFX) key store
 * into a JKS keystore.
 * 
 */
public class GetJksFromPfx
{
    public GetJksFromPfx()
    {
        
    }

    /**
     * Command-line arguments are ignored; all input is read from -D system properties such as
     * srcKeyStore and dstKeyStore.
     */
    public static void main( String args[] )
    {
        try 
        {
            System.out.println("Importing key and certificate entry...");
            
            // The provider must be registered before the PKCS12 store is requested by provider
            // name BC, or getInstance throws NoSuchProviderException.
            Security.addProvider( new BouncyCastleProvider() ); 
            
            String dstKeyStore 		= System.getProperty( "dstKeyStore" ); 
			String dstStorePassword = System.getProperty( "dstStorePassword" ); 
			// The empty string keeps later toCharArray calls from throwing on a missing property;
			// the two store paths get no such default.
			if( StringUtils.isBlank(dstStorePassword) )
			{
				dstStorePassword = ""; 
			}
			String dstKeyPassword 	= System.getProperty( "dstKeyPassword" ); 
			if( StringUtils.isBlank(dstKeyPassword) )
			{
				dstKeyPassword = "" ;
			}
            String srcKeyStore 		= System.getProperty( "srcKeyStore" );
            String srcStorePassword = System.getProperty( "srcStorePassword" );
            if( StringUtils.isBlank(srcStorePassword) )
            {
                srcStorePassword = "";
            }
            String srcKeyPassword	= System.getProperty( "srcKeyPassword" ); 
            if( StringUtils.isBlank(srcKeyPassword) )
            {
                srcKeyPassword = "" ;
            }

            System.out.println( "dstKeyStore: "+ dstKeyStore + 
            				" ; dstStorePasswd : "+"***"+ 
            				" ;dstKeyPasswd : "+"***"+
            				" ; srcKeyStore :"+srcKeyStore+
            				" ; srcStorePasswd :"+"***"+
            				" ;srcKeyPasswd :"+"***"+ " ;"  );
			
			// load key store.
            KeyStore dstKs = KeyStore.getInstance( "JKS" );
            File dstFile = new File( dstKeyStore );
			// Loading an existing file first keeps its entries, so imported ones are added to
			// them; a wrong store password makes load throw and the run exit 1.
			if( dstFile.exists() )
			{
				FileInputStream dstInputStream = new FileInputStream( dstKeyStore );
				dstKs.load( dstInputStream, dstStorePassword.toCharArray() );
			    dstInputStream.close();
            }
			else
			{
				// A store must be loaded before use, and loading from null creates an empty one.
				dstKs.load( null, null );
			}
			// get the certificate from the file
            
            KeyStore srcKs = KeyStore.getInstance( "PKCS12", "BC" );
            FileInputStream srcInputStream = new FileInputStream( srcKeyStore );
            srcKs.load( srcInputStream, srcStorePassword.toCharArray() );
            srcInputStream.close();
            
            // Only the first key entry is imported as a key; a later key entry falls to the else
            // branch and only its first certificate is copied.
            boolean keyFlag = true;
            
            // get certificate chain from the file
            for ( Enumeration enumeration = srcKs.aliases(); enumeration.hasMoreElements() ; )
            {
	            System.out.println( "another iteration!" );
	            String alias = (String)enumeration.nextElement();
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
                    
                	// The key is re-protected with the destination key password, replacing any
                	// existing entry with this alias.
                	dstKs.setKeyEntry( "ftc_0000000000_x", key, dstKeyPassword.toCharArray(), chain );
                	keyFlag = false;
                }
                else
                {
	                Certificate cert = srcKs.getCertificate(alias);
			        // Certificates keep their source alias; if that alias already names a key
			        // entry in the destination, setCertificateEntry throws KeyStoreException.
			        dstKs.setCertificateEntry( alias, cert );
                }
            }
            
            // getCertificateChain returns null when the alias is absent or holds only a
            // certificate, as when the source had no key entry.
            if( dstKs != null && 
	            dstKs.getCertificateChain( "ftc_0000000000_x" ) != null &&  
	            dstKs.getCertificateChain( "ftc_0000000000_x" )[0] != null )
            {
            	System.out.println( "dstKs = "+ dstKs.getCertificateChain( "ftc_0000000000_x" )[0].toString()+";" );
            }	
            else
            {
	            System.out.println( "destination key store has 0 entries with alias ftc_0000000000_x." );
            }
            
            dstFile = new File( dstKeyStore ); 
            // Opening the stream creates or truncates the file; the store is written with the
            // destination store password.
            FileOutputStream dstOutputStream = new FileOutputStream( dstFile );
            dstKs.store( dstOutputStream, dstStorePassword.toCharArray() );
            dstOutputStream.close();
            
            System.out.println( "Successfully imported.");
            
            // Reached only on success. The catch below prints the error and exits with a non-zero
            // status.
            System.exit(0);

        } 
        catch (Throwable ex)
        {
            // Any failure, including a missing path or a wrong password, ends here with status 1.
            System.out.println( ""+ex.getMessage() );
            ex.printStackTrace();
            System.exit(1);
        }
    }
    
    public static String classVersion() { return "$Id: GetJksFromPfx.java,v 1.3 2008/05/07 10:49:11 dev02 Exp $"; }
}
