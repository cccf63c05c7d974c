package com.taltavia.tools.utils;

/**
 * The SystemUtils of commons-lang, under the name the tools use.
 */
public class SystemUtils extends org.apache.commons.lang3.SystemUtils {
}
