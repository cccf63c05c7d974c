/*
 * Holds a snapshot of one card container: its id, whether each of four keys (RSA and GOST, sign
 * and crypt) is present, and the matching certificates. The public constructor copies everything
 * from an SKSCardContainer once; each certificate is kept both as an X509Certificate and as a
 * base64 string. With field access, the id, the flags and the base64 strings are bound for XML,
 * while the X509Certificate fields are transient and serve only toString. The getters return the
 * copied values.
 */
package cft.isd.sksj.security;

import cft.isd.security.sks.card.SKSCardContainer;
import cft.isd.security.sks.utils.CertificateParser;
import cft.isd.sksj.api.ICardContainer;

import java.security.cert.X509Certificate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Containers info
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CardContainer implements ICardContainer {

    /**
     * container id
     */
    private int id;
    /**
     * RSA Sign Key present
     */
    private boolean rsaSignKeyPresent;

    /**
     * RSA Crypt Key present
     */
    private boolean rsaCryptKeyPresent;

    /**
     * GOST Sign Key present
     */
    private boolean gostSignKeyPresent;

    /**
     * GOST Crypt Key present
     */
    private boolean gostCryptKeyPresent;

    /**
     * RSA Sign Cert
     */
    private String rsaSignCert;

    /**
     * RSA Crypt Cert
     */
    private String rsaCryptCert;

    /**
     * GOST Sign Cert
     */
    private String gostSignCert;

    /**
     * GOST Crypt Cert
     */
    private String gostCryptCert;

    /**
     * Excluded from binding, so these are null in any instance created through the private no-arg
     * constructor; only toString reads them.
     */
    @XmlTransient
    private X509Certificate rsaSignX509Cert;

    @XmlTransient
    private X509Certificate rsaCryptX509Cert;

    @XmlTransient
    private X509Certificate gostSignX509Cert;

    @XmlTransient
    private X509Certificate gostCryptX509Cert;

    /**
     * No-argument constructor for JAXB to instantiate the class; it leaves every field at its
     * default.
     */
    private CardContainer() {
    }

    /**
     * Card container
     * @param sksCardContainer card container
     */
    public CardContainer(SKSCardContainer sksCardContainer) {
        // Each of the four key slots follows the same three steps: copy the presence flag, keep
        // the certificate object, then derive its base64 text from it.
        id = sksCardContainer.getId();

        rsaSignKeyPresent = sksCardContainer.getRSASignKeyPresent();
        rsaSignX509Cert = sksCardContainer.getRSASignCert();
        // A certificate that cannot be converted becomes "", so a slot can report its key as
        // present while its certificate string is empty.
        rsaSignCert = getBase64Cert(rsaSignX509Cert);

        rsaCryptKeyPresent = sksCardContainer.getRSACryptKeyPresent();
        rsaCryptX509Cert = sksCardContainer.getRSACryptCert();
        rsaCryptCert = getBase64Cert(rsaCryptX509Cert);

        gostSignKeyPresent = sksCardContainer.getGOSTSignKeyPresent();
        gostSignX509Cert = sksCardContainer.getGOSTSignCert();
        gostSignCert = getBase64Cert(gostSignX509Cert);

        gostCryptKeyPresent = sksCardContainer.getGOSTCryptKeyPresent();
        gostCryptX509Cert = sksCardContainer.getGOSTCryptCert();
        gostCryptCert = getBase64Cert(gostCryptX509Cert);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getRSASignCert() {
        return rsaSignCert;
    }

    @Override
    public String getRSACryptCert() {
        return rsaCryptCert;
    }

    @Override
    public String getGOSTSignCert() {
        return gostSignCert;
    }

    @Override
    public String getGOSTCryptCert() {
        return gostCryptCert;
    }

    @Override
    public boolean getRSASignKeyPresent() {
        return rsaSignKeyPresent;
    }

    @Override
    public boolean getRSACryptKeyPresent() {
        return rsaCryptKeyPresent;
    }

    @Override
    public boolean getGOSTSignKeyPresent() {
        return gostSignKeyPresent;
    }

    @Override
    public boolean getGOSTCryptKeyPresent() {
        return gostCryptKeyPresent;
    }

    @Override
    public String toString() {
        // Each slot line shows the presence flag, the certificate's subject DN (or "NO CERT" when
        // null), and the base64 text.
        return "CardContainer id = " + id + ": [" + "\n"
                + "  rsa_sign_cert  = [" + rsaSignKeyPresent + "], [" + print(rsaSignX509Cert) + "], ["+rsaSignCert+"],\n"
                + "  rsa_keyx_cert  = [" + rsaCryptKeyPresent + "], [" + print(rsaCryptX509Cert) + "], ["+rsaCryptCert+"],\n"
                + "  gost_sign_cert = [" + gostSignKeyPresent + "], [" + print(gostSignX509Cert) + "], ["+gostSignCert+"],\n"
                + "  gost_keyx_cert = [" + gostCryptKeyPresent + "], [" + print(gostCryptX509Cert) + "], ["+gostCryptCert+"]\n"
                + "]";
    }

    private String print(X509Certificate cert) {
        return cert == null ? "NO CERT" : cert.getSubjectDN().toString();
    }

    /**
     * Any exception from the parser is swallowed and turned into "", so callers never see the
     * conversion failure.
     */
    private String getBase64Cert(X509Certificate crt) {
        try {
            return CertificateParser.getBase64(crt);
        } catch (Exception e) {
        }
        return "";
    }
}
