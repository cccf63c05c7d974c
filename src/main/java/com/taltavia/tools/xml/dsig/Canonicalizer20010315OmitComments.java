/*
 * Adapts the Apache XML Security inclusive canonicalizer, which omits comments, to the local
 * Canonicalizer contract. canonicalize accepts only DOM infosets, runs the library over the node's
 * subtree, writes the resulting bytes to the stream and closes it.
 */
package com.taltavia.tools.xml.dsig;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.w3c.dom.Node;

public class Canonicalizer20010315OmitComments extends Canonicalizer {
    static final String URI = Canonicalizer.recc14n;

    public Canonicalizer20010315OmitComments() {
        // notnings to do
    }

    public String getURI() {
        return URI;
    }

    /**
     * Infosets that are not DOM are rejected with IOException, because the library call below
     * needs a DOM node.
     */
    public void canonicalize(Infoset infoset, OutputStream stream) throws IOException {
        if (infoset.isDOM()) {
            canonicalize(infoset.getNode(), stream);
        } else {
            throw new IOException("Infoset is not supported SAX for "+URI);
        }
    }

    private void canonicalize(Node node, OutputStream stream) throws IOException {
        // A fresh library instance is made on every call, so no state carries between calls.
        org.apache.xml.security.c14n.implementations.Canonicalizer20010315OmitComments c =
                new org.apache.xml.security.c14n.implementations.Canonicalizer20010315OmitComments();

        try {
            stream.write(c.engineCanonicalizeSubTree(node));
            stream.flush();
            // The stream is closed here, so a caller cannot append to it afterwards; a
            // CanonicalizationException is rethrown as IOException that keeps only its message.
            stream.close();
        } catch (CanonicalizationException e) {
            throw new IOException(e.getMessage());
        }
    }
}
