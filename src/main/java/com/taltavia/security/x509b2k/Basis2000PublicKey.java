package com.taltavia.security.x509b2k;

import com.taltavia.tools.Base64;
import com.taltavia.tools.FmtUtils;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.apache.log4j.Logger;

/**
 * Basis2000PublicKey class.
 *
 */
public class Basis2000PublicKey implements PublicKey {
	/**
	 * Log4j
	 * 
	 */
	public final Logger log = Logger.getLogger(getClass());

	/**
	 * X509 certificate in DER format.
	 * 
	 */
	private byte[] certificate = null;

	/**
	 * Constructor.
	 * 
	 * @param cert - X509Certificate.
	 * @throws CertificateEncodingException - Incorrect cert.
	 */
	public Basis2000PublicKey(Certificate cert) throws CertificateEncodingException {
		if(log.isDebugEnabled()) {
			log.debug("Basis2000PublicKey: <- Cert = " + cert);
		}
		// Only the DER encoding of the certificate is kept; an encoding failure propagates to the
		// caller as CertificateEncodingException.
		certificate = cert.getEncoded();
		if(log.isDebugEnabled()) {
			log.debug("Basis2000PublicKey: -> ");
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param cert - X509 certificate in DER format.
	 */
	public Basis2000PublicKey(byte[] cert) {
		if(log.isDebugEnabled()) {
			log.debug("Basis2000PublicKey: Hex = " + FmtUtils.toHexString(cert));
		}
		// The array is stored by reference, so later changes the caller makes to it show up in
		// getEncoded and toString.
		certificate = cert;
		if(log.isDebugEnabled()) {
			log.debug("Basis2000PublicKey: -> ");
		}
	}

	/**
	 * Return algorithm name.
	 * 
	 * @return Basis2000.
	 */
	public String getAlgorithm() {
		if(log.isDebugEnabled()) {
			log.debug("getAlgorithm: <-> Algorithm = BASIS2000");
		}
		return "Basis2000";
	}

	/**
	 * Return key format describe.
	 * 
	 * @return CERTIFICATE.
	 */
	public String getFormat() {
		if(log.isDebugEnabled()) {
			log.debug("getFormat: <-> Format = CERTIFICATE");
		}
		return "CERTIFICATE";
	}

	/**
	 * Return X509 certificate in DER format.
	 * 
	 * @return X509 certificate (DER).
	 */
	public byte[] getEncoded() {
		if(log.isDebugEnabled()) {
			log.debug("getEncoded: <-> Hex = " + FmtUtils.toHexString(certificate));
		}
		// The internal array itself is returned, so a caller that modifies it changes this key.
		return certificate;
	}
	/**
	 * Convert key to string.
	 * 
	 * @return - Key represebted as string (with Base64 encoding).
	 */
	public String toString() {
		// The output carries the whole certificate in Base64, so it grows with the certificate
		// size.
		return new StringBuffer("Basis2000PublicKey [algorith=").
				append(getAlgorithm()).
				append(", format=").
				append(getFormat()).
				append(", certificate = ").
				append(Base64.encode(certificate)).
				append("]").toString();
	}
}
