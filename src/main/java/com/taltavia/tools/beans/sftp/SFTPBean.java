package com.taltavia.tools.beans.sftp;

import com.taltavia.tools.beans.security.UserKeyAccess;
import com.mindbright.ssh2.SSH2AuthModule;
import com.mindbright.ssh2.SSH2AuthPassword;
import com.mindbright.ssh2.SSH2AuthPublicKey;
import com.mindbright.ssh2.SSH2Exception;
import com.mindbright.ssh2.SSH2KeyPairFile;
import com.mindbright.ssh2.SSH2Signature;

import java.io.IOException;
import java.util.Vector;

/**
 * Bean contains parameters for files transfer over SSH.
 * Used for establishing session connection and transfering files.
 */
public class SFTPBean {
    public static final int DEFAULT_SFTP_PORT = 22;

    private String localFile;
    private String remoteFile;
    private String host;
    private String username;
    private int port;
    /**
     * Authentication modules are kept in the order they were added, with the constructor's module
     * first.
     */
    private Vector authModules = new Vector();

    /**
     * Builds a bean that authenticates by public key, using the key pair in the keystore file of
     * keyAccess and keyAccess's user name. Failures while loading the key file propagate as
     * SSH2Exception or IOException.
     */
    public static SFTPBean New(String host, String localFile, String remoteFile, UserKeyAccess keyAccess) throws SSH2Exception, IOException {
        SSH2KeyPairFile kpf = new SSH2KeyPairFile();
		String fileName = keyAccess.getUserName();
        fileName = keyAccess.getKeyStore().getFile().getAbsolutePath();
        // A keystore without a password passes null to load, not an empty string.
        String keyPassword = keyAccess.getKeyStore().getPassword() != null ? new String(keyAccess.getKeyStore().getPassword()) : null;
        kpf.load(fileName, keyPassword);

        String alg = kpf.getAlgorithmName();
        // The signature algorithm comes from the key file, so it always matches the type of the
        // loaded key.
        SSH2Signature sign = SSH2Signature.getInstance(alg);
        // The private key signs the authentication request, and the public key is sent for the
        // server to check against.
        sign.initSign(kpf.getKeyPair().getPrivate());
        sign.setPublicKey(kpf.getKeyPair().getPublic());
        SSH2AuthPublicKey authModule = new SSH2AuthPublicKey(sign);
        return new SFTPBean(host,localFile,remoteFile,keyAccess.getUserName(),authModule);
    }
    /**
     * Same as the factory above, but with an explicit port instead of DEFAULT_SFTP_PORT.
     */
    public static SFTPBean New(String host, int port, String localFile, String remoteFile, UserKeyAccess keyAccess) throws SSH2Exception, IOException {
        SSH2KeyPairFile kpf = new SSH2KeyPairFile();
		String fileName = keyAccess.getUserName();
        fileName = keyAccess.getKeyStore().getFile().getAbsolutePath();
        String keyPassword = keyAccess.getKeyStore().getPassword() != null ? new String(keyAccess.getKeyStore().getPassword()) : null;
        kpf.load(fileName, keyPassword);

        String alg = kpf.getAlgorithmName();
        SSH2Signature sign = SSH2Signature.getInstance(alg);
        sign.initSign(kpf.getKeyPair().getPrivate());
        sign.setPublicKey(kpf.getKeyPair().getPublic());
        SSH2AuthPublicKey authModule = new SSH2AuthPublicKey(sign);
        return new SFTPBean(host,port,localFile,remoteFile,keyAccess.getUserName(),authModule);
    }
    /**
     * Password authentication on DEFAULT_SFTP_PORT.
     */
    public static SFTPBean New(String host, String username, String password, String localFile, String remoteFile) throws SSH2Exception, IOException {
        return new SFTPBean(host,localFile,remoteFile,username,new SSH2AuthPassword(password));
    }
    public static SFTPBean New(String host, int port, String username, String password, String localFile, String remoteFile) throws SSH2Exception, IOException {
        return new SFTPBean(host,port,localFile,remoteFile,username,new SSH2AuthPassword(password));
    }

    /**
     * Constructor
     * @param host       remote host name.
     * @param localFile  path on a local machine for file associating with input stream. The parameter is null for output ones
     * @param remoteFile path on remote server for file associating with input or output stream
     * @param username   remote host user name.
     * @param authModule object containing authentication scheme for ssh2 authentication
     */
    public SFTPBean(String host, String localFile, String remoteFile, String username, SSH2AuthModule authModule) {
        this(host,DEFAULT_SFTP_PORT,localFile,remoteFile,username,authModule);
    }

    /**
     * Constructor
     * @param host       remote host name.
     * @param port       legal remote ssh server port (default 22)
     * @param localFile  path on a local machine for file associating with input stream. The parameter is null for output ones
     * @param remoteFile path on remote server for file associating with input or output stream
     * @param username   remote host user name.
     * @param authModule object containing authentication scheme for ssh2 authentication
     */
    public SFTPBean(String host, int port, String localFile, String remoteFile, String username, SSH2AuthModule authModule) {
        this.host = host;
        this.localFile = localFile;
        this.port = port;
        this.remoteFile = remoteFile;
        this.username = username;
        authModules.add(authModule);
    }

    /**
     * @return remote server host name
     */
    public String getHost() {
        return host;
    }

    /**
     * @return local file path
     */
    public String getLocalFile() {
        return localFile;
    }

    /**
     * @return remote ssh2 server port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return remote file path
     */
    public String getRemoteFile() {
        return remoteFile;
    }

    /**
     * @return client's user name
     */
    public String getUsername() {
        return username;
    }
    /**
     * Returns a new array on every call, so changing it does not affect the bean.
     */
    public SSH2AuthModule[] getAuthModules() {
        return (SSH2AuthModule[])authModules.toArray(new SSH2AuthModule[authModules.size()]);
    }

    /**
     * Appends without checking for duplicates or null.
     */
    public void addAuthModule(SSH2AuthModule authModule) {
        authModules.add(authModule);
    }

}
