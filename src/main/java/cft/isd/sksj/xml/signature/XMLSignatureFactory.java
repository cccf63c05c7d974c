package cft.isd.sksj.xml.signature;

import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.xml.signature.formats.appmod.AppmodSignatureImpl;
import cft.isd.sksj.xml.signature.formats.xstandard.XStandardSignatureImpl;
import cft.isd.sksj.xml.tools.Utils;

import org.w3c.dom.Element;

/**
 * A fresh signature format object for signing (by format id) or for verifying (by the signed
 * document's root).
 */
public class XMLSignatureFactory {

    private XMLSignatureFactory() {
    }

    public static XMLSignature getInstance(int formatId) throws SKSJException {
        if (formatId == XML_FORMAT.OLD_SKSB.getId()) {
            return AppmodSignatureImpl.newInstance();
        }
        if (formatId == XML_FORMAT.XSTANDARD.getId()) {
            return XStandardSignatureImpl.newInstance();
        }
        throw new SKSJException.IncorrectOptionException("Unknown signature format " + formatId);
    }

    /**
     * A document signed in the old format holds its Signature elements without a prefix; any other
     * signed document is taken as standard XML-DSig.
     */
    public static XMLSignature getInstance(Element root) {
        return Utils.oldTypeXMLSigDoc(root) ? AppmodSignatureImpl.newInstance() : XStandardSignatureImpl.newInstance();
    }
}
