package com.taltavia.tools.utils;

import com.taltavia.tools.Fmt;

import java.io.UnsupportedEncodingException;

/**
 * This class provides some basic encoding-specific (UNICODE, at least)
 * functionality.
 *
 **/
public class EncodingUtils {
    /**
     * Standard UTF-8 encoding.
     */
    public static final String UTF_8 = "UTF-8";
    /**
     * Standard UTF-16BE encoding.
     */
    public static final String UTF_16BE = "UTF-16BE";
    /**
     * Standard UTF-16LE encoding.
     */
    public static final String UTF_16LE = "UTF-16LE";
    /**
     * Standard UTF-16 encoding.
     */
    public static final String UTF_16 = "UTF-16";
    /**
     * Standard US-ASCII encoding.
     */
    public static final String US_ASCII = "US-ASCII";
    /**
     * Standard ISO-8859-1 encoding.
     */
    public static final String ISO_8859_1 = "ISO-8859-1";
    /**
     * Standard KOI8-R encoding.
     */
    public static final String KOI8_R = "KOI8-R";
    /**
     * Gets hex string for byte buffer.
     *
     * @param buf buffer to format
     *
     * @return hex string
     *
     **/
    public static String toHexString(byte[] buf) {
        if (buf==null)
            return null;
        StringBuffer str = new StringBuffer();
        for (int i=0; i<buf.length; i++)
            str.append(Fmt.fmt(buf[i], 2, 5));
        return str.toString().toUpperCase();
    }
    /**
     * Checks if this encoding really supported by JVM.
     *
     * @param name encoding name
     *
     * @return true if encoding supported by JVM
     *
     **/
    public static boolean isSupported(String name) {
        if (name==null)
            return false;
        try {
            new String(ArrayUtils.EMPTY_BYTE_ARRAY, name);
            return true;
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /**
     * Заменяет во входной строке последовательности вида &amp;#XXXX; на символы:
     * четыре символа после &amp;# читаются как десятичный код, если первый из них "1",
     * иначе как шестнадцатеричный; за последовательностью пропускается ещё один символ.
     * При ошибке разбора вставляется =PARSE_ERROR(XXXX)=.

     * @param inputString строка для обработки
     * @return обработанная строка
     */
    public static String parseUnicodeString(String inputString){
        String result = "";
        String temp = null;
        int i=0;
        while(i<inputString.length()){
          if (inputString.charAt(i) != '&' || i >= inputString.length()-6 || inputString.charAt(i+1)!='#')
            result += "" + inputString.charAt(i++);
          else {
            temp = inputString.substring(i+2, i+6);
            try {
                if (temp.charAt(0) == '1')
                    result += String.valueOf((char)Integer.parseInt(temp, 10));
                else result += String.valueOf((char)Integer.parseInt(temp, 16));
            } catch (NumberFormatException exc) {
                result += "=PARSE_ERROR("+temp+")=";
            }
            i+=7;
          }
        }
        return result;
    }
    /**
     * Returns the version for this class.
     *
     * @return version in CVS format
     *
     **/
    public static String classVersion() {
        return "$Id: EncodingUtils.java,v 1.4 2007/08/21 04:34:14 devuser Exp $";
    }
}
