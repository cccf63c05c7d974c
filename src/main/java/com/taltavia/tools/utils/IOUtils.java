package com.taltavia.tools.utils;

/**
 * The IOUtils of commons-io, under the name the tools use.
 */
public class IOUtils extends org.apache.commons.io.IOUtils {
}
