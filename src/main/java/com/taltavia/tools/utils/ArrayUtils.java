package com.taltavia.tools.utils;

/**
 * The ArrayUtils of commons-lang, under the name the tools use.
 */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
}
