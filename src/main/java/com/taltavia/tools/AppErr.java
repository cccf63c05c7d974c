package com.taltavia.tools;

/**
 * Application error. Each one is written to the error log when it is created, so code that only
 * reports a failure creates one without throwing it.
 */
public class AppErr extends Exception {

  public AppErr(String msg) {
    super(msg);
    Syslog.err(msg);
  }

  public AppErr(Throwable ex, String msg) {
    super(msg, ex);
    Syslog.err(msg + ": " + ex);
  }
}
