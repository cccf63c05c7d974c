/*
 * Stand-in for MindTerm SSH2Exception, which no registry serves: failures of the SSH stand-in.
 */
package com.mindbright.ssh2;

public class SSH2Exception extends Exception {
    public SSH2Exception(String message) {
        super(message);
    }
}
