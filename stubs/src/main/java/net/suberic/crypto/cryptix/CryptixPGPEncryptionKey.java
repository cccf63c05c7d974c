/*
 * Stand-in for the PGP key of the javamail-crypto library's Cryptix engine, which no registry
 * serves: a key bundle with the passphrase of its secret key.
 */
package net.suberic.crypto.cryptix;

import cryptix.pki.KeyBundle;

import java.security.Key;

public class CryptixPGPEncryptionKey implements Key {
    private final KeyBundle bundle;
    private final char[] passphrase;

    public CryptixPGPEncryptionKey(KeyBundle bundle, char[] passphrase) {
        this.bundle = bundle;
        this.passphrase = passphrase;
    }

    public KeyBundle getKeyBundle() {
        return bundle;
    }

    public char[] getPassphrase() {
        return passphrase;
    }

    public String getAlgorithm() {
        return "OpenPGP";
    }

    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
