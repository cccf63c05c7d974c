package cft.isd.sksj.api;

import java.util.Date;

/**
 * Certificate attributes as the API hands them out.
 */
public interface ICertInfo {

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

    String getCftCAStamp();

    String getCert();
}
