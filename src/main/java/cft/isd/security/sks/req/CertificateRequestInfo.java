package cft.isd.security.sks.req;

import java.security.cert.X509Certificate;

/**
 * What a PKCS#10 request is made of: either a subject DN for a new certificate, or the current
 * certificate to re-register, plus the paired flag and the extended key usage OIDs.
 */
public class CertificateRequestInfo {

	private String subjectDN;
	private X509Certificate certificate;
	private boolean paired;
	private String ekuOIDs;

	public CertificateRequestInfo(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	/**
	 * The request takes the subject of the certificate; getSubjectDN stays null.
	 */
	public CertificateRequestInfo(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setPaired(boolean paired) {
		this.paired = paired;
	}

	public boolean isPaired() {
		return paired;
	}

	/**
	 * @param ekuOIDs comma separated OIDs, or null for none
	 */
	public void setEkuOIDs(String ekuOIDs) {
		this.ekuOIDs = ekuOIDs;
	}

	public String getEkuOIDs() {
		return ekuOIDs;
	}
}
