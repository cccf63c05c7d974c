/*
 * Identifies a verification key by an alias and an optional keystore name rather than by key
 * material. BiCryptSberSignature.engineInitVerify accepts only this key type. The alias comes from
 * the caller or from the configured verify alias. A null keystore, as left by the one-argument and
 * no-argument constructors, makes engineVerify use the configured keystore instead.
 */
package com.taltavia.security.x509bcr;

import com.taltavia.security.gpk.Config;
import com.taltavia.tools.FmtUtils;

import java.security.PublicKey;

import org.apache.log4j.Logger;

/**
 * BiCrypt public key.
 *
 */
public class BiCryptPublicKey implements PublicKey {
	/**
	 * Logger.
	 * 
	 */
	private Logger log = Logger.getLogger(getClass());

	/**
	 * Key alias.
	 * 
	 */
	private String alias = null;

	/**
	 * Keystore.
	 * 
	 */
	private String keystore = null;

	/**
	 * Constructor.
	 * 
	 */
	public BiCryptPublicKey(String key) {
		if (log.isDebugEnabled()) {
			log.debug("BiCryptPublicKey: <- alias=" + key);
		}
		// keystore stays null here, so the exit log prints store=null and verification falls back
		// to the configured keystore.
		alias = key;
		if (log.isDebugEnabled()) {
			log.debug("BiCryptPublicKey: -> alias=" + alias + " store=" + keystore);
		}
	}

	public BiCryptPublicKey() {
		this(Config.getString("com.taltavia.cryptobox.verify.alias"));
	}

	/**
	 * Constructor.
	 * 
	 */
	public BiCryptPublicKey(String key, String store) {
		if (log.isDebugEnabled()) {
			log.debug("BiCryptPublicKey: <- alias=" + key + " store=" + store);
		}
		alias = key;
		keystore = store;
		if (log.isDebugEnabled()) {
			log.debug("BiCryptPublicKey: -> alias=" + alias + " store=" + keystore);
		}
	}

	/**
	 * Algorithm.
	 * 
	 */
	public String getAlgorithm() {
		if (log.isDebugEnabled()) {
			log.debug("getAlgorithm: <-> Algorithm = BicryptSberSign");
		}
		return "BicryptSberSign";
	}

	/**
	 * Return key format.
	 * 
	 */
	public String getFormat() {
		if (log.isDebugEnabled()) {
			log.debug("getFormat: <-> Format = KEYSTORE:ALIAS");
		}
		return "KEYSTORE:ALIAS";
	}

	/**
	 * Return key as bytes array.
	 * 
	 */
	public byte[] getEncoded() {
		if (log.isDebugEnabled()) {
			log.debug("getEncoded: <- ");
		}
		// As with the private key, the encoding is the default-charset bytes of toString. For
		// example, alias v1 with store s gives "BiCryptPublicKey [algorith=BicryptSberSign,
		// format=KEYSTORE:ALIAS, keystore=s, alias=v1]".
		byte[] result = this.toString().getBytes();
		if (log.isDebugEnabled()) {
			log.debug("getEncoded: -> hex = " + FmtUtils.toHexString(result));
		}
		return result;
	}

	/**
	 * Return key as string.
	 * 
	 */
	public String toString() {
		return new StringBuffer("BiCryptPublicKey [algorith=").append(getAlgorithm())
				.append(", format=").append(getFormat())
				.append(", keystore=").append(getKeyStore())
				.append(", alias=").append(getAlias())
				.append("]")
				.toString();
	}

	/**
	 * Geter.
	 * 
	 */
	public String getKeyStore() {
		if (log.isDebugEnabled()) {
			log.debug("getKeyStore: <-> " + keystore);
		}
		// A null result tells BiCryptSberSignature.engineVerify to look up the keystore in its own
		// parameters.
		return keystore;
	}

	/**
	 * Getter.
	 * 
	 */
	public String getAlias() {
		if (log.isDebugEnabled()) {
			log.debug("getAlias: <-> " + alias);
		}
		return alias;
	}
}
