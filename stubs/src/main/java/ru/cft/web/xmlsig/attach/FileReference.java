/*
 * Stand-in for the maker's separate ru.cft.web.xmlsig library, written from its callers in
 * cft.isd.sksj (DseFileResolver, AppmodSignatureImpl, SKSJAttachHandler, AttachmentToken).
 */
package ru.cft.web.xmlsig.attach;

import java.io.File;

/**
 * A file attached to a signature: the signature's manifest refers to it by manifestUri and holds
 * the digest of the bytes of localFile.
 */
public class FileReference {

    private String fileLink;
    private String manifestUri;
    private String originalName;
    private File localFile;
    private boolean transformed;

    public void setFileLink(String fileLink) {
        this.fileLink = fileLink;
    }

    public String getManifestUri() {
        return manifestUri;
    }

    public void setManifestUri(String manifestUri) {
        this.manifestUri = manifestUri;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public File getLocalFile() {
        return localFile;
    }

    public void setLocalFile(File localFile) {
        this.localFile = localFile;
    }

    /**
     * A transformed file is stored on the file manager deflate-compressed.
     */
    public boolean isTransformed() {
        return transformed;
    }

    public void setTransformed(boolean transformed) {
        this.transformed = transformed;
    }
}
