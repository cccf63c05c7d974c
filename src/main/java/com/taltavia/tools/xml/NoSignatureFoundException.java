package com.taltavia.tools.xml;

/**
 * Thrown when a document to verify holds no signature.
 */
public class NoSignatureFoundException extends Exception {
  public NoSignatureFoundException() {
    super("No signature found");
  }
}
