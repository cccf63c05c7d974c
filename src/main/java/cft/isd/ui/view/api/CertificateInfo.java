package cft.isd.ui.view.api;

import java.util.Date;

/**
 * Certificate fields the view shows. getStatusId: 0 valid, 1 expired, any other value invalid.
 */
public interface CertificateInfo {

    String getSubjectCN();

    String getIssuerCN();

    String getSubjectDN();

    String getIssuerDN();

    Date getDateFrom();

    Date getDateTo();

    String getVersion();

    String getSerial();

    String getSignatureAlgorithm();

    String getPublicKey();

    String getPublicKeyAlgorithm();

    String getPublicKeyLength();

    String getSubjectKeyId();

    String getFingerPrintAlgorithm();

    String getFingerPrint();

    int getStatusId();
}
