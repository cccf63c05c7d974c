package com.taltavia.tools.utils;

/**
 * The ClassUtils of commons-lang, under the name the tools use.
 */
public class ClassUtils extends org.apache.commons.lang3.ClassUtils {
}
