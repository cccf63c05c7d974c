/*
 * Writes tagged lines to standard error. dbg prints only when its level is at or below the shared
 * static dbgLevel, which starts at 0. err, msg and wrn print every time.
 */
package com.taltavia.tools;

public class Syslog {
	public static int dbgLevel = 0;

	public static void dbg(int level, String msg)
  {
		if (level <= dbgLevel)
			System.err.println("DBG:" + msg);
	}

	public static void setLevel(int level)
  {
		dbgLevel = level;
	}

	public static int getLevel()
  {
		return dbgLevel;
	}

  public static void err(String arg) {
    System.err.println("ERR:"+arg);
  }

  public static void msg(String arg) {
    System.err.println("INF:"+arg);
  }

  public static void wrn(String msg) {
    System.err.println("WRN:"+msg);
  }
}
