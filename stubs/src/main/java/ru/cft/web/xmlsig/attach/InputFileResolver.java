/*
 * Stand-in for the maker's separate ru.cft.web.xmlsig library, written from its callers in
 * cft.isd.sksj (DseFileResolver, AppmodSignatureImpl).
 */
package ru.cft.web.xmlsig.attach;

import java.io.IOException;

/**
 * Gives the verifier the local copy of a file that a signature's manifest refers to.
 */
public interface InputFileResolver {

    FileReference resolve(String uri) throws IOException;
}
