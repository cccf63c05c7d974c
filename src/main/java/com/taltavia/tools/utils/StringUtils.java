package com.taltavia.tools.utils;

/**
 * The StringUtils of commons-lang, under the name the tools use.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
