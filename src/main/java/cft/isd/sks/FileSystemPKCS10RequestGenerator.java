/*
 * Completes the request generator for keys kept in a PKCS#12 file that a file-system load
 * parameter names.
 */
package cft.isd.sks;

import cft.isd.security.sks.params.FSLoadParameter;
import cft.isd.security.sks.params.FSStoreParameter;
import cft.isd.security.sks.provider.SKSProvider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The new key goes to the PKCS#12 file and password of the store parameter.
 */
public class FileSystemPKCS10RequestGenerator extends PKCS10RequestGenerator {

    public FileSystemPKCS10RequestGenerator(SKSProvider provider) {
        super(provider);
    }

    @Override
    protected void store(int keyUsage, KeyStore.LoadStoreParameter param) throws GeneralSecurityException, IOException {
        // The provider's PKCS12 store is loaded empty and written with the key usage plus the file
        // and protection taken from param; any other parameter type fails the cast with
        // ClassCastException.
        KeyStore store = KeyStore.getInstance("PKCS12", provider);
        store.load(null);
        store.store(new FSStoreParameter(keyUsage, ((FSLoadParameter) param).getFile(), param.getProtectionParameter(), false));
    }
}
