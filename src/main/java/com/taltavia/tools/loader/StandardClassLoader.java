package com.taltavia.tools.loader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of one application context; the context's values live in its ContextConfig.
 */
public class StandardClassLoader extends URLClassLoader {
  private final ContextConfig context = new ContextConfig();

  public StandardClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  public ContextConfig getContext() {
    return context;
  }
}
