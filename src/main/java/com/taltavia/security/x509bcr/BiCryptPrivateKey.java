/*
 * Represents a private key only by an alias string, with no key material.
 * BiCryptSberSignature.engineInitSign reads the alias and later passes it to its engine. The alias
 * comes from the caller or, in the no-argument constructor, from the configured sign alias. If the
 * alias is null, engineInitSign rejects the key with an InvalidKeyException.
 */
package com.taltavia.security.x509bcr;

import com.taltavia.security.gpk.Config;
import com.taltavia.tools.FmtUtils;

import java.security.PrivateKey;

import org.apache.log4j.Logger;

/**
 * BiCrypt private key.
 *
 */
public class BiCryptPrivateKey implements PrivateKey {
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
	 * Constructor.
	 * 
	 */
	public BiCryptPrivateKey(String key) {
		if (log.isDebugEnabled()) {
			log.debug("BiCryptPrivateKey: <- " + key);
		}
		alias = key;
		if (log.isDebugEnabled()) {
			log.debug("BiCryptPrivateKey: -> " +alias);
		}
	}

	/**
	 * Constructor.
	 * 
	 */
	public BiCryptPrivateKey() {
		this(Config.getString("com.taltavia.cryptobox.sign.alias"));
	}
	
	/**
	 * Algorithm.
	 * 
	 */
	public String getAlgorithm() {
		log.debug("getAlgorithm: <-> Algorithm = BicryptSberSign");
		return "BicryptSberSign";
	}

	/**
	 * Return key format.
	 * 
	 */
	public String getFormat() {
		log.debug("getFormat: <-> Format = ALIAS");
		return "ALIAS";
	}

	/**
	 * Return key as byte array.
	 * 
	 */
	public byte[] getEncoded() {
		if (log.isDebugEnabled()) {
			log.debug("getEncoded: <- ");
		}
		// The encoding is the bytes of toString in the platform default charset. For example,
		// alias k1 gives the bytes of "BiCryptPrivateKey [algorith=BicryptSberSign, format=ALIAS,
		// alias=k1]".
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
		return new StringBuffer("BiCryptPrivateKey [algorith=").append(getAlgorithm())
				.append(", format=").append(getFormat())
				.append(", alias=").append(getAlias())
				.append("]")
				.toString();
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
