/*
 * Stand-in for the DES key of the logi.crypto library, which no registry serves: encrypts single
 * 8-byte blocks with the JCE's DES.
 */
package is.logi.crypto.keys;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DESKey {
    private final Cipher cipher;

    /** key: the 8 key bytes (parity bits ignored). */
    public DESKey(byte[] key) {
        try {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** Encrypts the 8-byte block at source[i] into dest[j]; source and dest may be the same. */
    public synchronized void encrypt(byte[] source, int i, byte[] dest, int j) {
        try {
            cipher.doFinal(source, i, 8, dest, j);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
