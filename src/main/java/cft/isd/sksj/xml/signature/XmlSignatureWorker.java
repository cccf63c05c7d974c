/*
 * Provides static entry points for signing and verifying XML documents. Signing uses the format id
 * in a static field shared by all callers. It resolves the token's attachments and calls the
 * implementation from XMLSignatureFactory, reporting failures as error codes inside
 * SignedDataToken rather than throwing them. Verification builds a DataToken from the text and
 * lets the factory choose the implementation from the root element. It then either shows the
 * result or saves the first attachment's XSL, and finally rejects expired certificates.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.signature.SignedDataList;
import cft.isd.sksj.signature.SignedDataToken;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.sksj.xml.transform.SksjXslStorage;
import cft.isd.ui.SksjView;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class XmlSignatureWorker {
    /**
     * Process-wide setting: a call to setStandardXMLDSig changes the format of every later
     * createSignature call.
     */
    private static int standardXMLDSig = XML_FORMAT.OLD_SKSB.getId();


    public static void setStandardXMLDSig(int id) {
        standardXMLDSig = id;
    }

    public static int getStandardXMLDSig() {
        return standardXMLDSig;
    }


    /**
     * Создает подпись под документом (или пакетом документов).  Создает
     * подписи в запрашиваемом формате под каждым документом. Параматеры
     * privateKey, certificate у всех будут одинаковы.
     *
     * @param data        - Подписываемый документ
     * @param privateKey  - privateKey
     * @param certificate - userCertificate
     * @param safeTouch   - boolean
     * @param comment     - String
     * @param certMode    - int
     * @param digestAlias - String
     * @return подпись в заданном формате
     */
    public static SignedDataToken createSignature(DataToken data, PrivateKey privateKey,
                                                  X509Certificate certificate, boolean safeTouch, String comment,
                                                  int certMode, String digestAlias) {
        // 0 means success; an SKSJException supplies its own code, and any other exception becomes
        // 1001. On failure signedData stays null.
        int error = 0;
        String signedData = null;
        try {
            XMLSignature sign = XMLSignatureFactory.getInstance(standardXMLDSig);
            // Attachments are resolved before sign, so the signer receives tokens that have
            // already gone through resolve.
            data.resolveAllAttachments();
            signedData = sign.sign(data, privateKey, certificate, safeTouch, comment, certMode, digestAlias);
        } catch (SKSJException ex) {
            error = ex.getCode();
        } catch (Exception ex) {
            error = 1001;
            ex.printStackTrace();
        }

        return new SignedDataToken(error, data.isDisplayable(), signedData);
    }

    /**
     * Signs each document independently with the same key and settings, and a failure does not
     * stop the loop. For example, with three documents where only the second fails, the list holds
     * all three tokens and the error count is 1.
     */
    public static SignedDataList createSignature(DataToken[] dataList, PrivateKey privateKey,
                                                 X509Certificate certificate, boolean safeTouch, String comment,
                                                 int certMode, String digestAlias) throws SKSJException {
        SignedDataToken signedDataTokens[] = new SignedDataToken[dataList.length];
        int numOfErrors = 0;
        SignedDataToken dataToken;
        for (int index = 0; index < dataList.length; index++) {
            dataToken = createSignature(dataList[index], privateKey, certificate, safeTouch, comment, certMode, digestAlias);
            if (dataToken.getError() != 0) {
                ++numOfErrors;
            }
            signedDataTokens[index] = dataToken;
        }
        return new SignedDataList(numOfErrors, signedDataTokens.clone());
    }

    public static boolean verifySignature(String document, boolean showDocument, boolean showResult) throws SKSJException {
        // Created with null attachments; if the document is unsigned, AppmodSignatureImpl.verify
        // rejects it with NoSignatureException.
        DataToken data = DataToken.create(document, null);
        XMLSignature verifier = XMLSignatureFactory.getInstance(data.getRootElement());

        boolean ret = verifier.verify(data);
        AttachmentToken[] attaches = verifier.getAttachments();
        // Must run before isAllCertsValid, because AppmodSignatureImpl lowers its validity flag
        // only while converting certificates here.
        X509Certificate[] crts = verifier.getCertificates();
        // Replaces the token's attachments with those found during verification, so the info view
        // shows the verified ones.
        data.setAttaches(attaches);

        // Without the result view, the first attachment's XSL is saved only when the signature is
        // valid and attachments were found; an IOException there is rethrown as
        // UnexpectedErrorException.
        if (showResult)
            SksjView.showInfoAboutSignatures(data, crts, showDocument);
        else if (ret && attaches != null)
            try {
                SKSJAttachHandler.saveAttachment_XSL(attaches[0], SksjXslStorage.getPath());
            } catch (IOException ex) {
                throw new SKSJException.UnexpectedErrorException(ex);
            }

        // Checked last, so an expired certificate throws even after a valid result has been shown
        // or the attachment saved.
        if (!verifier.isAllCertsValid())
            throw new SKSJException.CertificateExpiredException();

        return ret;
    }
}
