package cft.isd.sks;

import cft.isd.security.sks.provider.SKSProvider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Puts an issued certificate beside its key: loads the key's store, sets the certificate (the
 * provider checks that it belongs to the key) and stores key and certificate back.
 */
public abstract class CertificateImporter {

    protected final String type;

    protected final SKSProvider provider;

    protected CertificateImporter(String type, SKSProvider provider) {
        this.type = type;
        this.provider = provider;
    }

    public void importCertificate(X509Certificate certificate, KeyStore.LoadStoreParameter param) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(type, provider);
        store.load(param);
        store.setCertificateEntry(null, certificate);
        store.store(storeParameter(param));
    }

    protected abstract KeyStore.LoadStoreParameter storeParameter(KeyStore.LoadStoreParameter loaded);
}
