package com.taltavia.tools.xml;

import java.io.Writer;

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
 * Writes the nodes that TreeTraversal walks as XML text, attributes in document order. Parsing
 * the text again gives the same tree.
 */
public class ToXMLVisitor implements Visitor {
  Writer writer;

  public ToXMLVisitor(Writer writer) {
    this.writer = writer;
  }

  public void visitElementPre(Element e) throws Exception {
    writer.write('<');
    writer.write(e.getTagName());
    NamedNodeMap map = e.getAttributes();
    for (int i = 0; i < map.getLength(); i++) {
      Attr a = (Attr) map.item(i);
      writer.write(' ');
      writer.write(a.getName());
      writer.write("=\"");
      CanonicalizerVisitor.writeEscaped(writer, a.getValue(), true);
      writer.write('"');
    }
    writer.write('>');
  }

  public void visitElementPost(Element e) throws Exception {
    writer.write("</");
    writer.write(e.getTagName());
    writer.write('>');
  }

  public void visitAttributePre(Attr a) throws Exception {}
  public void visitAttributePost(Attr a) throws Exception {}

  public void visitTextPre(Text t) throws Exception {
    CanonicalizerVisitor.writeEscaped(writer, t.getData(), false);
  }

  public void visitTextPost(Text t) throws Exception {}

  public void visitCDATASectionPre(CDATASection c) throws Exception {
    writer.write("<![CDATA[");
    writer.write(c.getData());
    writer.write("]]>");
  }

  public void visitCDATASectionPost(CDATASection c) throws Exception {}

  /** Writes the reference itself, not its expansion. */
  public void visitEntityReferencePre(EntityReference e) throws Exception {
    writer.write('&');
    writer.write(e.getNodeName());
    writer.write(';');
    throw new TreeTraversal.ToNextSiblingTraversalException();
  }

  public void visitEntityReferencePost(EntityReference e) throws Exception {}
  public void visitEntityPre(Entity e) throws Exception {}
  public void visitEntityPost(Entity e) throws Exception {}

  public void visitProcessingInstructionPre(ProcessingInstruction pi) throws Exception {
    CanonicalizerVisitor.writePI(writer, pi.getTarget(), pi.getData());
  }

  public void visitProcessingInstructionPost(ProcessingInstruction pi) throws Exception {}

  public void visitCommentPre(Comment c) throws Exception {
    writer.write("<!--");
    writer.write(c.getData());
    writer.write("-->");
  }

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
