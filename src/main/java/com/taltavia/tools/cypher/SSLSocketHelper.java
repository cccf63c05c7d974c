package com.taltavia.tools.cypher;

import com.taltavia.tools.Cfg;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Helper class provides method for getting JSSE Socket.
 *
 */
public class SSLSocketHelper {
	static {
		// initialize Sun JSSE provider
		Security.addProvider(new Provider());
	}

	/**
	 * @param host the host name.
	 * @param port the port number.
	 * @return SSL socket connected to the given host and port
	 * @throws UnknownHostException if the host can't be resolved
	 * @throws IOException if the SSL context can't be set up or the connection fails
	 */
	public static Socket getSSLSocket(String host, int port) throws UnknownHostException, IOException{
		// Any failure while building the context is rethrown as IOException with only the original
		// message, so the cause is lost.
		SSLSocketFactory factory = null;
		try {
			// get  keystore file password
			char[] passphrase = Cfg.getProperty("ssl.keystore.password","").toCharArray();
			// get ssl protocol version
			String protocol = Cfg.getProperty("ssl.protocol.version","TLS");
			// get ssl context for the given protocol
			SSLContext ctx = SSLContext.getInstance(protocol);
			// get secure provider for given algorithm
			String provider = Cfg.getProperty("ssl.secure.provider","SunX509");
			// get the default key managers factory for given algorithm
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(provider);
			// get keystore format by Java Standard Edition
			String keyStoreFmt = Cfg.getProperty("ssl.keystore.format","JKS");
			// create an instance of a key store of the given type
			KeyStore ks = KeyStore.getInstance(keyStoreFmt);
			// load a keystore file
			String keyStoreFile = Cfg.getProperty("ssl.keystore.location", ".keystore");
			// An unset password becomes an empty char array, and the keystore is read from
			// ".keystore" in the working directory.
			FileInputStream ksIn = new FileInputStream(keyStoreFile);
			try {
				ks.load(ksIn, passphrase);
			} finally {
				ksIn.close();
			}

			kmf.init(ks, passphrase);

			// create trust key manager
			TrustManagerFactory tm = TrustManagerFactory.getInstance("SunX509");
			// The same keystore supplies both the client keys and the trusted certificates, so the
			// server's certificate chain must be verifiable from its entries.
			tm.init(ks);
			TrustManager[] tma = tm.getTrustManagers();
			// init context
			ctx.init( kmf.getKeyManagers(), tma, null );

			// A null SecureRandom was passed to ctx.init, so the default source is used. factory
			// is never null after this point because every failure above throws.
			factory = ctx.getSocketFactory();
		} catch(Exception e) {
			throw new IOException(e.getMessage());
		}
		// Connection errors are thrown here directly and are not rewrapped.
		return (SSLSocket)factory.createSocket(host, port);
	}
}
