package com.taltavia.tools.utils;

import com.taltavia.tools.beans.scp.ScpBean;
import com.taltavia.tools.beans.security.KeyAccess;
import com.taltavia.tools.beans.security.KeyStoreAccess;
import com.taltavia.tools.beans.security.PrivateKeyAccess;
import com.taltavia.tools.beans.security.PublicKeyAccess;
import com.taltavia.tools.exceptions.DecoderException;
import com.taltavia.tools.security.SslContextStub;
import com.mindbright.ssh2.SSH2Connection;
import com.mindbright.ssh2.SSH2ConsoleRemote;
import com.mindbright.ssh2.SSH2Exception;
import com.mindbright.ssh2.SSH2SimpleClient;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.sshcommon.SSHSCP1;
import com.mindbright.util.SecureRandomAndPad;
import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManagerFactory;

import cryptix.message.MessageException;
import cryptix.pki.KeyBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Helpers for security procedures: key stores, key managers, certificates,
 * encryption, decryption and message signing.
 */
public class SecureUtils
{
    private static boolean      sslInited           = false;
    public  static final String FTC_ALIAS           = "ftc_0000000000_x";
    public  static final String FTC_DEFAULT_PASSWD  = "changeit";
    
    
    
    /**
     * Copies local file to the remote server via SSH connection.
     * @param bean the bean with all the nessessary for scp data.
     * @throws IOException when some IO failed.
     * @throws SSH2Exception when client fails copying a file to the server.
     */
    public static void copyToRemote(ScpBean bean) throws IOException, SSH2Exception
    {
        String               sshHost     = bean.getHost();
        int                  sshPort     = bean.getPort();
        String               keyFile;
        String               keyPasswd;
        String               localFile   = bean.getLocalFile();
        String               username    = bean.getAccess().getUserName();
        String               remoteFile  = bean.getRemoteFile();
        
        Socket               socket    = new Socket(sshHost, sshPort);
        try
        {
        SSH2Transport        transport = new SSH2Transport(socket, new SecureRandomAndPad()); 
        SSH2SimpleClient client    = new SSH2SimpleClient(transport, username, keyFile = bean.getAccess().getKeyStore().getFile().getAbsolutePath(),
                keyPasswd = (bean.getAccess().getKeyStore().getPassword() == null ? null : new String(bean.getAccess().getKeyStore().getPassword())));
        SSH2Connection       connection= client.getConnection();
        SSH2ConsoleRemote    sshconsole  = new SSH2ConsoleRemote(connection); 
        SSHSCP1              scpobject   = new SSHSCP1(new File("."), sshconsole, false); 
        
        scpobject.copyToRemote(localFile, remoteFile, false); 
        sshconsole.close();   
        }
        finally
        {
            socket.close();
        }
    }

    /**
     * Inits SSL preferences with certificates from <code>sslContextStub</code>,
     * passing some SSL preferences to system properties.
     * @param sslContextStub the <code>SslContextStub</code> which holds
     * all the nessessary information neded to configure SSL.
     * @throws KeyStoreException if the JKS key store type is not available.
     * @throws KeyManagementException if some key error occured when initing <code>SSLContext</code>.
     * @throws UnrecoverableKeyException if the key can't be recovered with the key password.
     * @throws NoSuchAlgorithmException if SunX509 algorythm is not supported.
     * @throws CertificateException if any certificate can't be loaded.
     * @throws IOException if stream access error occured.
     */
    @SuppressWarnings("static-access")
    public static void initSslContext(SslContextStub sslContextStub) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, KeyManagementException, CertificateException, IOException
    {
        if( sslInited )
        {
            return;
        }
        // init SSL
        SSLContext ctx = SSLContext.getInstance("SSL");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream ksIn = new FileInputStream(sslContextStub.getSslKeyStore());
        try
        {
            ks.load(ksIn, sslContextStub.getSslKeyStorePassword());
        }
        finally
        {
            ksIn.close();
        }
        kmf.init(ks, sslContextStub.getSslKeyPassword());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        KeyStore tks = KeyStore.getInstance("JKS");
        FileInputStream tksIn = new FileInputStream(sslContextStub.getSslTrustStore());
        try
        {
            tks.load(tksIn, sslContextStub.getSslTrustStorePassword());
        }
        finally
        {
            tksIn.close();
        }
        tmf.init(tks);
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory()); 
        System.setProperty("javax.net.ssl.keyStore", sslContextStub.getSslKeyStore());
        System.setProperty("javax.net.ssl.keyPassword", new String(sslContextStub.getSslKeyPassword()));
        System.setProperty("javax.net.ssl.keyStorePassword", new String(sslContextStub.getSslKeyStorePassword()));
        System.setProperty("javax.net.ssl.trustStore", sslContextStub.getSslTrustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(sslContextStub.getSslTrustStorePassword()));
        System.out.println("SSL context was configured successfully.");
        sslInited = true;
    }
    
    /**
     * Recieves a message to be signed with private RSA-MD5 key and returns
     * a signed message using legacy Java libs, instead of Crytix.
     * @param target the source bytes of target.
     * @param privateKeyAccess the private key access bean.
     * @return a signed bytes of target via RSA-MD5 private key signature.
     * @throws IOException when stream operations are failed.
     * @throws GeneralSecurityException if error occurs when loading keyStore and
     * signing the dgigest with private key.
     */
    public static byte[] signMD5withRSA(byte[] target, PrivateKeyAccess privateKeyAccess) throws IOException, GeneralSecurityException
    {
        Signature rsaMD5 = Signature.getInstance("MD5withRSA");
        KeyStore keystore = KeyStore.getInstance("JKS");
        FileInputStream ksIn = new FileInputStream(privateKeyAccess.getKeyStore().getFile());
        try
        {
            keystore.load(ksIn, privateKeyAccess.getKeyStore().getPassword());
        }
        finally
        {
            ksIn.close();
        }
        PrivateKey privateKey = (PrivateKey)keystore.getKey(privateKeyAccess.getKey().getAlias(), privateKeyAccess.getKey().getPassword());
        rsaMD5.initSign(privateKey);
        rsaMD5.update(target);
        
        return rsaMD5.sign();
    }
    
    /**
     * Converts a set of chars to ISO-8859-1 encoded bytes.
     * @param data the source raw data.
     * @return the <code>ISO-8859-1</code>-encoded set of chars represented by bytes.
     * @throws UnsupportedEncodingException when <code>ISO8859_1</code> is not
     * supported.
     */
    public static byte[] dataCharArray(char[] data) throws UnsupportedEncodingException
    {
        return dataString(new String(data));
    }
    /**
     * Converts a string to ISO-8859-1 encoded bytes.
     * @param data the source raw data.
     * @return the <code>ISO-8859-1</code>-encoded string represented by bytes.
     * @throws UnsupportedEncodingException when <code>ISO8859_1</code> is not
     * supported.
     */
    public static byte[] dataString(String data) throws UnsupportedEncodingException
    {
        return data.getBytes("ISO8859_1");
    }
    
    /**
     * Fills in default values for <code>null</code> arguments:
     * <code>keyStorePasswd</code> = <code>changeit</code>
     * <code>keyPasswd</code> = <code>changeit</code>
     * <code>keyAlias</code> = <code>ftc_0000000000_x</code>
     * @param keystore the name of key store.
     * @param keyStorePasswd the password of key store.
     * @param keyPasswd the password of key.
     * @param keyAlias the alias of key.
     * @return a new {@link PrivateKeyAccess} bean.
     */
    public static PrivateKeyAccess privateKeyAccessString(String keystore, String keyStorePasswd, String keyPasswd, String keyAlias)
    {
        if( null == keyStorePasswd ) keyStorePasswd = FTC_DEFAULT_PASSWD;
        if( null == keyPasswd ) keyPasswd = FTC_DEFAULT_PASSWD;
        if( null == keyAlias ) keyAlias = FTC_ALIAS;
        
        return new PrivateKeyAccess(new KeyAccess(keyAlias, keyPasswd.toCharArray()), new KeyStoreAccess(new File(keystore), keyStorePasswd.toCharArray()));
    }
    
    /**
     * Make a {@link PrivateKey} bean from a {@link PrivateKeyAccess} bean.
     * @param privateKeyAccess the {@link PrivateKeyAccess} bean.
     * @return the private key loaded by this bean.
     * @throws IOException when stream operations are failed.
     * @throws NoSuchAlgorithmException if error occurs when loading keyStore or key.
     * @throws CertificateException if cert error occurs when keyStore was loaded.
     * @throws UnrecoverableKeyException if error occurs when loading key from {@link KeyStore}.
     * @throws KeyStoreException if error occurs when loading key from {@link KeyStore}.
     */
    public static PrivateKey signKeyPrivateKeyAccess(PrivateKeyAccess privateKeyAccess) throws IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyStoreException
    {
        KeyStore keystore = KeyStore.getInstance("JKS");
        FileInputStream ksIn = new FileInputStream(privateKeyAccess.getKeyStore().getFile());
        try
        {
            keystore.load(ksIn, privateKeyAccess.getKeyStore().getPassword());
        }
        finally
        {
            ksIn.close();
        }
        
        return (PrivateKey)keystore.getKey(privateKeyAccess.getKey().getAlias(), privateKeyAccess.getKey().getPassword());
    }
    
    /**
     * Make result hexadecimal string representation.
     * @param result the sign or any other resulted byte bean.
     * @return hexadecimal String view of the message.
     */
    public static String resHexString(byte[] result)
    {
        return new String(HexUtils.encodeHex(result));
    }
    
    /**
     * Makes signature byte bean from a hexadecimal string.
     * @param sign the hexadecimal string.
     * @return original bean.
     * @throws DecoderException if any character that is not a digit or letter of an appropriate range,
     *   is encountered in a <code>String</code> of hexadecimal characters.
     */
    public static byte[] signHexString(String sign) throws DecoderException
    {
        return HexUtils.decodeHex(sign.toCharArray());
    }
    
    /**
     * Fills in default values for <code>null</code> arguments:
     * <code>keyStorePasswd</code> = <code>changeit</code>
     * <code>keyAlias</code> = <code>ftc_0000000000_x</code>
     * @param keystore the name of key store.
     * @param keyStorePasswd the password of key store.
     * @param keyAlias the alias of key.
     * @return a new {@link PublicKeyAccess} bean.
     */
    public static PublicKeyAccess publicKeyAccessString(String keystore, String keyStorePasswd, String keyAlias)
    {
        if( null == keyStorePasswd ) keyStorePasswd = FTC_DEFAULT_PASSWD;
        if( null == keyAlias ) keyAlias = FTC_ALIAS;
        
        return new PublicKeyAccess(keyAlias, new KeyStoreAccess(new File(keystore), keyStorePasswd.toCharArray()));
    }
    
    /**
     * Make a {@link PublicKey} bean from a {@link PublicKeyAccess} bean.
     * @param publicKeyAccess the {@link PublicKeyAccess} bean.
     * @return the public key loaded by this bean.
     * @throws IOException when stream operations are failed.
     * @throws NoSuchAlgorithmException if error occurs when loading keyStore.
     * @throws CertificateException if cert error occurs when keyStore was loaded.
     * @throws KeyStoreException if error occurs when loading key from {@link KeyStore}.
     */
    public static PublicKey verifyKeyPublicKeyAccess(PublicKeyAccess publicKeyAccess) throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException
    {
        KeyStore keystore = KeyStore.getInstance("JKS");
        FileInputStream ksIn = new FileInputStream(publicKeyAccess.getKeyStore().getFile());
        try
        {
            keystore.load(ksIn, publicKeyAccess.getKeyStore().getPassword());
        }
        finally
        {
            ksIn.close();
        }
        
        return keystore.getCertificate(publicKeyAccess.getAlias()).getPublicKey();
    }
    
    /**
     * Recieves a message and signature, and verifies it via public key.
     * Returns the validation result.
     * @param data the signed data to verfing.
     * @param sign the signature of data.
     * @param verifyKey the public key to verify.
     * @return <code>true</code> if validation was successfull.
     * @throws InvalidKeyException if verifying key is invalid.
     * @throws SignatureException if the signature can't be processed.
     * @throws NoSuchAlgorithmException if RSA or MD5 is not supported.
     */
    public static boolean verifyMD5withRSA(byte[] data, byte[] sign, PublicKey verifyKey) throws InvalidKeyException, SignatureException, NoSuchAlgorithmException
    {
        Signature rsaMD5 = Signature.getInstance("MD5withRSA");
        rsaMD5.initVerify(verifyKey);
        rsaMD5.update(data);
        
        return rsaMD5.verify(sign);
    }
    
    /**
     * Calculates MD5 hashcode of bytes.
     * @param target the bytes to process.
     * @return the raw md5 bytes.
     * @throws IOException declared for callers.
     * @throws GeneralSecurityException if MD5 is not supported.
     */
    public static byte[] calcMD5(byte[] target) throws IOException, GeneralSecurityException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(target);
        return md.digest();
    }
    
    /**
     * Encrypts data with the given public key and cipher algorythm.
     * @param clearData the data to encrypt.
     * @param pubKey the public key.
     * @param algorythm the cipher transformation name.
     * @return the encrypted data.
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static byte[] encryptData(byte[] clearData, PublicKey pubKey, String algorythm) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
    {
        Cipher encodingAlg = Cipher.getInstance(algorythm);
        encodingAlg.init(Cipher.ENCRYPT_MODE, pubKey);
        
        return encodingAlg.doFinal(clearData);
    }
    
    /**
     * Decrypts data with the given private key and cipher algorythm.
     * @param encodedData the data to decrypt.
     * @param privateKey the private key.
     * @param algorythm the cipher transformation name.
     * @return the decrypted data.
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static byte[] decryptData(byte[] encodedData, PrivateKey privateKey, String algorythm) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
    {
        Cipher decodingAlg = Cipher.getInstance(algorythm);
        decodingAlg.init(Cipher.DECRYPT_MODE, privateKey);
        
        return decodingAlg.doFinal(encodedData);
    }
    
    /**
     * Provides the PGP clear signature of a message.
     * @param query the message to sign
     * @param keyBundle the crytix key bandle caontaining private key for signature
     * @param passwd the password to the store.
     * @return the signed clearData
     * @throws MessageException when cryptix can't handle the message
     * @throws NoSuchAlgorithmException when javax.security in mincompatible with currect pgp settings
     * @throws UnrecoverableKeyException when internal error ocurs in keyBundle engine
     */
    public static byte[] clearSignPGP(String query, KeyBundle keyBundle, char[] passwd) throws MessageException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        return PGPUtils.clearSignPGP(query, keyBundle, passwd);
    }
    
    /**
     * Provides a PGP crypting of the string.
     * @param data the string to encrypt.
     * @param bundle the openpgp key bandle.
     * @return binary PGP-chipered message.
     * @throws NoSuchAlgorithmException when javax.security in mincompatible with currect pgp settings
     * @throws MessageException when cryptix can't handle the message
     */
    public static byte[] encryptStringPGP(String data, KeyBundle bundle) throws NoSuchAlgorithmException, MessageException
    {
        return PGPUtils.encryptStringPGP(data, bundle);
    }
    /**
     * Returns the <b>CVS</b>-like id of the implementation verion.
     * @return CVS id of the implementation build template.
     */
    public static String classVersion()
    {
        return "$Id: SecureUtils.java,v 1.12 2007/05/15 07:22:20 devuser Exp $";
    }
}
