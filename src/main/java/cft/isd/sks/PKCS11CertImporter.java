package cft.isd.sks;

import cft.isd.security.sks.provider.SKSProvider;

import java.security.KeyStore;

/**
 * The card keeps the certificate with the key of the same usage.
 */
public class PKCS11CertImporter extends CertificateImporter {

    public PKCS11CertImporter(String type, SKSProvider provider) {
        super(type, provider);
    }

    @Override
    protected KeyStore.LoadStoreParameter storeParameter(KeyStore.LoadStoreParameter loaded) {
        return loaded;
    }
}
