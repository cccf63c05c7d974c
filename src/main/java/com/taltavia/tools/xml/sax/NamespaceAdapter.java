package com.taltavia.tools.xml.sax;

import java.io.IOException;

import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * Produces the SAX events of a document through a SAX1 parser. Namespace declarations reach the
 * handler as the attributes they are written as, as in the DOM canonicalizer.
 */
public class NamespaceAdapter implements SAXEventProducer {
  Parser parser;
  DocumentHandler handler;
  InputSource input;

  public NamespaceAdapter(Parser parser) {
    this.parser = parser;
  }

  public void setErrorHandler(ErrorHandler errorHandler) {
    parser.setErrorHandler(errorHandler);
  }

  public void setInputSource(InputSource input) {
    this.input = input;
  }

  public void setDocumentHandler(DocumentHandler handler) {
    this.handler = handler;
  }

  public void start() throws SAXException {
    parser.setDocumentHandler(handler);
    try {
      parser.parse(input);
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }
}
