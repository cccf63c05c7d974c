/*
 * Defines one XML signature format: sign turns a DataToken into a signed XML string, and verify
 * checks an already signed token. In XmlSignatureWorker the certificate, attachment and validity
 * getters are read after verify on the same instance, and the validity flag is read after
 * getCertificates.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface XMLSignature {

    String sign(DataToken source,
                PrivateKey privateKey,
                X509Certificate certificate,
                boolean isSafeTouchPresent,
                String signatureComment,
                int certificatesMode,
                String digestAlgorithm
    ) throws SKSJException;

    boolean verify(DataToken source) throws SKSJException;

    X509Certificate[] getCertificates();

    AttachmentToken[] getAttachments();

    boolean isAllCertsValid();
}
