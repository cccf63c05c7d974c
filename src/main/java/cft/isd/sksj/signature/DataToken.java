/*
 * Parses an XML string into a DOM and wraps it as a DocumentInfo for signing, verification and
 * display. The static create factory reads the display, signed and old-format flags and the XSL
 * URI from the root through Utils. It keeps the serialized main-data fragment as the text that
 * getTransformedDocument renders with that XSL. It also chooses the attachment tokens: for a
 * signed document they come from the embedded signature, otherwise from the caller. The fields are
 * set only in create and setAttaches, so a token built with the bare constructor has everything
 * null or false.
 */
package cft.isd.sksj.signature;

import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.xml.tools.Utils;
import cft.isd.sksj.xml.transform.TransformerXML;
import cft.isd.ui.view.api.AttachmentInfo;
import cft.isd.ui.view.api.DocumentInfo;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataToken implements DocumentInfo {

    /**
     * Text handed to the XSL transform: the serialized main-data fragment, or the whole input
     * string if serializing that fragment fails.
     */
    private String rawDocument;

    private Document document;

    private Element root;

    private boolean displayable;

    private boolean signed;

    private boolean oldTypeXMLSigDoc;

    private String xslURI;

    /**
     * May be null, either when an unsigned document was created with null attachments or when a
     * signed one carries no attachment info.
     */
    private AttachmentToken[] attachmentTokens;

    public Document getDocument() {
        return document;
    }

    public Element getRootElement() {
        return root;
    }

    public boolean isDisplayable() {
        return displayable;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean isOldTypeXMLSigDoc() {
        return oldTypeXMLSigDoc;
    }

    public String getXslURI() {
        return xslURI;
    }

    /**
     * Returns the stored array itself, the same one getAttachmentInfos returns.
     */
    public AttachmentToken[] getAttaches() {
        return attachmentTokens;
    }

    public void setAttaches(AttachmentToken[] attaches) {
        this.attachmentTokens = attaches;
    }

    /**
     * Transform failures are not thrown; the caller gets the message as text prefixed with "ERROR
     * ", so a display shows it in place of the document.
     */
    public String getTransformedDocument() {
        try {
            return TransformerXML.transformByXSL(rawDocument, xslURI);
        } catch (SKSJException e) {
            return "ERROR " + e.getMessage();
        }
    }

    public AttachmentInfo[] getAttachmentInfos() {
        return attachmentTokens;
    }

    /**
     * A null or empty array is a no-op; otherwise each token is resolved in array order.
     */
    public void resolveAllAttachments() {
        if (attachmentTokens == null || attachmentTokens.length == 0) {
            return;
        }
        for (AttachmentToken token : attachmentTokens) {
            token.resolve();
        }
    }

    /**
     * Parses first, so a null, empty or malformed input fails before any field is set; for a
     * signed document the attaches argument is ignored.
     */
    public static DataToken create(String doc, AttachmentToken[] attaches)
            throws SKSJException {
        DataToken dataToken = new DataToken();

        Document document = getDocumentFromString(doc);
        Element root = document.getDocumentElement();
        boolean isDisplayable = Utils.isConfirmRequired(root);
        boolean isSigned = Utils.signedDocument(root);
        boolean isOldTypeXMLSigDoc = Utils.oldTypeXMLSigDoc(root);
        String xslURI = Utils.getURI(document);

        // If the main-data fragment cannot be serialized, the full input text is kept so the
        // transform still has something to render.
        try {
            dataToken.rawDocument = Utils.nodeToString(Utils.getMainData(root));
        } catch (TransformerException e) {
            dataToken.rawDocument = doc;
        }
        dataToken.document = document;
        dataToken.root = root;
        dataToken.displayable = isDisplayable;
        dataToken.signed = isSigned;
        dataToken.oldTypeXMLSigDoc = isOldTypeXMLSigDoc;
        dataToken.xslURI = xslURI;

        if (isSigned) {
            // Если документ подписанный, то параметры аттача берутся из подписи
            String[] attachInfo = Utils.getUriFromSignedXml(root);
            // Index 0 holds the remote URI, 1 the digest algorithm and 2 the digest value; when no
            // info is found, attachmentTokens stays null.
            if (attachInfo != null) {
                AttachmentToken attachmentToken = new AttachmentToken();
                attachmentToken.setRemoteUri(attachInfo[0]);
                attachmentToken.setDigestAlg(attachInfo[1]);
                attachmentToken.setDigestValue(attachInfo[2]);
                dataToken.attachmentTokens = new AttachmentToken[]{attachmentToken};
            }
        } else {
            dataToken.attachmentTokens = attaches;
        }
        return dataToken;
    }

    private static Document getDocumentFromString(String doc)
            throws SKSJException {
        // Null and "" are reported as a missing document; any parse failure, Errors included, is
        // wrapped as XMLParseException.
        if (doc == null || doc.length() == 0) {
            throw new SKSJException.NoDocumentException();
        }
        try {
            return Utils.stringToDocument(doc);
        } catch (Throwable e) {
            throw new SKSJException.XMLParseException(e);
        }
    }
}
