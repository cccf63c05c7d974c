package com.taltavia.tools.xml.sax;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

/**
 * A source of SAX events: start() sends the whole document to the handler set before.
 */
public interface SAXEventProducer {
  void setDocumentHandler(DocumentHandler handler);

  /**
   * An I/O failure comes as a SAXException carrying the IOException.
   */
  void start() throws SAXException;
}
