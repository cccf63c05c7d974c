/*
 * Base of store parameters, holding key usage, a chain export flag and protection; the
 * package-private constructor limits subclasses such as FSStoreParameter to this package.
 */
package cft.isd.security.sks.params;

import java.security.KeyStore;

/**
 * Protection parameter for key store implementations
 * @see #getProtectionParameter()
 */
public abstract class StoreProtectionParameter implements KeyStore.LoadStoreParameter {
    private int keyUsage;
    private boolean exportChain;
    private final KeyStore.ProtectionParameter protectionParameter;

    StoreProtectionParameter(int keyUsage, boolean exportChain, KeyStore.ProtectionParameter protection) {
        this.keyUsage = keyUsage;
        this.exportChain = exportChain;
        this.protectionParameter = protection;
    }


    public int getKeyUsage() {
        return this.keyUsage;
    }

    /**
     * Returns the exportChain flag fixed at construction; FSStoreParameter takes it from its
     * callers.
     */
    public boolean needStoreCertificateChain() {
        return this.exportChain;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return protectionParameter;
    }
}
