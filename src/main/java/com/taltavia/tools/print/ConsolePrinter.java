/*
 * Writes text to standard output or error after passing it through a console encoding chosen once
 * at class load. The encoding can be replaced at any time through the static setter.
 */
package com.taltavia.tools.print;

import com.taltavia.tools.utils.SystemUtils;

import java.io.UnsupportedEncodingException;

public class ConsolePrinter {
	public static String CONSOLE_ENCODIND;

	static {
		// On Windows a fixed console code page is used; otherwise the JVM's file.encoding
		// property, with a fixed fallback when that property is absent.
		CONSOLE_ENCODIND = (SystemUtils.IS_OS_WINDOWS) ? "Cp866" : (System.getProperty("file.encoding") != null) ? System
				.getProperty("file.encoding") : "KOI8";
	}

	public static String getEncodind() {
		return CONSOLE_ENCODIND;
	}

	/**
	 * Setting null turns off conversion, because encode then returns its input unchanged.
	 */
	public static void setCEncodind(String CONSOLE_ENCODIND) {
		ConsolePrinter.CONSOLE_ENCODIND = CONSOLE_ENCODIND;
	}

	public static void out(String s) {
		System.out.print(encode(s));
	}

	public static void outln(String s) {
		System.out.println(encode(s));
	}

	public static void err(String s) {
		System.err.print(encode(s));
	}

	public static void errln(String s) {
		System.err.println(encode(s));
	}

	/**
	 * Encodes the text into bytes of the console encoding, then builds a String from those bytes
	 * with the platform default charset; an unknown encoding name leaves the text unchanged.
	 */
	private static String encode(String s) {
		if (CONSOLE_ENCODIND == null) {
			return s;
		} else {
			try {
				return new String(s.getBytes(CONSOLE_ENCODIND));
			} catch (UnsupportedEncodingException ex) {
				return s;
			}

		}
	}

	public static String classVersion() {
		return "$Id: ConsolePrinter.java,v 1.5 2005/09/20 03:02:39 devuser1 Exp $";
	}

}
