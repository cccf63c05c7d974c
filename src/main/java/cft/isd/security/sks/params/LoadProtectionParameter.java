/*
 * Base of load parameters, holding key usage, import key mode, protection and a cache flag; only
 * classes in this package can extend it, as its constructor is package-private.
 */
package cft.isd.security.sks.params;

import cft.isd.security.sks.consts.IMPORT_KEY_MODE;

import java.security.KeyStore;

/**
 * Protection parameter for key store implementations
 * @see #getProtectionParameter()
 */
public abstract class LoadProtectionParameter implements KeyStore.LoadStoreParameter {
    private int keyUsage;
    private IMPORT_KEY_MODE importKeyMode;
    private final KeyStore.ProtectionParameter protectionParameter;
    /**
     * No constructor sets this, so it stays false until setCache is called.
     */
    private boolean needCache;

    LoadProtectionParameter(int keyUsage, KeyStore.ProtectionParameter protection, IMPORT_KEY_MODE importKeyMode) {
        this.keyUsage = keyUsage;
        this.importKeyMode = importKeyMode;
        this.protectionParameter = protection;
    }


    public int getKeyUsage() {
        return this.keyUsage;
    }

    public IMPORT_KEY_MODE getImportKeyMode() {
        return this.importKeyMode;
    }

    /**
     * Returns the protection exactly as passed in, which may be null.
     */
    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return protectionParameter;
    }

    public void setCache(boolean cache) {
        this.needCache = cache;
    }

    public boolean needCache() {
        return  this.needCache;
    }
}
