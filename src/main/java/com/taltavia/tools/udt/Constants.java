/*
 * Shared string constants: date-time patterns, the GMT zone id, and the configuration parameter
 * names that Utils.isUse looks up to switch time-zone and date handling.
 */
package com.taltavia.tools.udt;

public interface Constants
{
  public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
  public static final String GMT = "GMT";
  public static final String SCHEMA_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss+00:00";
  public static final String SCHEMA_DATE_TIME_FORMAT_SHORT = "yyyy-MM-dd'T'HH:mm:ss";
  public static final String SCHEMA_DATE_FORMAT_SHORT = "yyyy-MM-dd";
  public static final String USE_TIMEZONE_PARAM = "useTimezone";
  public static final String USE_GMT_PARAM = "useGMT";
  public static final String DONOTMODIFY_DATETIME = "doNotModifyDateTime";
  public static final String SEND_DATE_AS_DATETIME = "sendDateWithTime";
  public static final int NO_INTEGER = (-2147483606); 
}
