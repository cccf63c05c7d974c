package com.taltavia.tools.udt;

import com.taltavia.tools.Cfg;
import com.taltavia.tools.loader.ContextConfig;
import com.taltavia.tools.loader.StandardClassLoader;
import com.taltavia.tools.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class Utils {
	private static final String YES = "yes";
	private static final String TRUE = "true";

    /**
     * parse String hexadecimal value and return value <arg>
     * @param arg hexadecimal String exp.: 03A1C72F.....
     * @return value array
     */
    public static byte[] parseHexString(String arg) {
	// Two hex digits make one byte, so "03A1" gives 3 and -95 (0xA1). A non-hex pair or an odd
	// length returns null.
	int i = 0;
	byte[] buf = new byte[arg.length()/2];
	while (i < arg.length() ) {
	    try {
		buf[i/2] = (byte)Integer.parseInt(arg.substring(i, i+2), 16);
	    } catch (RuntimeException e) {
		System.err.println("Bad string format to parse :<"+arg+"> "+e.toString());
		return null;
	    }
	    i += 2;
	}
	return buf;
    }

    /**
     * Parses a date time string into a java.util.Date.
     * @param date an ISO8601 date-time string
     * @return java.util.Date created from ISO8601 date-time string
     * @exception ParseException if date-time not in valide format
     */
	public static Date parseDate(String date) throws ParseException {
		return parseDate(date, null);
	}
    public static Date parseDate(String date, Logger syslog) throws ParseException {
		// Offset handling is on when the first configured key of useTimezone, then useGMT, is
		// "yes" or "true".
		return parseDate(date, isUse(new String[] {Constants.USE_TIMEZONE_PARAM, Constants.USE_GMT_PARAM},syslog), syslog);
	}

	/**
	 * Parses a date time string into a java.util.Date.
	 *
	 * @param date an ISO8601 date-time string
	 * @param useGMT use or not gmt
	 * @return java.util.Date created from ISO8601 date-time string
	 * @throws ParseException if date-time not in valide format
	 */
    private static Date parseDate(String date, boolean useGMT, Logger syslog) throws ParseException {
		if (syslog != null && syslog.isInfoEnabled()) {
			syslog.info("parseDate: <- ");
		}
    	if (date == null)
    		return null;
    	// The pattern has no zone field, so any offset suffix is split off by hand below.
    	SimpleDateFormat fm = new SimpleDateFormat(Constants.SCHEMA_DATE_TIME_FORMAT_SHORT);
    	fm.setLenient(false);
    	TimeZone tz = TimeZone.getTimeZone(Constants.GMT);
    	// Only '+' offsets, or '-' offsets after the 'T', are recognised. Otherwise parse ignores
    	// the trailing text and reads the time as GMT. For example, "2007-06-14T06:00:00+09:00"
    	// gives 21:00 on June 13 UTC when offsets are used, and 06:00 UTC when they are not.
    	int index = date.indexOf("+");
    	int tIndex = date.indexOf("T");
    	if (index == -1 && tIndex != -1 && date.lastIndexOf("-") > tIndex) {
    		index = date.lastIndexOf("-");
    	}
    	if (index != -1) {
			if (useGMT) {
				if (syslog != null && syslog.isInfoEnabled()) {
					syslog.info("parseDate : Use timezone shift for incoming GMT for " + date);
				}
				tz = TimeZone.getTimeZone(Constants.GMT + date.substring(index));
				date = date.substring(0, index);
			} else {
				if (syslog != null && syslog.isDebugEnabled()) {
					syslog.debug("Ignore timezone shift for " + date + ". Cause useGMT=" + useGMT);
				}
			}
		} else {
			if (syslog != null && syslog.isDebugEnabled()) {
				syslog.debug("Unknown timezone shift for " + date);
			}
		}
		fm.setTimeZone(tz);
    	Date result = fm.parse(date);
		if (syslog != null && syslog.isDebugEnabled()) {
			syslog.debug("parseDate : -> " + result);
		}
		return result;
    }
    
    /**
     * Parses a date string into a java.util.Date.
     * @param date an ISO8601 date string
     * @return java.util.Date created from ISO8601 date string
     * @exception ParseException if date not in valide format
     */
    public static DateOnly parseDateOnly(String date) throws ParseException {
    	// Text with a 'T' goes through the configured date-time parsing. Plain yyyy-MM-dd is read
    	// in the JVM default zone.
    	if (date == null)
    		return null;
    	else if (StringUtils.contains(date,"T"))
            return new DateOnly(parseDate(date).getTime());
        else {
        	SimpleDateFormat fm = new SimpleDateFormat(Constants.SCHEMA_DATE_FORMAT_SHORT);
        	fm.setLenient(false);	
        	return new DateOnly(fm.parse(date).getTime());
        }
    
    }

    /**
     * Formats a Date into a date-time string.
     * @param date the time value to be formatted into a date-time string.
     * @return the formatted date-time string.
     */
	public static String formatDate(Date date, Logger syslog) {
		if (syslog != null && syslog.isDebugEnabled()) {
			syslog.debug("formatDate : <- " + date);
		}
	    // The pattern prints a literal "+00:00", so the zone must be GMT for the output to be
	    // true.
	    SimpleDateFormat fm = new SimpleDateFormat(Constants.SCHEMA_DATE_TIME_FORMAT);
	    fm.setTimeZone(TimeZone.getTimeZone(Constants.GMT));
	    String result = fm.format(date);
	    if (syslog != null && syslog.isDebugEnabled()) {
			syslog.debug("formatDate : -> " + result);
		}
	    return result;
	}

    /**
     * Formats a Date into a date-time string.
     * @param date the time value to be formatted into a date-time string.
     * @return the formatted date-time string.
     */
    public static String formatDate(Date date) {
	    return formatDate(date, null);
    }
    
    /**
     * Formats a Date into a date string.
     * @param date the time value to be formatted into a date string.
     * @return the formatted date string.
     */
    public static String formatDateOnly(DateOnly date) {
		// With sendDateWithTime set, the date goes out as a full GMT date-time. Otherwise it is
		// yyyy-MM-dd in the JVM default zone.
		if(isUse(new String[]{Constants.SEND_DATE_AS_DATETIME}, null)) {
			return formatDate(date);
		}
    	SimpleDateFormat fm = new SimpleDateFormat(Constants.SCHEMA_DATE_FORMAT_SHORT);
    	return fm.format(date);
    }
    
    /**
     * convert String with encoding to byte[] array
     * @param msg text
     * @param enc encoding(ISO-8859-5 etc...)
     * @return byte[] array that represent text
     * @throws UnsupportedEncodingException
     */
    public static byte[] toBytes(String msg, String enc) throws UnsupportedEncodingException {
	// A null msg gives null. An unknown encoding throws from the writer constructor. An
	// IOException gives null.
	if(msg == null)
	    return null;
	Reader r = new StringReader(msg);
	ByteArrayOutputStream baos = new ByteArrayOutputStream();	
	Writer w = new OutputStreamWriter(baos, enc);
	char[] chs = new char[1024];
	try {
	    int len;
	    while((len = r.read(chs)) != -1) {
		w.write(chs,0,len);
	    }
	    // Closing the writer flushes its encoder into baos. Reading toByteArray before this could
	    // miss bytes.
	    w.close();
	    baos.close();
	} catch(IOException ex) {
	    ex.printStackTrace();
	    return null;
	}
	return baos.toByteArray();
    }

	// looks the parameters up in the global config first, then in the context config
	public static boolean isUse(String[] paramNames, Category syslog) {

		if (syslog != null && syslog.isDebugEnabled()) {
			syslog.debug("isUse: <- " + Arrays.asList(paramNames));
		}
		boolean isUse = false;
		String strUse = null;

		try {
			// Stops at the first non-null value, so the order of names sets priority. An
			// IllegalArgumentException ends the global lookup for the remaining names.
			for (int i = 0; strUse == null && i < paramNames.length; i++) {
				if (syslog != null && syslog.isDebugEnabled()) {
					syslog.debug("isUse: check param=" + paramNames[i]);
				}
				strUse = Cfg.getProperty(paramNames[i]);
			}
		} catch (IllegalArgumentException iae) {
			if (syslog != null && syslog.isDebugEnabled()) {
				syslog.debug("isUse: " + iae.getMessage());
			}
		}

		if (strUse == null) {

			if (syslog != null && syslog.isDebugEnabled()) {
				syslog.debug("isUse: No global params found.");
			}

			// obtain the context config
			ClassLoader classloader = Thread.currentThread().getContextClassLoader();
			if (classloader != null && classloader instanceof StandardClassLoader) {

				ContextConfig context =
						((StandardClassLoader) classloader).getContext();

				if (context != null) {
					for (int i = 0; strUse == null && i < paramNames.length; i++) {
						if (syslog != null && syslog.isDebugEnabled()) {
							syslog.debug("isUse: check param=" + paramNames[i]);
						}
						strUse = (String) context.getValue(paramNames[i]);
					}
				} else {
					if (syslog != null && syslog.isDebugEnabled()) {
						syslog.debug("Unknown context");
					}
				}
			} else {
				if (syslog != null && syslog.isDebugEnabled()) {
					syslog.debug("Unknown or unsupported classloader");
				}
			}
		}
		isUse = StringUtils.equalsIgnoreCase(strUse, YES) || StringUtils.equalsIgnoreCase(strUse, TRUE);

		if (syslog != null && syslog.isDebugEnabled()) {
			syslog.debug("isUse: -> " + isUse);
		}
		return isUse;
	}

	/**
	 * @param x local Timestamp
	 * @return shifted timestamp to GMT
	 */
	public static Timestamp fromLocalToGMT(java.sql.Timestamp x) {
		// Subtracts the default zone's offset at x's instant. In a UTC+3 zone, 12:00 becomes
		// 09:00. The argument is not changed and a new Timestamp is returned.
		int offset = TimeZone.getDefault().getOffset(x.getTime());
		x = new Timestamp(x.getTime() - offset);
		return x;
	}

	/**
	 * @param x local Timestamp
	 * @return shifted timestamp from GMT
	 */
	public static Timestamp fromGMTToLocal(java.sql.Timestamp x) {
		// The reverse shift: in a UTC+3 zone, 09:00 becomes 12:00.
		int offset = TimeZone.getDefault().getOffset(x.getTime());
		x = new Timestamp(x.getTime() + offset);
		return x;
	}

	public static void main(String[] args) throws Exception {
		String stringDate = "2007-06-14T06:00:00+09:00";
		Date date = parseDate(stringDate, true, null);
		System.out.println(date);
	WrappedSQLOutput wsql = new WrappedSQLOutput(null, null);
		wsql.writeTimestamp(new java.sql.Timestamp(date.getTime()), true);
	}
}
