/*
 * Canonicalizes an infoset to UTF-8 text under the W3C working-draft canonicalization URI, from
 * either of two sources. DOM input is walked by a TreeTraversal driving a CanonicalizerVisitor
 * over the whole given node; SAX input is replayed by its producer into a SAXCanonicalizer. Both
 * helpers are created lazily and reused on later calls with a fresh writer.
 */
package com.taltavia.tools.xml.dsig;

import com.taltavia.tools.xml.CanonicalizerVisitor;
import com.taltavia.tools.xml.TreeTraversal;
import com.taltavia.tools.xml.sax.SAXCanonicalizer;
import com.taltavia.tools.xml.sax.SAXEventProducer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class CanonicalizerW3C extends Canonicalizer {
    static final String URI = Canonicalizer.W3C;

    /**
     * Kept across calls; only their writer changes, so one instance serves many canonicalizations
     * in sequence.
     */
    CanonicalizerVisitor c11rv = null;
    SAXCanonicalizer saxc11r = null;

    public CanonicalizerW3C() {
    }

    public String getURI() {
        return URI;
    }

    public void canonicalize(Infoset infoset, OutputStream stream) throws IOException {
        if (infoset.isDOM()) {
            canonicalize(infoset.getNode(), stream);
        } else {
            canonicalize(infoset.getSAX(), stream);
        }
    }

    private void canonicalize(Node node, OutputStream stream) throws IOException {
        // The writer wraps the caller's stream and is flushed but not closed, leaving the stream
        // open.
        Writer wr = new OutputStreamWriter(stream, "UTF8");

        if (c11rv == null) {
            c11rv = new CanonicalizerVisitor(wr);
        } else {
            c11rv.setWriter(wr);
        }

        // Unlike the SPED variant, traversal starts at the node exactly as given; IOException is
        // rethrown as is and any other exception is printed and wrapped as RuntimeException.
        try {
            (new TreeTraversal(c11rv)).traverse(node);
            wr.flush();
        } catch(IOException ioe) {
            throw ioe;
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Internal Error: " + e);
        }
    }

    private void canonicalize(SAXEventProducer sax, OutputStream stream) throws IOException {
        Writer wr = new OutputStreamWriter(stream, "UTF8");

        if (saxc11r == null) {
            saxc11r = new SAXCanonicalizer(wr);
        } else {
            saxc11r.setWriter(wr);
        }

        // start() drives the whole event sequence into saxc11r, so the handler has to be set
        // first.
        sax.setDocumentHandler(saxc11r);

        try {
            sax.start();
            wr.flush();
        } catch(SAXException saxe) {
            Exception ex = saxe.getException();
            // An IOException carried inside the SAXException is rethrown directly; anything else
            // becomes a RuntimeException.
            if (ex != null && (ex instanceof IOException)) {
                // Don't wrap exception - caller more interes in innter exception
                throw (IOException) ex;
            }
            saxe.printStackTrace();
            throw new RuntimeException("Internal Error: " + saxe);
        }
    }
}
