/*
 * Adapts the Apache XML Security exclusive canonicalizer, which omits comments, to the local
 * Canonicalizer contract. Only DOM infosets are handled: the node's subtree is canonicalized,
 * written to the stream in one block, and the stream is then closed.
 */
package com.taltavia.tools.xml.dsig;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.implementations.Canonicalizer20010315ExclOmitComments;
import org.w3c.dom.Node;

public class CanonicalizerExclOmitComments extends Canonicalizer {
    static final String URI = Canonicalizer.c14excl;

    public CanonicalizerExclOmitComments() {
        // notnings to do
    }

    public String getURI() {
        return URI;
    }

    /**
     * A SAX-backed infoset fails with IOException, since the library works only on a DOM node.
     */
    public void canonicalize(Infoset infoset, OutputStream stream) throws IOException {
        if (infoset.isDOM()) {
            canonicalize(infoset.getNode(), stream);
        } else {
            throw new IOException("Infoset is not supported SAX for "+URI);
        }
    }

    private void canonicalize(Node node, OutputStream stream) throws IOException {
        // A new library object per call keeps each canonicalization independent of earlier ones.
        Canonicalizer20010315ExclOmitComments c = new Canonicalizer20010315ExclOmitComments();

        try {
            stream.write(c.engineCanonicalizeSubTree(node));
            stream.flush();
            // Closing hands the stream back finished; library failures become IOException carrying
            // only the original message.
            stream.close();
        } catch (CanonicalizationException e) {
            throw new IOException(e.getMessage());
        }
    }
}
