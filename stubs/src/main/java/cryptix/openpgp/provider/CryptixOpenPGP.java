/*
 * Stand-in for the CryptixOpenPGP JCA provider of the Cryptix library, which no registry serves:
 * it bears the name only, as the stand-in OpenPGP classes work on BouncyCastle directly.
 */
package cryptix.openpgp.provider;

import java.security.Provider;

public class CryptixOpenPGP extends Provider {
    public CryptixOpenPGP() {
        super("CryptixOpenPGP", "1.0", "CryptixOpenPGP (stand-in, BouncyCastle does the work)");
    }
}
