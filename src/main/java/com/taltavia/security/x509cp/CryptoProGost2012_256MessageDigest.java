/*
 * Reuses CryptoProMessageDigest's buffered session digest, passing GOST2012_256 instead of
 * GOST2001 to createHash.
 */
package com.taltavia.security.x509cp;

import com.taltavia.security.gpk.GPKAlgorithm;

/**
 * GOST R 34.11-2012 digest, 256 bits.
 */
public class CryptoProGost2012_256MessageDigest extends CryptoProMessageDigest {

    public CryptoProGost2012_256MessageDigest() {
        super(GPKAlgorithm.GOST2012_256);
    }
}
