/*
 * Stand-in for the maker's separate com.taltavia.appmod library, written from its callers in
 * cft.isd.sksj (AppmodSignatureImpl).
 */
package com.taltavia.appmod;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A property that XMLSigner signs with the signature, in a SignatureProperty element of its own.
 */
public abstract class SignatureProperty {

    /**
     * The property's element, made in the signature's document.
     */
    public abstract Element toElement(Document document);
}
