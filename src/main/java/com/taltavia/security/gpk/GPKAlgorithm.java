package com.taltavia.security.gpk;

/**
 * Hash and key algorithms of a GPKClient session. The code is the algorithm identifier handed to
 * the native createHash and getKeyHandle calls.
 */
public enum GPKAlgorithm {
        // GOST R 34.10-2001 keys with the GOST R 34.11-94 hash
        GOST2001(0x801e),
        // GOST R 34.10-2012 keys with the GOST R 34.11-2012 hash, 256 and 512 bits
        GOST2012_256(0x8021),
        GOST2012_512(0x8022);

        private final int code;

        GPKAlgorithm(int code) {
                this.code = code;
        }

        public int getCode() {
                return code;
        }
}
