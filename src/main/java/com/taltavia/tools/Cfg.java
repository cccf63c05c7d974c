package com.taltavia.tools;

import com.taltavia.tools.loader.ContextConfig;
import com.taltavia.tools.loader.ContextNotFoundException;
import com.taltavia.tools.xml.XmlCfgSupportImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Global application settings. The file is named by the system property cfg.file: a properties
 * file, or an XML file whose values are found by XPath. It is loaded on first use and again when
 * cfg.file names another file.
 */
public class Cfg {
  public static final String CFG_FILE_PROPERTY = "cfg.file";

  private static Properties prop = null;
  private static String loadedFile = null;
  private static CfgSupport support = new XmlCfgSupportImpl();

  /**
   * Loads the file named by cfg.file. With no such property it throws IllegalArgumentException;
   * a file that can't be read leaves the settings empty.
   */
  private static synchronized Properties checkLoad() {
    String fname = System.getProperty(CFG_FILE_PROPERTY);
    if (prop != null && fname != null && fname.equals(loadedFile))
      return prop;
    Properties p = new Properties();
    support.loadProp1(p, fname);
    if (!fname.toLowerCase().trim().endsWith(".xml")) {
      InputStream in = null;
      try {
        in = new FileInputStream(fname);
        p.load(in);
      } catch (IOException e) {
        Syslog.err("Can't read config file " + fname + ": " + e);
      } finally {
        if (in != null)
          try { in.close(); } catch (IOException e) {}
      }
    }
    loadedFile = fname;
    prop = p;
    return prop;
  }

  /**
   * The value of name, or null. Throws IllegalArgumentException when no config file is set.
   */
  public static String getProperty(String name) {
    return support.getValue1(checkLoad(), name);
  }

  /**
   * The value of name, or def when it is missing or no config file is set.
   */
  public static String getProperty(String name, String def) {
    try {
      String value = getProperty(name);
      return value != null ? value : def;
    } catch (IllegalArgumentException e) {
      return def;
    }
  }

  /**
   * The context of the running application, or null outside one.
   */
  public static ContextConfig getContext() {
    try {
      return ContextConfig.getContext();
    } catch (ContextNotFoundException e) {
      return null;
    }
  }
}
