/*
 * Load parameter that pairs a key store file with protection and an import key mode, always
 * passing -1 as key usage to the base class. Constructors without a mode default to
 * CRYPT_NOT_EXPORTABLE, and those taking an SKSParameter reuse its file and protection but not its
 * key usage.
 */
package cft.isd.security.sks.params;

import cft.isd.security.sks.consts.IMPORT_KEY_MODE;

import java.io.File;
import java.security.KeyStore;

/**
 * Parameter for file store
 * @see KeyStore.ProtectionParameter
 */
public final class FSLoadParameter extends LoadProtectionParameter {
    private final File file;

    /**
     * A char array password is wrapped in a new KeyStore.PasswordProtection before delegating.
     */
    public FSLoadParameter(File file, char[] password) {
        this(file, new KeyStore.PasswordProtection(password), IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE);
    }

    public FSLoadParameter(File file, KeyStore.ProtectionParameter protectionParameter) {
        this(file, protectionParameter, IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE);
    }

    public FSLoadParameter(File file, char[] password, IMPORT_KEY_MODE importKeyMode) {
        this(file, new KeyStore.PasswordProtection(password), importKeyMode);
    }

    public FSLoadParameter(File file, KeyStore.ProtectionParameter protectionParameter, IMPORT_KEY_MODE importKeyMode) {
        super(-1, protectionParameter, importKeyMode);
        this.file = file;
    }

    /**
     * SKSParameter yields a null file when it had no key base or path, so file can be null here.
     */
    public FSLoadParameter(SKSParameter fsParam) {
        super(-1, fsParam.getProtectionParameter(), IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE);
        this.file = fsParam.getFile();
    }

    public FSLoadParameter(SKSParameter fsParam, IMPORT_KEY_MODE importKeyMode) {
        super(-1, fsParam.getProtectionParameter(), importKeyMode);
        this.file = fsParam.getFile();
    }

    public File getFile() {
        return file;
    }

}
