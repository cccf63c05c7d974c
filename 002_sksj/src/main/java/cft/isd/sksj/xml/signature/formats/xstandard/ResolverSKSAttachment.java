package cft.isd.sksj.xml.signature.formats.xstandard;

import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;

import java.io.IOException;
import java.nio.file.Files;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

/**
 * Reads the manifest URI of the current attachment (SKSJAttachHandler) from its local file.
 */
public class ResolverSKSAttachment extends ResourceResolverSpi {

    private static AttachmentToken getAttach() {
        AttachmentToken[] attaches = SKSJAttachHandler.getAttaches();
        return attaches == null ? null : attaches[0];
    }

    @Override
    public boolean engineCanResolveURI(ResourceResolverContext context) {
        AttachmentToken attach = getAttach();
        return attach != null && attach.getLocalFile() != null && context.uriToResolve != null
                && context.uriToResolve.equals(attach.getManifestUri());
    }

    @Override
    public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
        try {
            XMLSignatureInput result = new XMLSignatureInput(Files.readAllBytes(getAttach().getLocalFile().toPath()));
            result.setSourceURI(context.uriToResolve);
            return result;
        } catch (IOException ex) {
            throw new ResourceResolverException("generic.EmptyMessage", ex, context.attr, context.baseUri);
        }
    }
}
