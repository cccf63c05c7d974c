package cft.isd.security.sks.req;

import cft.isd.security.sks.provider.service.ProviderEngine;

import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;

/**
 * PKCS#10 Certificate Request abstraction
 * 
 */
public class PKCS10Request {

	private byte[] encoded;

	/**
	 * Creates a PKCS#10 request with the specified DER-encoding
	 * 
	 * @param encoded the DER-encoded PKCS#10 request
	 */
	public PKCS10Request(final byte[] encoded) {
		this.encoded = encoded;
	}

	/**
	 * Creates a PKCS#10 request with the given the subject's public key, the issuer's
	 * private key and request information:
	 * 
	 * @param subjPubKey the target public key
	 * @param issPrivKey the issuer's private key
	 * @param rqInfo the request informantion
	 */
	public PKCS10Request(final PublicKey subjPubKey, final PrivateKey issPrivKey,
			final CertificateRequestInfo rqInfo) {
		if (subjPubKey == null) {
			throw new IllegalArgumentException("public key must not be null");
		}
		// Both keys must be the provider's own classes, because the request is produced by the
		// engine reached through the subject public key, not by this class.
		if (!(subjPubKey instanceof cft.isd.security.sks.provider.PublicKey)) {
			throw new IllegalArgumentException("Public key is not instance of expected class");
		}
		if (issPrivKey == null) {
			throw new IllegalArgumentException("private key must not be null");
		}
		if (!(issPrivKey instanceof cft.isd.security.sks.provider.PrivateKey)) {
			throw new IllegalArgumentException("Private key is not instance of expected class");
		}
		// The engine comes from the public key's provider. rqInfo is passed on unchecked, null
		// included.
		ProviderEngine engine = (ProviderEngine) ((cft.isd.security.sks.provider.PublicKey) subjPubKey).getProvider();
		try {
			encoded = engine.genCertRequestPKCS10(rqInfo);
		} catch (Exception ex) {
			// Any engine failure, checked or unchecked, becomes an unchecked ProviderException
			// with the cause kept.
			throw new ProviderException(ex);
		}
	}

	public byte[] getEncoded() {
		return encoded;
	}

	/**
	 * Returns a BASE64 encoding of this request
	 * 
	 * @return the request, encoded with BASE64 algorithm, if it has, or
	 *          empty String otherwise
	 */
	public String getBase64() {
		// A request built from a null array yields "" rather than throwing.
		return (encoded == null) ? "" : new String(Base64.getEncoder().encode(encoded));
	}

	/**
	 * Returns the "FTCGPK" encoding of this request
	 * 
	 * @return the string representation of certificate request in "FTCGPK" format
	 */
	public String getFTCGPKBase64() {
		final String EOL = System.getProperty("line.separator");
		final int CHUNK_LEN = 76;
		StringBuilder builder = new StringBuilder();
		builder.append("-----BEGIN NEW CERTIFICATE REQUEST-----").append(EOL);
		String b64enc = getBase64();
		// Lines hold at most 76 characters, each ending with the platform line separator. For
		// example, 200 characters give lines of 76, 76 and 48. An empty encoding leaves only the
		// two marker lines.
		for (int i = 0; i < b64enc.length(); i += CHUNK_LEN) {
			builder.append(b64enc.substring(i, i + ((b64enc.length() - i) > CHUNK_LEN ? CHUNK_LEN : b64enc.length() - i)));
			builder.append(EOL);
		}
		builder.append("-----END NEW CERTIFICATE REQUEST-----").append(EOL);
		return builder.toString();
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		// Two distinct requests that both hold null are never equal.
		if ((encoded == null) || !(other instanceof PKCS10Request)) {
			return false;
		}
		byte[] otherEncoded = ((PKCS10Request) other).encoded;
		return ((otherEncoded != null) && Arrays.equals(encoded, otherEncoded));
	}

	@Override
	public int hashCode() {
		// This is a sum of signed bytes weighted by index. Index 0 would carry weight 0, so
		// starting at 1 changes nothing. For example, {5, 3, -2} gives 3*1 + (-2)*2 = -1.
		int hash = 0;
		if (encoded != null) {
			for (int i = 1; i < encoded.length; i++) {
				hash += encoded[i] * i;
			}
		}
		return hash;
	}
}
