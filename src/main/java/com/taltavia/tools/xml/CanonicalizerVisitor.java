package com.taltavia.tools.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Writes the canonical form (W3C XML Canonicalization working draft of 1999-11-15) of the nodes
 * that TreeTraversal walks: every element as a start and an end tag, its attributes, namespace
 * declarations among them, sorted by name, text and CDATA as escaped text, entity references
 * expanded, processing instructions kept, comments and the document type left out.
 * SAXCanonicalizer writes the same form from SAX events.
 */
public class CanonicalizerVisitor implements Visitor {
  Writer writer;

  public CanonicalizerVisitor(Writer writer) {
    this.writer = writer;
  }

  public void setWriter(Writer writer) {
    this.writer = writer;
  }

  /**
   * Escapes &amp;, &lt;, &gt; and CR in text; in an attribute value also the quote, tab and LF.
   */
  public static void writeEscaped(Writer w, String s, boolean attr) throws IOException {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': w.write("&amp;"); break;
        case '<': w.write("&lt;"); break;
        case '>': w.write("&gt;"); break;
        case '\r': w.write("&#13;"); break;
        case '"': if (attr) w.write("&quot;"); else w.write(c); break;
        case '\t': if (attr) w.write("&#9;"); else w.write(c); break;
        case '\n': if (attr) w.write("&#10;"); else w.write(c); break;
        default: w.write(c);
      }
    }
  }

  /**
   * Writes the start tag; names and values are pairs sorted here by name.
   */
  public static void writeStartTag(Writer w, String name, String[][] attrs) throws IOException {
    Arrays.sort(attrs, new Comparator() {
      public int compare(Object a, Object b) {
        return ((String[]) a)[0].compareTo(((String[]) b)[0]);
      }
    });
    w.write('<');
    w.write(name);
    for (int i = 0; i < attrs.length; i++) {
      w.write(' ');
      w.write(attrs[i][0]);
      w.write("=\"");
      writeEscaped(w, attrs[i][1], true);
      w.write('"');
    }
    w.write('>');
  }

  public static void writePI(Writer w, String target, String data) throws IOException {
    w.write("<?");
    w.write(target);
    if (data != null && data.length() > 0) {
      w.write(' ');
      w.write(data);
    }
    w.write("?>");
  }

  public void visitElementPre(Element e) throws Exception {
    NamedNodeMap map = e.getAttributes();
    String[][] attrs = new String[map.getLength()][];
    for (int i = 0; i < attrs.length; i++) {
      Attr a = (Attr) map.item(i);
      attrs[i] = new String[] {a.getName(), a.getValue()};
    }
    writeStartTag(writer, e.getTagName(), attrs);
  }

  public void visitElementPost(Element e) throws Exception {
    writer.write("</");
    writer.write(e.getTagName());
    writer.write('>');
  }

  public void visitAttributePre(Attr a) throws Exception {}
  public void visitAttributePost(Attr a) throws Exception {}

  public void visitTextPre(Text t) throws Exception {
    writeEscaped(writer, t.getData(), false);
  }

  public void visitTextPost(Text t) throws Exception {}

  public void visitCDATASectionPre(CDATASection c) throws Exception {
    writeEscaped(writer, c.getData(), false);
  }

  public void visitCDATASectionPost(CDATASection c) throws Exception {}
  public void visitEntityReferencePre(EntityReference e) throws Exception {}
  public void visitEntityReferencePost(EntityReference e) throws Exception {}
  public void visitEntityPre(Entity e) throws Exception {}
  public void visitEntityPost(Entity e) throws Exception {}

  public void visitProcessingInstructionPre(ProcessingInstruction pi) throws Exception {
    writePI(writer, pi.getTarget(), pi.getData());
  }

  public void visitProcessingInstructionPost(ProcessingInstruction pi) throws Exception {}
  public void visitCommentPre(Comment c) throws Exception {}
  public void visitCommentPost(Comment c) throws Exception {}
  public void visitDocumentPre(Document d) throws Exception {}
  public void visitDocumentPost(Document d) throws Exception {}
  public void visitDocumentTypePre(DocumentType d) throws Exception {}
  public void visitDocumentTypePost(DocumentType d) throws Exception {}
  public void visitDocumentFragmentPre(DocumentFragment d) throws Exception {}
  public void visitDocumentFragmentPost(DocumentFragment d) throws Exception {}
  public void visitNotationPre(Notation n) throws Exception {}
  public void visitNotationPost(Notation n) throws Exception {}
  public void visitUnknownPre(Node n) throws Exception {}
  public void visitUnknownPost(Node n) throws Exception {}
}
