/*
 * Resolves http and https manifest references for Santuario by downloading them through
 * FileManagerClient. The scheme alone decides whether a URI is claimed. Resolving then refuses a
 * URL that the file manager does not hold for SKSJAttachHandler's current TRNMOD, and every I/O
 * failure surfaces as a ResourceResolverException.
 */
package cft.isd.sksj.xml.signature.formats.xstandard;

import cft.isd.sksj.xml.signature.FileManagerClient;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

/**
 * Reads an http(s) URI of a manifest by downloading it from the file manager; a URI elsewhere isn't
 * read.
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
            URL url = new URL(context.uriToResolve);
            // This check runs before any connection is opened.
            if (!FileManagerClient.isOnFileManager(url, SKSJAttachHandler.getTRNMOD())) {
                throw new IOException("Not on the file manager: " + url);
            }
            URLConnection con = new FileManagerClient().openDownloadConnection(url);
            try (InputStream in = con.getInputStream()) {
                // The whole body is held in memory, and try-with-resources closes the stream
                // before the input is returned.
                XMLSignatureInput result = new XMLSignatureInput(in.readAllBytes());
                result.setSourceURI(context.uriToResolve);
                result.setMIMEType(con.getContentType());
                return result;
            }
        } catch (IOException ex) {
            // Carries the reference attribute and base URI, so the error names the reference that
            // failed.
            throw new ResourceResolverException("generic.EmptyMessage", ex, context.attr, context.baseUri);
        }
    }
}
