/*
 * Store parameter for a file-based key store: key usage, chain export flag and protection go to
 * StoreProtectionParameter, and only the file is kept here.
 */
package cft.isd.security.sks.params;

import java.io.File;
import java.security.KeyStore;

public final class FSStoreParameter extends StoreProtectionParameter {

    private final File file;

    public FSStoreParameter(int keyUsage, File file, char[] password, boolean exportChain) {
        super(keyUsage, exportChain, new KeyStore.PasswordProtection(password));
        this.file = file;
    }

    public FSStoreParameter(int keyUsage, File file, KeyStore.ProtectionParameter protection, boolean exportChain) {
        super(keyUsage, exportChain, protection);
        this.file = file;
    }

    /**
     * Copies key usage, file and protection from an SKSParameter; the file is null when that
     * parameter built none.
     */
    public FSStoreParameter(SKSParameter param, boolean exportChain) {
        super(param.getKeyUsage(), exportChain, param.getProtectionParameter());
        this.file = param.getFile();
    }

    public File getFile() {
        return file;
    }

}
