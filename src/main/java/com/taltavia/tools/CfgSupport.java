package com.taltavia.tools;

import java.util.Properties;

/**
 * Reads extra configuration formats into the properties that Cfg holds, and looks values up in
 * them.
 */
public interface CfgSupport {

  /**
   * Value of the given name or path in p, or null.
   */
  String getValue1(Properties p, String path);

  /**
   * Loads the file fname into prop where its format calls for it.
   */
  void loadProp1(Properties prop, String fname);
}
