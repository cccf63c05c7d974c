/*
 * Stand-in for the CryptixCrypto JCA provider of the Cryptix library, which no registry serves:
 * it bears the name only, as the stand-in OpenPGP classes work on BouncyCastle directly.
 */
package cryptix.jce.provider;

import java.security.Provider;

public class CryptixCrypto extends Provider {
    public CryptixCrypto() {
        super("CryptixCrypto", "1.0", "CryptixCrypto (stand-in, BouncyCastle does the work)");
    }
}
