/*
 * Adapts the Apache XML Security exclusive canonicalizer that keeps comments to the local
 * Canonicalizer contract. A DOM infoset's subtree is canonicalized, the bytes are written to the
 * stream in one block, and the stream is flushed and closed.
 */
package com.taltavia.tools.xml.dsig;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.implementations.Canonicalizer20010315ExclWithComments;
import org.w3c.dom.Node;

public class CanonicalizerExclWithComments extends Canonicalizer {
    static final String URI = Canonicalizer.c14exclwc;

    public CanonicalizerExclWithComments() {
        // notnings to do
    }

    public String getURI() {
        return URI;
    }

    /**
     * Only DOM input is supported; a SAX-backed infoset raises IOException naming this method's
     * URI.
     */
    public void canonicalize(Infoset infoset, OutputStream stream) throws IOException {
        if (infoset.isDOM()) {
            canonicalize(infoset.getNode(), stream);
        } else {
            throw new IOException("Infoset is not supported SAX for "+URI);
        }
    }

    private void canonicalize(Node node, OutputStream stream) throws IOException {
        // Built per call, so concurrent or repeated calls do not share a library object.
        Canonicalizer20010315ExclWithComments c = new Canonicalizer20010315ExclWithComments();

        try {
            stream.write(c.engineCanonicalizeSubTree(node));
            stream.flush();
            // The caller's stream is closed after writing; a CanonicalizationException surfaces as
            // IOException with just its message.
            stream.close();
        } catch (CanonicalizationException e) {
            throw new IOException(e.getMessage());
        }
    }
}
