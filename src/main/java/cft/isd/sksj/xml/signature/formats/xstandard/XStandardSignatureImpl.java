/*
 * Signs and verifies XML documents through an XMLSignatureHelper, and registers a GOST signature
 * algorithm URI with Apache XML Security once, when the class loads. Signing takes the DOM
 * document from a DataToken and walks the helper through a fixed order: main data, signature
 * properties, manifest, an optional attachment reference, manifest digests, SignedInfo, the
 * remaining digests, then the signature value. The signed document is then serialized to a string.
 * Verification checks the manifest references first, then the signature against the certificate
 * the helper extracts. That certificate is kept in instance state for getCertificates and
 * isAllCertsValid, while attachments come from the static SKSJAttachHandler and are cleared after
 * every sign call.
 */
package cft.isd.sksj.xml.signature.formats.xstandard;

import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.XMLSignature;
import cft.isd.sksj.xml.signature.formats.appmod.DseFileResolver;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.sksj.xml.signature.formats.xstandard.algorithms.impl.SignatureGOSTR4310withGOSTR3411EL;
import cft.isd.sksj.xml.tools.Utils;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.transform.TransformerException;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignatureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XStandardSignatureImpl implements XMLSignature {

    protected static SKSJLogger logger = new SKSJLogger(XStandardSignatureImpl.class);

    /**
     * Starts empty, so isAllCertsValid returns true before any verify call; replaced only when
     * verify finds a certificate, and not reset by a later verify that finds none.
     */
    private X509Certificate[] certificates = new X509Certificate[0];

    static {
        // Init.init must run before the algorithm registration; any Throwable is printed and
        // swallowed, so class initialization itself does not fail here.
        try {

            Init.init();
            SignatureAlgorithm.register("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411", SignatureGOSTR4310withGOSTR3411EL.class.getCanonicalName());

        } catch (Throwable ex) {
            ex.printStackTrace();
            System.out.flush();
        }
    }

    /**
     * Private, so instances come only from newInstance.
     */
    private XStandardSignatureImpl(){

    }
    public static XMLSignature newInstance() {
        return new XStandardSignatureImpl();
    }


    @Override
    public String sign(DataToken dataToken, PrivateKey key, X509Certificate cert, boolean isSafeTouchPresent, String version, int meaning, String digestMethodUri) throws SKSJException {

        String result = null;
        try{
            Document document = dataToken.getDocument();
            String xsl_uri = dataToken.getXslURI();

            XMLSignatureHelper signer = new XMLSignatureHelper();

            // initSign reports whether the document already carries a signature; in that case null
            // is passed to prepareMainData instead of a new wrapper document built from this one.
            boolean _is_signed = signer.initSign(document);
            if(_is_signed){
                logger.info("Document already signed %d times", signer.getSignatureNumber());
            }

            /** prepare maindata: create <ds:Object> element and insert to signature */
            signer.prepareMainData(_is_signed ? null : Utils.makeWrapperDoc(document, version));

            /** prepare signature properties: create <ds:SignatureProperties> and insert to signature */
            signer.prepareSignatureProps(version, meaning, xsl_uri);

            /** prepare manifest:  node SignedInfo/Manifest created, here references are inserted to manifest */
            signer.prepareManifest();


            /** add attach uri to manifest - resolver for attach referencies constructed here */

            if(SKSJAttachHandler.getNumberOfAttaches() > 0) {
                // todo: убрать нулевой элемент массива
                ResolverSKSAttachment resolver = new ResolverSKSAttachment();
                // Only the first registered attachment's manifest URI is added, even when several
                // are registered; the resolver supplies its content for digesting.
                signer.addAttachToManifest(SKSJAttachHandler.getAttaches()[0].getManifestUri(), resolver);
            }

            // Manifest reference digests are computed before SignedInfo is built, because
            // SignedInfo carries the digest of the manifest itself.
            signer.generateManifestDigestValues();

            /** prepare signature <ds:SignedInfo> and insert to signed doc */
            signer.prepeareSignature(cert);

            /** insert digests values to elements referencied by manifest, manifest digest value located in <ds:SignedInfo>
             * must be calculated after signature preparing*/
            signer.generateDigestValues();

            /** performing sign, value inserted to <ds:SignatureValue> */

            signer.sign(key);
            /** finilize. signed doc have Signature elem in root elem */

            result = Utils.nodeToString(document);

        } catch (XMLSignatureException ex) {
            // XMLSignatureException is a subclass of XMLSecurityException, so Java requires it to
            // be caught before the multi-catch below; only this case goes to the logger.
            logger.error(String.format("XMLSignature exception : %s", ex.getMessage()), ex);
            throw new SKSJException.SignatureException(ex);
        } catch (TransformerException | XMLSecurityException | IOException e) {
            e.printStackTrace();
            throw new SKSJException.SignatureException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SKSJException.SignatureException(e);
        } finally {
            // Runs on success and on every failure path, so attachments registered for this call
            // cannot carry over into the next sign.
            SKSJAttachHandler.removeAttaches();
        }

        return result;
    }

    @Override
    public boolean verify(DataToken dataToken) throws SKSJException {

        // Stays false when the helper finds no certificate, so verify then returns false without
        // throwing.
        boolean _status = false;
        Element root = dataToken.getRootElement();

        XMLSignatureHelper verifier = new XMLSignatureHelper();
        try {

            verifier.initVerify(root);
            if(!verifier.verifyManifest(new ResolverDirectHTTP())) {
                logger.error("Ошибка при проверке подписи : ошибка при проверке данных манифеста");
                for (int i = 0; i < verifier.getManifest().getLength(); i++) {

                    logger.debug("reference id=[%s], status = [%s]", verifier.getManifest().item(i).getURI(), verifier.getManifest().getVerificationResult(i));
                }
                // This exception is raised inside the try and caught by the catch (Exception)
                // below, so callers receive it wrapped in a VerifySignatureException.
                throw new SKSJException.ManifestVerifyException();
            } else {
                logger.debug("Manifest =\n%s\n", Utils.nodeToString(verifier.getManifest().getElement()));
            }
            X509Certificate cert = verifier.getCertificate();
            if (cert != null) {
                // Stored before the signature check, so getCertificates reports this certificate
                // even when verification fails.
                certificates = new X509Certificate[]{cert};
                _status = verifier.verifySignature(cert);
            }

        } catch (Exception ex) {
            logger.error("verifySignature Exception : %s", ex.getMessage());
            throw new SKSJException.VerifySignatureException(ex);
        }

        return _status;
    }

    @Override
    public X509Certificate[] getCertificates() {
        return certificates;
    }

    @Override
    public AttachmentToken[] getAttachments() {
        return null;
    }

    @Override
    public boolean isAllCertsValid() {
        // Stops at the first invalid certificate; with an empty array the loop never runs and the
        // result is true.
        for (X509Certificate cert : certificates) {
            if (!Utils.checkCertificateValidity(cert)) {
                return false;
            }
        }
        return true;
    }
}
