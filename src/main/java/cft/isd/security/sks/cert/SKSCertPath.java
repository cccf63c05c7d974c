/*
 * Wraps the certificate to check and its chain in one list, with the checked certificate first, as
 * a JDK CertPath. Callers see the list read-only. Each encoding request builds a fresh X.509 path
 * from that list through the JDK factory and hands the call to it, so encodings are always X.509
 * whatever type was given.
 */
package cft.isd.security.sks.cert;

import java.security.cert.CertPath;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The certificate to check followed by its chain, if any. A null type means X.509.
 */
public final class SKSCertPath extends CertPath {
	private static final long serialVersionUID = 1L;
	private final List<X509Certificate> certs = new ArrayList<>();

	SKSCertPath(String type, X509Certificate cer, List<X509Certificate> chain) {
		super(type == null ? "X.509" : type);
		certs.add(cer);
		if (chain != null) {
			certs.addAll(chain);
		}
	}

	@Override
	public List<X509Certificate> getCertificates() {
		return Collections.unmodifiableList(certs);
	}

	@Override
	public Iterator<String> getEncodings() {
		return toX509Path().getEncodings();
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return toX509Path().getEncoded();
	}

	@Override
	public byte[] getEncoded(String encoding) throws CertificateEncodingException {
		return toX509Path().getEncoded(encoding);
	}

	private CertPath toX509Path() {
		try {
			// The path is rebuilt on every call. A factory failure is rethrown unchecked because
			// getEncodings cannot declare it.
			return CertificateFactory.getInstance("X.509").generateCertPath(certs);
		} catch (CertificateException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
