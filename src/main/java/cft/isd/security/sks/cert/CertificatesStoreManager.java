/*
 * Loads root certificates (type 0) and CA certificates (type 1) as raw bytes when the class is
 * initialized, asking ResourceResolver for index 0, 1, 2 and so on until it throws IOException.
 * While roots are loaded, it also records whether any root has an RSA key longer than 2048 and at
 * most 4096 bits.
 */
package cft.isd.security.sks.cert;

import cft.isd.security.sks.utils.CertificateParser;
import cft.isd.tools.resources.ResourceResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

public class CertificatesStoreManager {
	private static List<byte[]> ROOTs = getCertsByType(0);
	private static List<byte[]> CAs = getCertsByType(1);
	/**
	 * Must keep no initializer: static initializers run in textual order, so an explicit "= false"
	 * here would erase the value set while ROOTs was loading.
	 */
	private static boolean has4kKey;

	// INTERFACE:
	
	public static List<byte[]> getROOT() {
		return ROOTs;
	}
	
	public static List<byte[]> getCA() {
		return CAs;
	}
	
	public static boolean has4kKey() {
		return has4kKey;
	}
	
	// INTERNAL METHODS:
	
	private static List<byte[]> getCertsByType(int type) {
		List<byte[]> certs = new ArrayList<byte[]>();
		// Reads resources by increasing index until the resolver fails with an IOException
		for (int i = 0;; ++i) {
			byte[] caCertificate;
			try (InputStream is = ResourceResolver.getCertByType(type, i);
					ByteArrayOutputStream os = new ByteArrayOutputStream();) {
				// A null stream skips this index without ending the scan; try-with-resources does
				// not try to close a null resource.
				if (is == null) {
					continue;
				}
				byte[] buf = new byte[4096];
				int read;
				while ((read = is.read(buf)) >= 0) {
					os.write(buf, 0, read);
				}
				caCertificate = os.toByteArray();
			} catch (IOException e) {
				// The first IOException ends the scan and returns whatever was collected up to
				// that point.
				return certs;
			}
			certs.add(caCertificate);
            if (type == 0) {
                has4kKey = has4kKey || is4kKey(caCertificate);
            }
		}
	}

	private static boolean is4kKey(byte[] cert) {
		try {
			X509Certificate certificate = CertificateParser.parseCertificate(cert);
			int length = ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength();
			// A 4096-bit modulus counts and a 2048-bit one does not; a parse failure or a non-RSA
			// key (ClassCastException) lands in the catch and gives false.
			return 2048 < length && length <= 4096;
		}
		catch (Throwable ex) {
			return false;
		}
	}

}
