package cft.isd.security.sks.params;

import cft.isd.security.sks.provider.SKSProvider;

import java.io.File;
import java.nio.file.Paths;
import java.security.KeyStore;

/**
 * You can use this class in order to store private keys and related certificates
 * @see KeyStore.PasswordProtection
 */
public class SKSParameter implements KeyStore.LoadStoreParameter {
    private final int keyUsage; // KCF Key usage
    private final File file;
    private final KeyStore.ProtectionParameter protectionParameter;

    public SKSParameter(int keyUsage, File path, boolean update, char[] password, SKSProvider provider) {
        this(keyUsage, path, update, new KeyStore.PasswordProtection(password), provider);
    }

    public SKSParameter(int keyUsage, File path, boolean update, KeyStore.ProtectionParameter protection, SKSProvider provider) {
        this.keyUsage = keyUsage;
        this.protectionParameter = protection;
        // provider must not be null. update is passed through to the provider's key base lookup.
        String keyBase = provider.getKeyBase(update);
        // With no key base or no directory, file stays null. Example: base "k" in directory "d"
        // gives d/k.pfx for usage 1 and d/kc.pfx for usage 2.
        if (null != keyBase && null != path) {
            // key usage 1 gets no suffix, any other usage gets "c"
            this.file = Paths.get(path.getPath(), String.format("%s%s.pfx", keyBase, keyUsage == 1 ? "" : "c")).toFile();
        } else {
            this.file = null;
        }
    }

    public int getKeyUsage() {
        return this.keyUsage;
    }

    public File getFile() {
        return this.file;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return protectionParameter;
    }
}
