package com.taltavia.tools.xml;

import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;

/**
 * Writes the nodes that TreeTraversal walks as XML text: as CanonicalizerVisitor does, but with
 * attributes in document order, and CDATA sections, entity references and comments as written.
 * Parsing the text again gives the same tree.
 */
public class ToXMLVisitor extends CanonicalizerVisitor {

  public ToXMLVisitor(Writer writer) {
    super(writer);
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
      writeEscaped(writer, a.getValue(), true);
      writer.write('"');
    }
    writer.write('>');
  }

  public void visitCDATASectionPre(CDATASection c) throws Exception {
    writer.write("<![CDATA[");
    writer.write(c.getData());
    writer.write("]]>");
  }

  /** Writes the reference itself, not its expansion. */
  public void visitEntityReferencePre(EntityReference e) throws Exception {
    writer.write('&');
    writer.write(e.getNodeName());
    writer.write(';');
    throw new TreeTraversal.ToNextSiblingTraversalException();
  }

  public void visitCommentPre(Comment c) throws Exception {
    writer.write("<!--");
    writer.write(c.getData());
    writer.write("-->");
  }
}
