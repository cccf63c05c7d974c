package com.taltavia.tools.utils;

/**
 * The FilenameUtils of commons-io, under the name the tools use.
 */
public class FilenameUtils extends org.apache.commons.io.FilenameUtils {
}
