/*
 * Implements XMLSignature on the XMLSigner and VerifyMS classes. The static block runs once per
 * class load: it maps three GOST digest URIs to the GPK_GOST provider and installs
 * SKSSignatureMethodFactory, so both sign and verify depend on it. sign writes signer output into
 * a windows-1251 buffer and wraps it in closing tags, or in a Document element for a new
 * signature. verify stores the certificates and the resolved attachment in instance fields, which
 * the getters read afterwards, so verify and the getters must be called on the same instance.
 * Instances are obtained through newInstance.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.XMLSignature;
import cft.isd.sksj.xml.tools.Utils;

import com.taltavia.appmod.AFMSafetouchProperty;
import com.taltavia.appmod.SignatureProperty;
import com.taltavia.appmod.XMLSigner;
import com.taltavia.xml.dsig.DigestMethod;
import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.VerifyMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.cft.web.xmlsig.attach.FileReference;

public class AppmodSignatureImpl implements XMLSignature {

    static {
        DigestMethod.addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr3411", "GOST3411", SKS_PROVIDER.GPK_GOST.getName());
        DigestMethod.addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256", "GOST3411-2012-256", SKS_PROVIDER.GPK_GOST.getName());
        DigestMethod.addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512", "GOST3411-2012-512", SKS_PROVIDER.GPK_GOST.getName());
        SignatureMethod.setFactory(new SKSSignatureMethodFactory());
    }

    protected static SKSJLogger logger = new SKSJLogger(AppmodSignatureImpl.class);

    /**
     * Replaced by the certificate list found during verification; starts empty, so getCertificates
     * returns an empty array before verify.
     */
    protected Certificate[] certificates = new Certificate[0];

    /**
     * After verify this is either null or a single-element array, never empty.
     */
    protected AttachmentToken[] attachments = new AttachmentToken[0];

    /**
     * False until verify sets it true; only getCertificates can lower it again, so isAllCertsValid
     * reports expiry only after getCertificates has been called.
     */
    private boolean allCertsValid;

    private AppmodSignatureImpl() {
    }

    public static XMLSignature newInstance() {
        return new AppmodSignatureImpl();
    }

    /**
     * Any failure is logged, drops the attachment and is thrown as SignatureException.
     */
    @Override
    public String sign(DataToken dataForSigning,
                       PrivateKey key,
                       X509Certificate crt,
                       boolean safeTouch,
                       String stanCause,
                       int cert_mode,
                       String digestAlias
    ) throws SKSJException {
        logger.debug("0 " + "sign");

        String result = null;

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {

            try (final Writer wri = new OutputStreamWriter(out, "windows-1251")) {
                Certificate[] crts = new Certificate[]{crt};
                PrivateKey[] keys = new PrivateKey[]{key};

                XMLSigner signer = new XMLSigner();

                Element element = dataForSigning.getRootElement();
                String href = dataForSigning.getXslURI();

                // An already signed document gets one more signature added into its existing
                // element; stanCause, cert_mode and the attachments are not used in this branch.
                if (dataForSigning.isSigned()) { //надо просто дописать внутрь

                    String digestAlgorithmUri = digestAlias;
                    String signatureAlgorithmUri = null;
                    if (safeTouch) {
                        final List<SignatureProperty> prps = new ArrayList<>();
                        // With safeTouch, exactly one AFMSafetouchProperty, built from a null
                        // string, is attached to the signature.
                        prps.add(new AFMSafetouchProperty((String) null));
                        signer.addSignature(wri, element, key, crt, prps, digestAlgorithmUri, signatureAlgorithmUri);
                    } else
                        signer.addSignature(wri, element, key, crt, null, digestAlgorithmUri, signatureAlgorithmUri);
                    // The output text is followed by the literal closing tags for Signature and
                    // Document.
                    result = String.format("%s</Signature></Document>", new String(out.toByteArray(), "windows-1251"));

                } else {    // под ним смена текста + подпись
                    // An unsigned document gets a detached signature over the root, the token's
                    // attachments and the XSL href; any nonzero cert_mode passes true, so both 1
                    // and 2 give true.
                    FileReference[] attaches = dataForSigning.getAttaches();
                    String digestAlgorithmUri = digestAlias;
                    String signatureAlgorithmUri = null;
                    if (safeTouch) {
                        final List<SignatureProperty> prps = new ArrayList<>();
                        prps.add(new AFMSafetouchProperty((String) null));
                        signer.signDetached(wri, element, keys, crts, attaches, cert_mode != 0, href, prps, digestAlgorithmUri, signatureAlgorithmUri);
                    } else
                        signer.signDetached(wri, element, keys, crts, attaches, cert_mode != 0, href, null, digestAlgorithmUri, signatureAlgorithmUri);
                    // The output is wrapped in a Document element whose stan attribute is built by
                    // Utils.makeStanValue from stanCause.
                    result = String.format("<Document  stan=\"%s\">%s</Signature></Document>", Utils.makeStanValue(stanCause), new String(out.toByteArray(), "windows-1251"));
                    // Pending attachments are cleared after a successful new signature and also in
                    // the catch below, but not after adding to an existing signature.
                    SKSJAttachHandler.removeAttaches();
                }

                logger.trace("SIGNED DOCUMENT = [%s]", result);
            }
        } catch (Throwable ex) {
            logger.error("Error", ex);
            SKSJAttachHandler.removeAttaches();
            throw new SKSJException.SignatureException(ex);
        }
        logger.debug("1 " + "sign");
        return result;
    }

    @Override
    public boolean verify(DataToken data) throws SKSJException {
        if (!data.isSigned())
            throw new SKSJException.NoSignatureException();

        logger.debug("0 " + "verify");

        boolean valid;
        // Reset on each call so a previous verification's result does not carry over.
        allCertsValid = true;

        try {
            // The resolver fetches the referenced attachment while VerifyMS checks the root; its
            // cached reference then becomes the only attachment.
            DseFileResolver resolver = SKSJAttachHandler.getDseFileResolver();
            VerifyMS verifier = new VerifyMS(resolver);
            verifier.verify(data.getRootElement());
            valid = verifier.isValid();
            certificates = verifier.getCertificates();
            FileReference reference = resolver.getReference();
            AttachmentToken token;
            if (reference != null)
                token = new AttachmentToken(reference);
            else
                token = null;
            attachments = token == null ? null : new AttachmentToken[]{token};
        } catch (Exception ex) {
            // Any failure becomes VerifySignatureException, and certificates or attachments may
            // already hold values from this attempt.
            throw new SKSJException.VerifySignatureException(ex);
        }

        logger.debug("1 " + "verify");
        return valid;
    }

    /**
     * Each certificate is re-encoded and parsed through the X.509 factory to obtain an
     * X509Certificate. A certificate that fails this leaves a null slot and does not affect the
     * flag. Each call checks validity again, but the flag can only go from true to false.
     */
    @Override
    public X509Certificate[] getCertificates() {
        if (certificates == null)
            return null;
        X509Certificate[] crts = new X509Certificate[certificates.length];
        for (int i = 0; i < certificates.length; i++)
            try (ByteArrayInputStream is = new ByteArrayInputStream(certificates[i].getEncoded())) {
                crts[i] = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
                // если хоть один сертификат просрочен - флаг сбрасывается
                allCertsValid = allCertsValid && Utils.checkCertificateValidity(crts[i]);
            } catch (Exception ex) {
                crts[i] = null;
                continue;
            }
        return crts;
    }

    @Override
    public AttachmentToken[] getAttachments() {
        return attachments;
    }

    @Override
    public boolean isAllCertsValid() {
        return allCertsValid;
    }
}
