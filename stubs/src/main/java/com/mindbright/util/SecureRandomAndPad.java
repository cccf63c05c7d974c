/*
 * Stand-in for MindTerm SecureRandomAndPad, which no registry serves: the JDK's SecureRandom.
 */
package com.mindbright.util;

import java.security.SecureRandom;

public class SecureRandomAndPad extends SecureRandom {
}
