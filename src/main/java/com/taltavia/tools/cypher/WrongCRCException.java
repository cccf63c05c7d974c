package com.taltavia.tools.cypher;

/**
 * Exception means that input file control sum is not correct
 */
public class WrongCRCException extends CryptException {
}
