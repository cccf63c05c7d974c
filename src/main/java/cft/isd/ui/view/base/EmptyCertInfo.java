package cft.isd.ui.view.base;

import cft.isd.ui.view.api.CertificateInfo;

import java.util.Date;

/**
 * Stands for a missing certificate: every field is null and the status is invalid.
 */
public class EmptyCertInfo implements CertificateInfo {

    public String getSubjectCN() { return null; }

    public String getIssuerCN() { return null; }

    public String getSubjectDN() { return null; }

    public String getIssuerDN() { return null; }

    public Date getDateFrom() { return null; }

    public Date getDateTo() { return null; }

    public String getVersion() { return null; }

    public String getSerial() { return null; }

    public String getSignatureAlgorithm() { return null; }

    public String getPublicKey() { return null; }

    public String getPublicKeyAlgorithm() { return null; }

    public String getPublicKeyLength() { return null; }

    public String getSubjectKeyId() { return null; }

    public String getFingerPrintAlgorithm() { return null; }

    public String getFingerPrint() { return null; }

    public int getStatusId() { return -1; }
}
