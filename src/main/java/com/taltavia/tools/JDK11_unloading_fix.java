package com.taltavia.tools;

import java.util.Vector;

/**
 * Keeps a strong reference to the given class for the life of the process, so that it is never
 * unloaded together with its static state.
 */
public class JDK11_unloading_fix {
  private static final Vector classes = new Vector();

  public JDK11_unloading_fix(Class clazz) {
    if (!classes.contains(clazz))
      classes.addElement(clazz);
  }
}
