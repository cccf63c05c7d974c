/*
 * Stand-in for the maker's separate com.taltavia.appmod library, written from its callers in
 * cft.isd.sksj (AppmodSignatureImpl).
 */
package com.taltavia.appmod;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marks a signature as made with SafeTouch: an AFMSafetouch element holding the value, empty for
 * null.
 */
public class AFMSafetouchProperty extends SignatureProperty {

    private final String value;

    public AFMSafetouchProperty(String value) {
        this.value = value;
    }

    @Override
    public Element toElement(Document document) {
        Element element = document.createElementNS(null, "AFMSafetouch");
        if (value != null)
            element.setTextContent(value);
        return element;
    }
}
