package cft.isd.sks;

import cft.isd.security.sks.params.FSLoadParameter;
import cft.isd.security.sks.params.FSStoreParameter;
import cft.isd.security.sks.provider.SKSProvider;

import java.security.KeyStore;

/**
 * The key file is written again with the certificate chain; a key loaded from a file is the
 * signing key (usage 1), as PKCS12KeyStore loads it.
 */
public class PKCS12CertImporter extends CertificateImporter {

    public PKCS12CertImporter(String type, SKSProvider provider) {
        super(type, provider);
    }

    @Override
    protected KeyStore.LoadStoreParameter storeParameter(KeyStore.LoadStoreParameter loaded) {
        return new FSStoreParameter(1, ((FSLoadParameter) loaded).getFile(), loaded.getProtectionParameter(), true);
    }
}
