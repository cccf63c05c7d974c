/*
 * Stand-in for the maker's separate ru.cft.web.xmlsig library, written from its callers in
 * cft.isd.sksj (DseFileResolver, SKSJAttachHandler).
 */
package ru.cft.web.xmlsig.attach;

import java.io.File;
import java.io.IOException;

/**
 * Stores attachment files where signatures can refer to them.
 */
public interface OutputFileResolver {

    /**
     * Uploads the reference's local file, sets its manifest URI and returns it.
     */
    String post(FileReference reference) throws IOException;

    /**
     * Uploads the file again under the URI it was stored at before.
     */
    void recover(File fileToSend, String uploadToUrl, String originalUri) throws IOException;
}
