package com.taltavia.tools.utils;

import com.taltavia.tools.Base64;

import java.security.SecureRandom;

/**
 * The RandomStringUtils of commons-lang, with a random Base64 stamp.
 */
public class RandomStringUtils extends org.apache.commons.lang3.RandomStringUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Base64 of 18 random bytes: 24 characters, no padding.
     */
    public static String randomBase64() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return Base64.encode(bytes);
    }
}
