/*
 * Stand-in for the key bundle of the Cryptix OpenPGP library, which no registry serves: one
 * OpenPGP key ring (public, or secret with its public keys) held by BouncyCastle.
 */
package cryptix.pki;

import java.util.Iterator;

import org.bouncycastle.openpgp.PGPKeyRing;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

public class KeyBundle {
    private final PGPKeyRing ring;

    public KeyBundle(PGPKeyRing ring) {
        this.ring = ring;
    }

    /** The first key of the ring that can encrypt, or null. */
    public PGPPublicKey getEncryptionKey() {
        for (Iterator it = ring.getPublicKeys(); it.hasNext();) {
            PGPPublicKey key = (PGPPublicKey) it.next();
            if (key.isEncryptionKey())
                return key;
        }
        return null;
    }

    /** The ring's public key of the given id, or null. */
    public PGPPublicKey getPublicKey(long keyID) {
        return ring.getPublicKey(keyID);
    }

    /** The first secret key that can sign, or null for a public ring. */
    public PGPSecretKey getSigningKey() {
        if (!(ring instanceof PGPSecretKeyRing))
            return null;
        for (Iterator it = ((PGPSecretKeyRing) ring).getSecretKeys(); it.hasNext();) {
            PGPSecretKey key = (PGPSecretKey) it.next();
            if (key.isSigningKey())
                return key;
        }
        return null;
    }

    /** The secret key of the given id, or null. */
    public PGPSecretKey getSecretKey(long keyID) {
        return ring instanceof PGPSecretKeyRing ? ((PGPSecretKeyRing) ring).getSecretKey(keyID) : null;
    }

    public String toString() {
        return "KeyBundle[" + Long.toHexString(ring.getPublicKey().getKeyID()) + "]";
    }
}
