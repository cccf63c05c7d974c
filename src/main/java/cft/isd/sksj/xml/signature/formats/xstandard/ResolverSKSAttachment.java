/*
 * Supplies the detached attachment of an xstandard manifest from memory. The constructor snapshots
 * the first AttachmentToken of SKSJAttachHandler, both its manifest URI and its local file's
 * bytes. Later changes to the handler or the file therefore do not alter what this instance
 * returns.
 */
package cft.isd.sksj.xml.signature.formats.xstandard;

import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;

import java.io.IOException;
import java.nio.file.Files;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

/**
 * Gives the current attachment of SKSJAttachHandler for its manifest URI, read from its local file
 * when the resolver is made.
 */
public class ResolverSKSAttachment extends ResourceResolverSpi {

    private final String manifestUri;

    private final byte[] content;

    public ResolverSKSAttachment() throws IOException {
        // Only index 0 is used; an empty array throws ArrayIndexOutOfBoundsException here.
        AttachmentToken attach = SKSJAttachHandler.getAttaches()[0];
        manifestUri = attach.getManifestUri();
        content = Files.readAllBytes(attach.getLocalFile().toPath());
    }

    @Override
    public boolean engineCanResolveURI(ResourceResolverContext context) {
        // Uses an exact string match; a null manifest URI claims nothing.
        return manifestUri != null && manifestUri.equals(context.uriToResolve);
    }

    @Override
    public XMLSignatureInput engineResolveURI(ResourceResolverContext context) {
        XMLSignatureInput result = new XMLSignatureInput(content);
        result.setSourceURI(context.uriToResolve);
        return result;
    }
}
