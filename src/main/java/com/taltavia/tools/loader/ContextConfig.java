package com.taltavia.tools.loader;

import java.util.Hashtable;

/**
 * Values shared by the code of one application context: the one of the StandardClassLoader that
 * loads it.
 */
public class ContextConfig {
  private final Hashtable values = new Hashtable();

  /**
   * The context of the current thread's class loader or of the nearest StandardClassLoader above
   * it.
   */
  public static ContextConfig getContext() throws ContextNotFoundException {
    for (ClassLoader cl = Thread.currentThread().getContextClassLoader(); cl != null; cl = cl.getParent()) {
      if (cl instanceof StandardClassLoader)
        return ((StandardClassLoader) cl).getContext();
    }
    throw new ContextNotFoundException("No application context for this thread");
  }

  public Object getValue(Object key) {
    return values.get(key);
  }

  public void put(Object key, Object value) {
    values.put(key, value);
  }
}
