package com.taltavia.tools;

/**
 * Number formatting with a minimal width and flags.
 */
public class Fmt {
  /** Zero fill. */
  public static final int ZF = 1;
  /** Left justify. */
  public static final int LJ = 2;
  /** Hexadecimal. */
  public static final int HX = 4;
  /** Octal. */
  public static final int OC = 8;

  /**
   * A byte is taken as unsigned: fmt((byte)-1, 2, ZF|HX) gives "ff", fmt((byte)10, 2, ZF|HX)
   * gives "0a".
   */
  public static String fmt(byte b, int minWidth, int flags) {
    int v = b & 0xFF;
    String s = (flags & HX) != 0 ? Integer.toHexString(v) : (flags & OC) != 0 ? Integer.toOctalString(v) : Integer.toString(v);
    StringBuffer buf = new StringBuffer(s);
    while (buf.length() < minWidth) {
      if ((flags & LJ) != 0)
        buf.append(' ');
      else
        buf.insert(0, (flags & ZF) != 0 ? '0' : ' ');
    }
    return buf.toString();
  }
}
