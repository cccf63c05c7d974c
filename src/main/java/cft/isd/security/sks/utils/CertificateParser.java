package cft.isd.security.sks.utils;

import cft.isd.tools.utils.ArrayUtils;
import cft.isd.tools.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Some tools to convert encoded certificates between formats (binary <-> BASE64)
 * 
 */
public class CertificateParser {

	private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
	private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";

	/**
	 * A null argument throws NullPointerException. The order of the two markers relative to each
	 * other is not checked.
	 */
	public static boolean isCertificateFormatBASE64(String certData) {
		return (certData.indexOf(BEGIN_CERTIFICATE) >= 0) 
				&& (certData.indexOf(END_CERTIFICATE) > 0);
	}

	/**
	 * The bytes are parsed as given first. If that fails, they are wrapped in BEGIN/END lines and
	 * parsed again, so a bare Base64 body is also accepted.
	 */
	public static X509Certificate parseCertificate(byte[] encCrt) throws IOException, CertificateException {
		CertificateFactory cf = null;
		X509Certificate crt;
		try {
			cf = CertificateFactory.getInstance("X.509");
			InputStream is = new ByteArrayInputStream(encCrt);
			crt = (X509Certificate) cf.generateCertificate(is);
		} catch (CertificateException e) {
			// If getInstance itself failed, there is no factory to retry with, so the original
			// error propagates.
			if (cf == null) {
				throw e;
			}
			ByteArrayOutputStream arr = new ByteArrayOutputStream();
			arr.write(BEGIN_CERTIFICATE.getBytes());
			arr.write('\n');
			arr.write(encCrt);
			arr.write('\n');
			arr.write(END_CERTIFICATE.getBytes());
			InputStream is = new ByteArrayInputStream(arr.toByteArray());
			// A failure here propagates, and the first exception is dropped.
			crt = (X509Certificate) cf.generateCertificate(is);
		}
		return crt;
	}

	/**
	 * Returns the "FTCGPK" encoding of the given certificate
	 * 
	 * @param crt the certificate to encode
	 * 
	 * @return the string representation of certificate in the "FTCGPK" format
	 * 
	 * @throws CertificateEncodingException if it's impossible to get certificate's encoded form 
	 */
	public static String getFTCGPKBase64(final X509Certificate crt) throws CertificateEncodingException {
		final String EOL = System.getProperty("line.separator");
		final int CHUNK_LEN = 76;
		StringBuilder builder = new StringBuilder();
		builder.append("-----BEGIN NEW CERTIFICATE-----").append(EOL);
		// The chunking is the same as for requests: 76-character lines with a line separator after
		// each.
		String b64enc = getBase64(crt);
		for (int i = 0; i < b64enc.length(); i += CHUNK_LEN) {
			builder.append(b64enc.substring(i, i + ((b64enc.length() - i) > CHUNK_LEN ? CHUNK_LEN : b64enc.length() - i)));
			builder.append(EOL);
		}
		builder.append("-----END NEW CERTIFICATE-----").append(EOL);
		return builder.toString();
	}

	public static String getBase64(final X509Certificate crt) throws CertificateEncodingException {
		return new String(Base64.getEncoder().encode(crt.getEncoded()));
	}

	/**
	 * Returns the subjet DN in SKS format.
	 * 
	 * @param crt the certificate to parse
	 * 
	 * @return the subject name
	 */
	public static String getSKSSubjDN(final X509Certificate crt) {
		String subjDN = crt.getSubjectDN().getName();
		// toByteArray gives big-endian two's complement, which may include a leading zero sign
		// byte. For example, serial 128 gives 00 80, reversed to 80 00 before hex.
		byte[] serial = crt.getSerialNumber().toByteArray();
		ArrayUtils.reverse(serial);
		return String.format("%s.%s", StringUtils.toHex(serial), subjDN);
	}

	/**
	 * Returns the issuer DN in SKS format.
	 * 
	 * @param crt the certificate to parse
	 * 
	 * @return the issuer name
	 */
	public static String getSKSIssDN(final X509Certificate crt) {
		// The issuer name is prefixed with the certificate's own serial, in the same form as the
		// subject name.
		String issDN = crt.getIssuerDN().getName();
		byte[] serial = crt.getSerialNumber().toByteArray();
		ArrayUtils.reverse(serial);
		return String.format("%s.%s", StringUtils.toHex(serial), issDN);
	}
}
