/*
 * Builds a flat description of an X.509 certificate as strings and dates for XML binding.
 * build(X509Certificate) calls one static helper per field and passes the results to the private
 * constructor: converted subject and issuer DNs, hex serial, algorithm names mapped through
 * OID_GOST, key length, hex public key, subject key id, SHA-1 fingerprint, a stamp read from an
 * extension, and a base64 form. The parsed certificate is also kept in a transient field that
 * getStatusId later checks. The public no-arg constructor leaves every field null.
 */
package cft.isd.sksj.security;

import cft.isd.security.sks.consts.OID_GOST;
import cft.isd.security.sks.utils.CertificateParser;
import cft.isd.security.sks.utils.dn.DnConvertor;
import cft.isd.sksj.api.ICertInfo;
import cft.isd.sksj.xml.tools.Utils;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.utils.UIUtils;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Information about certificate
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CertInfo implements ICertInfo, CertificateInfo {

    @XmlElement
    private String version;

    @XmlElement
    private String serial;

    @XmlElement
    private String signatureAlgorithm;

    @XmlElement
    private String subjectDN;

    @XmlElement
    private String issuerDN;

    @XmlElement
    private String publicKey;

    @XmlElement
    private String publicKeyAlgorithm;

    @XmlElement
    private String publicKeyLength;

    @XmlElement
    private String subjectKeyId;

    @XmlElement
    private String fingerPrintAlgorithm;

    @XmlElement
    private String fingerPrint;

    @XmlElement
    private String cftCAStamp;

    @XmlElement
    private String cert;

    @XmlElement
    private Date dateFrom;

    @XmlElement
    private Date dateTo;

    @XmlTransient
    static final String FINGER_PRINT_ALG = "SHA-1";

    @XmlTransient
    private X509Certificate x509Certificate;

    public CertInfo() {
    }

    /**
     * Stores the values computed by build; the int version and key length are turned into decimal
     * strings, so version 3 is stored as "3".
     */
    private CertInfo(String subjectDn,
                     String issuerDn,
                     Date dateFrom,
                     Date dateTo,
                     int version,
                     String serial,
                     String signatureAlg,
                     String publicKeyAlg,
                     int bits,
                     String key,
                     String subjectKeyId,
                     String fingerPrint,
                     String cftCAStamp,
                     X509Certificate cert,
                     String certInBase64) {
        this.version = version + "";
        this.serial = serial;
        this.signatureAlgorithm = signatureAlg;
        this.issuerDN = issuerDn;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.subjectDN = subjectDn;
        this.publicKey = key;
        this.publicKeyAlgorithm = publicKeyAlg;
        this.publicKeyLength = bits + "";
        this.subjectKeyId = subjectKeyId;
        this.fingerPrintAlgorithm = FINGER_PRINT_ALG;
        this.fingerPrint = fingerPrint;
        this.cftCAStamp = cftCAStamp;
        this.x509Certificate = cert;
        this.cert = certInBase64;
    }

    /**
     * Any helper that throws makes the whole build fail; nothing is partly filled in.
     */
    public static CertInfo build(X509Certificate crt)
            throws Exception {

        return new CertInfo(
                toFakturaX500Style(crt.getSubjectDN().getName()),
                toFakturaX500Style(crt.getIssuerDN().getName()),
                crt.getNotBefore(),
                crt.getNotAfter(),
                crt.getVersion(),
                getCertSerial(crt),
                getSigAlgName(crt),
                getPublicKeyAlgorithm(crt),
                getPublicKeyLength(crt),
                getPublicKey(crt),
                getSubjectKeyId(crt),
                getCertFingerPrint(crt),
                getCftCAStamp(crt),
                crt,
                CertificateParser.getFTCGPKBase64(crt)
        );
    }

    /**
     * Turns the text into bytes with the platform default charset, parses them, and builds from
     * the resulting certificate.
     */
    public static CertInfo build(String crt) throws Exception {
        X509Certificate cert = CertificateParser.parseCertificate(crt.getBytes());

        return build(cert);
    }

    private static String toFakturaX500Style(String dn) {
        return DnConvertor.toIE(dn);
    }

    private static String getCertSerial(X509Certificate cert)
            throws Exception {
        // BigInteger.toByteArray gives the two's-complement form, so a positive serial whose top
        // bit is set gets a leading zero byte; serial 128 encodes as the two bytes 00 80 before
        // hex encoding.
        return UIUtils.encodeHex(cert.getSerialNumber().toByteArray());
    }

    private static String getSigAlgName(X509Certificate cert) {
        String alg = cert.getSigAlgName();

        return OID_GOST.getAlgorithm(alg);
    }

    private static String getPublicKeyAlgorithm(X509Certificate cert) {
        String alg = cert.getPublicKey().getAlgorithm();

        return OID_GOST.getAlgorithm(alg);
    }

    /**
     * For an RSA key this is the modulus size in bits; for any other key the cast fails and the
     * result is the count of hex characters in the encoded key, two per byte, so a 100-byte
     * encoding gives 200.
     */
    private static int getPublicKeyLength(X509Certificate cert)
            throws Exception {
        try {
            return ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength();
        } catch (ClassCastException ex) {
            return UIUtils.encodeHex(cert.getPublicKey().getEncoded()).length();
        }
    }

    private static String getPublicKey(X509Certificate cert)
            throws Exception {
        return UIUtils.encodeHex(cert.getPublicKey().getEncoded());
    }

    private static String getSubjectKeyId(X509Certificate cert)
            throws Exception {
        // Subject Key Identifier extension
        byte[] extension = cert.getExtensionValue(
                "2.5.29.14"
        );

        // Stays null when the certificate lacks the extension, and that null is what gets passed
        // to encodeHex.
        byte[] extVal = null;

        if (extension != null) {
            // Drops the first 4 bytes of the encoded extension value and keeps the rest; a 24-byte
            // value gives a 20-byte identifier.
            extVal = new byte[extension.length - 4];
            System.arraycopy(extension, 4, extVal, 0, extVal.length);
        }

        return UIUtils.encodeHex(extVal);
    }

    private static String getCertFingerPrint(X509Certificate cert)
            throws Exception {
        // The fingerprint is the SHA-1 digest of the full DER encoding, hex encoded; with SHA-1's
        // 20-byte digest the result is always 40 hex characters.
        MessageDigest md = MessageDigest.getInstance(FINGER_PRINT_ALG);

        byte[] der = cert.getEncoded();

        md.update(der);

        byte[] digest = md.digest();

        return UIUtils.encodeHex(digest);
    }

    private static String getCftCAStamp(X509Certificate cert) {
        // Netscape comment extension
        byte[] extension = cert.getExtensionValue("2.16.840.1.113730.1.13");

        // The same 4-byte skip as for the subject key id; the remaining bytes are decoded with the
        // platform default charset.
        if (extension != null) {
            byte[] extVal = new byte[extension.length - 4];
            System.arraycopy(extension, 4, extVal, 0, extVal.length);
            return new String(extVal);
        }

        // A certificate without this extension gets an empty stamp instead of null.
        return "";
    }

    /**
     * Splits on ", " and returns the text after the first "CN=" part, so "CN=Test, O=Org" gives
     * "Test"; if no part starts with "CN=", the whole DN is returned.
     */
    private String getSubjectCN(String dn) {
        String[] parts = dn.split(", ");

        for (String part : parts) {
            if (part.startsWith("CN=")) {
                return (part.substring(3));
            }
        }

        return dn;
    }

    @Override
    public String getSubjectDN() {
        return subjectDN;
    }

    @Override
    public String getIssuerDN() {
        return issuerDN;
    }

    public String getSubjectCN() {
        return getSubjectCN(subjectDN);
    }

    public String getIssuerCN() {
        return getSubjectCN(issuerDN);
    }

    @Override
    public Date getDateFrom() {
        return dateFrom;
    }

    @Override
    public Date getDateTo() {
        return dateTo;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getSerial() {
        return serial;
    }

    @Override
    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    @Override
    public String getPublicKey() {
        return publicKey;
    }

    @Override
    public String getPublicKeyAlgorithm() {
        return publicKeyAlgorithm;
    }

    @Override
    public String getPublicKeyLength() {
        return publicKeyLength;
    }

    @Override
    public String getSubjectKeyId() {
        return subjectKeyId;
    }

    @Override
    public String getFingerPrintAlgorithm() {
        return fingerPrintAlgorithm;
    }

    @Override
    public String getFingerPrint() {
        return fingerPrint;
    }

    @Override
    public String getCftCAStamp() {
        return cftCAStamp;
    }

    /**
     * Returns 0 when the certificate passes the validity check and 1 otherwise; the certificate is
     * set only by build, since the field is not bound.
     */
    public int getStatusId() {
        boolean isValid = Utils.checkCertificateValidity(x509Certificate);

        int x = (isValid ? 0 : 1);

        return x;
    }

    @Override
    public String getCert() {
        return cert;
    }
}
