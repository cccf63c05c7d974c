/*
 * Implements a signature service whose signing and verifying are done by a BiCryptEngine obtained
 * for a configured host and port; keys are named by alias and keystore rather than held as
 * material. The constructor loads host, port, sign alias, encoding and keystore from Config into a
 * parameter table, which engineSetParameter can change later. An init call picks the key, opens a
 * fresh engine session and creates an empty data buffer, and update calls append to that buffer.
 * engineSign or engineVerify then sends the whole buffer to the engine and clears it. Init must
 * come before update, sign and verify, and re-initialising drops the previous session and key
 * state.
 */
package com.taltavia.security.x509bcr;

import com.taltavia.security.gpk.BiCryptEngine;
import com.taltavia.security.gpk.Config;
import com.taltavia.tools.FmtUtils;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * BiCrypt signature.
 *
 */
public class BiCryptSberSignature extends SignatureSpi {
	/**
	 * System logger.
	 * 
	 */
	public Logger log = Logger.getLogger(getClass());
	
	/**
	 * Config parameters.
	 * 
	 */
	public static final String HOST = "CryptoBoxHost";
	/**
	 * These constants are the keys of the parameters table, used for configured values and by
	 * engineSetParameter and engineGetParameter. For example, setting CryptoBoxPort changes the
	 * port used at the next init.
	 */
	public static final String PORT = "CryptoBoxPort";
	public static final String ALIAS = "CryptoBoxAlias";
	public static final String ENCODING = "CryptoBoxEncoding";
	public static final String KEYSTORE = "CryptoBoxKeyStore";
	
	/**
	 * Parameters container.
	 * 
	 */
	private Hashtable parameters = new Hashtable();
	
	/**
	 * BiCrypt engine.
	 * 
	 */
	private BiCryptEngine engine = null;
	
	/**
	 * Private key alias (local see cryptobox or empty).
	 * 
	 */
	private String privateKeyAlias = null;

	/**
	 * Public key data.
	 * 
	 */
	private BiCryptPublicKey publicKey = null;
	
	/**
	 * Source data.
	 * 
	 */
	private ByteArrayOutputStream data = null;
	
	/**
	 * Constructor.
	 * 
	 */
	public BiCryptSberSignature() {
		if (log.isDebugEnabled()) {
			log.debug("BiCryptSberSignature: <- ");
		}
		
		String host = Config.getString("com.taltavia.cryptobox.host");
		String port = Config.getString("com.taltavia.cryptobox.port");
		String alias = Config.getString("com.taltavia.cryptobox.sign.alias");
		String enc = Config.getString("com.taltavia.cryptobox.encoding");
		String keystore = Config.getString("com.taltavia.cryptobox.keystore");
		
		// Hashtable rejects null values, so each setting is stored only when Config supplies it.
		// Encoding alone gets a default, windows-1251, so alias bytes can be produced even without
		// configuration.
		if (host != null) parameters.put(HOST,host);
		if (port != null) parameters.put(PORT,port);
		if (alias != null) parameters.put(ALIAS,alias);
		if (enc != null) parameters.put(ENCODING,enc); else parameters.put(ENCODING,"windows-1251");
		if (keystore != null) parameters.put(KEYSTORE,keystore);
		
		if (log.isDebugEnabled()) {
			log.debug("BiCryptSberSignature: -> host=" + host + " port=" + port + " alias=" + alias 
					+ " encoding=" + enc + " keystore=" + keystore);
		}
	}
	
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (log.isDebugEnabled()) {
			log.debug("engineInitSign: <- " +privateKey);
		}

		// A BiCryptPrivateKey supplies its own alias. Any other key, including null, is ignored
		// and the configured CryptoBoxAlias is used instead.
		if (privateKey instanceof BiCryptPrivateKey) {
			privateKeyAlias = ((BiCryptPrivateKey)privateKey).getAlias();
			if (log.isDebugEnabled()) {
				log.debug("engineInitSign: Extract key alias from supplied private key - " + privateKeyAlias);
			}
		} else {
			privateKeyAlias = (String)parameters.get(ALIAS);
			if (log.isDebugEnabled()) {
				log.debug("engineInitSign: Extract key alias from configuration - " + privateKeyAlias);
			}
		}
		
		if (privateKeyAlias == null) {
			log.error("engineInitSign: Null private key alias");
			throw new InvalidKeyException("Unable to initalize sign - Private key alias not defined");
		}
		
		// When a previous session exists, startSession clears privateKeyAlias through
		// ensureSessionClosed. The alias is therefore saved here and restored afterwards; without
		// this, a second init on the same instance would leave a null alias.
		String alias = privateKeyAlias;
		startSession();
		privateKeyAlias = alias;
		// A fresh buffer discards any bytes left from an earlier, unfinished operation.
		data = new ByteArrayOutputStream();

		if (log.isDebugEnabled()) {
			log.debug("engineInitSign: -> ");
		}
	}
	
	/**
	 * Create cryptobox session.
	 * 
	 * @throws InvalidKeyException
	 */
	private void startSession() throws InvalidKeyException {
		if (log.isDebugEnabled()) {
			log.debug("startSession: <- ");
		}

		// The host and port checks throw inside the try. Like any engine failure, they are caught
		// below and rethrown as a new InvalidKeyException that carries only the message.
		try {
			ensureSessionClosed();
			if (parameters.get(HOST) == null) {
				log.error("startSession: Null host");
				throw new InvalidKeyException("Unable to start session - Server host not defined.");
			}
			if (parameters.get(PORT) == null) {
				log.error("startSession: Null port");
				throw new InvalidKeyException("Unable to start session - Server port not defined.");
			}
			engine = BiCryptEngine.getInstance((String)parameters.get(HOST),(String)parameters.get(PORT));
		} catch(Throwable x) {
			log.error("startSession: " + x.getMessage(),x);
			throw new InvalidKeyException(x.getMessage());
		}

		if (log.isDebugEnabled()) {
			log.debug("startSession: -> " + engine);
		}
	}
	
	/**
	 * Close cryptobox session.
	 * 
	 */
	private void ensureSessionClosed() {
		// Dropping the engine also drops the key state tied to it, which is why both init methods
		// set their key after startSession.
		if (engine != null) {
			if (log.isDebugEnabled()) {
				log.debug("ensureSessionClosed: Close existing session.");
			}
			engine = null;
			publicKey = null;
			privateKeyAlias = null;
		}
	}
	
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		if (log.isDebugEnabled()) {
			log.debug("engineInitVerify: <- " +publicKey);
		}
		
		if (publicKey == null) {
			log.error("engineInitVerify: Null public key");
			throw new InvalidKeyException("Unable to initalize verify - Public key not defined");
		}
		
		if (!(publicKey instanceof BiCryptPublicKey)) {
			log.error("engineInitVerify: Unsupported public key");
			throw new InvalidKeyException("Unsupporter public key [Algorithm=" + publicKey.getAlgorithm()
					+", format=" + publicKey.getFormat() + "]");
		}
		
		// The public key is assigned after startSession because ensureSessionClosed would
		// otherwise set it back to null.
		startSession();
		this.publicKey = (BiCryptPublicKey)publicKey;
		this.data = new ByteArrayOutputStream();

		if (log.isDebugEnabled()) {
			log.debug("engineInitVerify: -> ");
		}
	}
	
	protected byte[] engineSign() throws SignatureException {
		if (log.isDebugEnabled()) {
			log.debug("engineSign: <- ");
		}
		
		if (this.engine == null) {
			log.error("engineSign: Null engine.");
			throw new SignatureException("Create signature error - Engine is not initialized properly");
		}
		
		byte[] result = null;
		try {
			// The alias is converted with the configured encoding, and the whole buffer is sent as
			// one message. After engineInitVerify, privateKeyAlias is null, so this call fails and
			// surfaces as a SignatureException.
			result = engine.getSign(privateKeyAlias.getBytes((String)parameters.get(ENCODING)),data.toByteArray());
			// Clearing the buffer after a signature is produced lets the same instance sign
			// another message without re-initialising.
			data.reset();
		} catch(Throwable x) {
			log.error("engineSign: " + x.getMessage(),x);
			throw new SignatureException(x.getMessage());
		}
		
		if (log.isDebugEnabled()) {
			log.debug("engineSign: -> " + FmtUtils.toHexString(result));
		}
		return result;
	}
	
	protected boolean engineVerify(byte[] sign) throws SignatureException {
		if (log.isDebugEnabled()) {
			log.debug("engineVerify: <- " + FmtUtils.toHexString(sign));
		}

		if (this.engine == null) {
			log.error("engineVerify: Null engine.");
			throw new SignatureException("Verify signature error - Engine is not initialized properly");
		}
		
		if (this.publicKey == null) {
			log.error("engineVerify: Null public key.");
			throw new SignatureException("Verify signature error - Engine is not initialized properly");
		}

		// The keystore is taken from the public key first, otherwise from the configured
		// CryptoBoxKeyStore. If neither is set, verification is refused before the engine is
		// contacted.
		String keystore = this.publicKey.getKeyStore();
		if (keystore != null) {
			if (log.isDebugEnabled()) {
				log.debug("engineInitSign: Extract keystore from supplied public key - " + keystore);
			}
		} else {
			keystore = (String)parameters.get(KEYSTORE);
			if (log.isDebugEnabled()) {
				log.debug("engineInitSign: Extract keystore from configuration - " + keystore);
			}
		}
		if (keystore == null) {
			log.error("engineVerify: Null keystore.");
			throw new SignatureException("Verify signature error - Engine is not initialized properly");
		}
						
		
		boolean result = false;
		try {
			log.debug("engineVerify: Data bytes count = " + this.data.size() + 
					" Signature bytes count = " + sign.length);
			// The argument order differs from getSign: data, then signature, then keystore, then
			// the alias bytes in the configured encoding.
			result = engine.verifySign(this.data.toByteArray(),sign,keystore,
					this.publicKey.getAlias().getBytes((String)parameters.get(ENCODING)));
			if (result) { 
				log.debug("engineVerify: Signature is VALID");
			} else {
				log.debug("engineVerify: Signature isn\'t VALID");
			}
		} catch(Throwable x) {
			log.error("engineVerify: " + x.getMessage(),x);
			throw new SignatureException("Verify signature error - " + x.getMessage());
		} finally {
			// The buffer is cleared in finally, so both a result and a failure leave the instance
			// ready for the next message under the same key.
			this.data.reset();
		}
		
		if (log.isDebugEnabled()) {
			log.debug("engineVerify: -> " + result);
		}
		return result;
	}
	
	protected void engineUpdate(byte data) throws SignatureException {
		if (log.isDebugEnabled()) {
			log.debug("engineUpdate: <- single byte");
		}
		
		// data stays null until an init method runs, so an update before init is rejected.
		if (this.data != null) {
			this.data.write(data);
			if (log.isDebugEnabled()) {
				log.debug("engineUpdate: Data bytes count = " + this.data.size());
			}
		} else {
			log.error("engineUpdate: Null this.data");
			throw new SignatureException("Engine is not initialized properly");
		}
		if (log.isDebugEnabled()) {
			log.debug("engineUpdate: -> ");
		}
	}
	
	protected void engineUpdate(byte[] data,int offset,int length) throws SignatureException {
		if (log.isDebugEnabled()) {
			log.debug("engineUpdate: <- offset =  " + offset + " lenght = " + length);
		}
		
		if (this.data != null) {
			// ByteArrayOutputStream.write throws IndexOutOfBoundsException when offset and length
			// fall outside the array, and that exception passes through unwrapped.
			this.data.write(data,offset,length);
			if (log.isDebugEnabled()) {
				log.debug("engineUpdate: Data bytes count = " + this.data.size());
			}
		} else {
			log.error("engineUpdate: Engine is not initialized properly");
			throw new SignatureException("Engine is not initialized properly");
		}
		if (log.isDebugEnabled()) {
			log.debug("engineUpdate: -> ");
		}
	}
	
	protected void engineSetParameter(String key, Object object) {
		if (log.isDebugEnabled()) {
			log.debug("engineSetParameter: <- param: " + key + ", value: " + object);
		}
		// Hashtable throws NullPointerException on a null key or value. A HOST or PORT change
		// takes effect at the next init, and an ENCODING change at the next sign or verify. ALIAS
		// is used only when engineInitSign receives a key that is not a BiCryptPrivateKey, and
		// KEYSTORE only when the public key has none.
		this.parameters.put(key, object);
	}
	
	protected Object engineGetParameter(String key) {
		if (log.isDebugEnabled()) {
			log.debug("engineGetParameter: <- param: " + key);
		}
		// Unknown or unset keys give null; for example, CryptoBoxKeyStore is null when Config
		// supplied no keystore.
		Object result = this.parameters.get(key);
		if (log.isDebugEnabled()) {
			log.debug("engineGetParameter: -> value: " + result);
		}
		return result;
	}
}
