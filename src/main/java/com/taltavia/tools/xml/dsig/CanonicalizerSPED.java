/*
 * Canonicalizes either a DOM node or a SAX event stream to UTF-8 text, sending the DOM case
 * through a TreeTraversal that drives a CanonicalizerVisitor and the SAX case through a
 * SAXCanonicalizer fed by the event producer. For DOM input the work is narrowed to the first
 * child of the first SPEDData element in the owning document, when such an element exists. The
 * visitor and the SAX handler are created on first use and reused afterwards with a new writer, so
 * one instance keeps them between calls.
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

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class CanonicalizerSPED extends Canonicalizer {
    static final String URI = Canonicalizer.csped;

    /**
     * Each is null until the first DOM or SAX call respectively, then reused with its writer
     * swapped.
     */
    CanonicalizerVisitor c11rv = null;
    SAXCanonicalizer saxc11r = null;

    public CanonicalizerSPED() {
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
        // Only the writer is flushed, never closed, so the underlying stream stays open and owned
        // by the caller.
        Writer wr = new OutputStreamWriter(stream, "UTF8");

        // A Document is searched directly; any other node is searched through its owner document,
        // so the whole document is scanned, not just the given subtree.
        Document doc = (node instanceof Document) ? (Document) node : node.getOwnerDocument();

        // Only the content of the first SPEDData element is canonicalized, if present
        NodeList nl = doc.getElementsByTagName("SPEDData");
        if ( nl != null && nl.getLength() != 0 ) {
            // The node becomes the first child of the first match, for example a leading text
            // node; if that SPEDData element has no children the node becomes null.
            node = nl.item(0).getFirstChild();
        }

        if (c11rv == null) {
            c11rv = new CanonicalizerVisitor(wr);
        } else {
            c11rv.setWriter(wr);
        }

        try {
            (new TreeTraversal(c11rv)).traverse(node);
            wr.flush();
        } catch(IOException ioe) {
            // IOException passes through unchanged; any other failure during traversal is printed
            // and wrapped in an unchecked RuntimeException.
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

        // The handler must be set before start(), which pushes every event into saxc11r.
        sax.setDocumentHandler(saxc11r);

        try {
            sax.start();
            wr.flush();
        } catch(SAXException saxe) {
            Exception ex = saxe.getException();
            // Only an IOException wrapped inside the SAXException is unwrapped and rethrown; any
            // other SAX failure becomes a RuntimeException.
            if (ex != null && (ex instanceof IOException)) {
                // Don't wrap exception - caller more interes in innter exception
                throw (IOException) ex;
            }
            saxe.printStackTrace();
            throw new RuntimeException("Internal Error: " + saxe);
        }
    }
}
