package com.taltavia.tools.utils;

/**
 * The FileUtils of commons-io, under the name the tools use.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
}
