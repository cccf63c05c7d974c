/*
 * A bare checked exception that extends Exception directly.
 */
package com.taltavia.tools.cypher;

public class BadPacketMac extends Exception {
}
