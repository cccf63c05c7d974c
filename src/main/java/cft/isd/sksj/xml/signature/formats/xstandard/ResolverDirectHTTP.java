package cft.isd.sksj.xml.signature.formats.xstandard;

import cft.isd.sksj.xml.signature.FileManagerClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

/**
 * Reads an http(s) URI of a manifest by downloading it from the file manager.
 */
public class ResolverDirectHTTP extends ResourceResolverSpi {

    @Override
    public boolean engineCanResolveURI(ResourceResolverContext context) {
        String uri = context.uriToResolve == null ? "" : context.uriToResolve.toLowerCase();
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    @Override
    public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
        try {
            URLConnection con = new FileManagerClient().openDownloadConnection(new URL(context.uriToResolve));
            try (InputStream in = con.getInputStream()) {
                XMLSignatureInput result = new XMLSignatureInput(in.readAllBytes());
                result.setSourceURI(context.uriToResolve);
                result.setMIMEType(con.getContentType());
                return result;
            }
        } catch (IOException ex) {
            throw new ResourceResolverException("generic.EmptyMessage", ex, context.attr, context.baseUri);
        }
    }
}
