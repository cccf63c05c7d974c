package cft.isd.sksj.signature;

import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.ui.view.api.AttachmentInfo;

import ru.cft.web.xmlsig.attach.FileReference;

/**
 * An attached file of a document: where it lies on the file manager (remote URI), its local copy
 * and, for a signed document, the digest the signature holds for it.
 */
public class AttachmentToken extends FileReference implements AttachmentInfo {

    private String remoteUri;

    private String digestAlg;

    private String digestValue;

    public AttachmentToken() {
    }

    /**
     * The attachment a signature resolver found; its manifest URI is where it lies.
     */
    public AttachmentToken(FileReference reference) {
        setManifestUri(reference.getManifestUri());
        setOriginalName(reference.getOriginalName());
        setLocalFile(reference.getLocalFile());
        setTransformed(reference.isTransformed());
        remoteUri = reference.getManifestUri();
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public String getDigestAlg() {
        return digestAlg;
    }

    public void setDigestAlg(String digestAlg) {
        this.digestAlg = digestAlg;
    }

    public String getDigestValue() {
        return digestValue;
    }

    public void setDigestValue(String digestValue) {
        this.digestValue = digestValue;
    }

    /**
     * Downloads the remote file when there is no local copy yet.
     */
    public void resolve() {
        if (getLocalFile() == null && remoteUri != null) {
            try {
                setLocalFile(SKSJAttachHandler.resolveURI(remoteUri));
            } catch (SKSJException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    @Override
    public String getName() {
        return getOriginalName();
    }

    @Override
    public String getLocation() {
        return remoteUri;
    }

    /**
     * Opens the local copy with the desktop's application.
     */
    @Override
    public void open() throws Exception {
        SKSJAttachHandler.saveAttachments(new AttachmentToken[]{this}, 2);
    }

    /**
     * Saves the local copy where the user chooses.
     */
    @Override
    public void save() throws Exception {
        SKSJAttachHandler.saveAttachments(new AttachmentToken[]{this}, 4);
    }
}
