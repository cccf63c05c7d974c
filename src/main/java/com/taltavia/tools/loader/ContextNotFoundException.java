package com.taltavia.tools.loader;

/**
 * Thrown when code runs outside an application context.
 */
public class ContextNotFoundException extends Exception {
  public ContextNotFoundException(String msg) {
    super(msg);
  }
}
