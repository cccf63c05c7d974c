package cft.isd.security.sks.card;

import cft.isd.security.sks.utils.CertificateParser;

import java.security.cert.X509Certificate;

/**
 * One key container of a card as the engine reports it. Each slot comes as bytes: null when the
 * slot holds no key, empty when it holds a key without certificate, else the certificate.
 */
public class SKSCardContainer {
	private int id;
	private byte[] rsaSign;
	private byte[] rsaKeyx;
	private byte[] gostSign;
	private byte[] gostKeyx;

	// CONSTRUCTORS:

	public SKSCardContainer(int id, byte[] rsaSign, byte[] rsaKeyx, byte[] gostSign, byte[] gostKeyx) {
		this.id = id;
		this.rsaSign = rsaSign;
		this.rsaKeyx = rsaKeyx;
		this.gostSign = gostSign;
		this.gostKeyx = gostKeyx;
	}

	// INTERFACE:

	public int getId() {
		return id;
	}

	public boolean getRSASignKeyPresent() {
		return rsaSign != null;
	}

	public boolean getRSACryptKeyPresent() {
		return rsaKeyx != null;
	}

	public boolean getGOSTSignKeyPresent() {
		return gostSign != null;
	}

	public boolean getGOSTCryptKeyPresent() {
		return gostKeyx != null;
	}

	public X509Certificate getRSASignCert() {
		return toCert(rsaSign);
	}

	public X509Certificate getRSACryptCert() {
		return toCert(rsaKeyx);
	}

	public X509Certificate getGOSTSignCert() {
		return toCert(gostSign);
	}

	public X509Certificate getGOSTCryptCert() {
		return toCert(gostKeyx);
	}

	// INTERNAL METHODS:

	private static X509Certificate toCert(byte[] enc) {
		if (enc == null || enc.length == 0) {
			return null;
		}
		try {
			return CertificateParser.parseCertificate(enc);
		} catch (Exception ex) {
			throw new IllegalStateException("bad certificate in card container", ex);
		}
	}
}
