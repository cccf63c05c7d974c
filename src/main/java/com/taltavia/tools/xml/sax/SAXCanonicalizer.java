/*
 * Writes the canonical form from SAX1 callbacks by calling the static helpers of
 * CanonicalizerVisitor, so attribute sorting, escaping and processing instructions match the DOM
 * path. Each IOException from the writer is rethrown wrapped in a SAXException, and callbacks not
 * overridden keep HandlerBase's empty behaviour.
 */
package com.taltavia.tools.xml.sax;

import com.taltavia.tools.xml.CanonicalizerVisitor;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
 * Writes from SAX events the same canonical form as CanonicalizerVisitor writes from a DOM tree.
 */
public class SAXCanonicalizer extends HandlerBase {
  Writer writer;

  public SAXCanonicalizer(Writer writer) {
    this.writer = writer;
  }

  public void setWriter(Writer writer) {
    this.writer = writer;
  }

  public void startElement(String name, AttributeList atts) throws SAXException {
    // Attributes are copied into name-value pairs because writeStartTag sorts that array in place.
    String[][] attrs = new String[atts.getLength()][];
    for (int i = 0; i < attrs.length; i++)
      attrs[i] = new String[] {atts.getName(i), atts.getValue(i)};
    try {
      CanonicalizerVisitor.writeStartTag(writer, name, attrs);
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void endElement(String name) throws SAXException {
    try {
      writer.write("</");
      writer.write(name);
      writer.write('>');
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      // Only the slice from start for length characters is written; the rest of the buffer belongs
      // to the parser.
      CanonicalizerVisitor.writeEscaped(writer, new String(ch, start, length), false);
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  /**
   * Whitespace the parser reports as ignorable is written like any other text, so the output keeps
   * it.
   */
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    characters(ch, start, length);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    try {
      CanonicalizerVisitor.writePI(writer, target, data);
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

}
