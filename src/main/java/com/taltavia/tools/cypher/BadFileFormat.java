package com.taltavia.tools.cypher;

/**
 * Exception means that input data has unability in encoding.
 */
public class BadFileFormat extends CryptException {
}
