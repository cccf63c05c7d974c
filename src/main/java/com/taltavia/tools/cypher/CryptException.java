package com.taltavia.tools.cypher;

/**
 * The template exception for the cyphering data operations.
 */
public class CryptException extends Exception {
}
