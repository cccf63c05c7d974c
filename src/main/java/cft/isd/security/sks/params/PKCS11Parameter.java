/*
 * Load/store parameter that carries only a key usage, for token access.
 */
package cft.isd.security.sks.params;

import java.security.KeyStore;

/**
 * Class for pkcs11 token interaction
 */
public final class PKCS11Parameter implements KeyStore.LoadStoreParameter {
    private final int keyUsage;

    public PKCS11Parameter(int keyUsage) {
        this.keyUsage = keyUsage;
    }


    public int getKeyUsage() {
        return keyUsage;
    }


    /**
     * Always returns null, as this parameter holds no protection.
     */
    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return null;
    }
}
