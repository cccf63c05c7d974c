/*
 * Stand-in for the PGP engine interface of the javamail-crypto library (net.suberic.crypto),
 * which no registry serves: the interface the engines implement.
 */
package net.suberic.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;

public interface PGPProviderImpl {
    /** The data encrypted for the key, as ASCII-armored OpenPGP. */
    byte[] encrypt(byte[] data, Key key) throws IOException, GeneralSecurityException;
}
