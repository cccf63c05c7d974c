package com.taltavia.tools.security;

/**
 * Interface includes all security constants.
 * 
 */
public interface SecureConstants {
    /**
     * Private key alias in JKS store.
     */
    String FTC_PRIVATE_KEY_ALIAS = "ftc_0000000000_x";

    /**
     * JKS store type.
     */
    String JKS_TYPE = "JKS";
}
