package com.taltavia.tools.utils;

/**
 * The CopyUtils of commons-io, under the name the tools use.
 */
public class CopyUtils extends org.apache.commons.io.CopyUtils {
}
