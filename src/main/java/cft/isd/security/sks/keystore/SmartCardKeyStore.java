/*
 * Loads and stores smart-card key material, selected by key usage, through the inherited provider
 * handle `prov`. Both methods accept either a `PKCS11Parameter` or their own protection parameter
 * class and read only the key usage from it, so no password is handled here. Loading initialises
 * the provider, loads the key and then fills `crt` with the certificate for that usage. Storing
 * hands the usage to `storeKey`. Provider errors surface as `IOException`.
 */
package cft.isd.security.sks.keystore;

import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.params.LoadProtectionParameter;
import cft.isd.security.sks.params.PKCS11Parameter;
import cft.isd.security.sks.params.StoreProtectionParameter;
import cft.isd.security.sks.provider.service.SKSKeyStoreSpi;

import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.CertificateException;

public class SmartCardKeyStore extends SKSKeyStoreSpi {

    public SmartCardKeyStore(Provider provider) {
        super(provider);
    }

    @Override
    public void engineStore(KeyStore.LoadStoreParameter param) throws IOException {
        // A null parameter is rejected both here and on load, so unlike the PKCS#12 keystore,
        // `KeyStore.load(null)` fails instead of creating an empty store.
        if (param == null) {
            throw new IllegalArgumentException("LoadStoreParameter parameter has illegal value: null");
        }

        if (!(param instanceof StoreProtectionParameter)
                && !(param instanceof PKCS11Parameter)) {
            throw new IllegalArgumentException("Parameters holder is not instance of expected class, " + param.getClass().getName());
        }

        int keyUsage;

        // `PKCS11Parameter` is tested first, so it supplies the key usage when an object is an
        // instance of both accepted types.
        if (param instanceof PKCS11Parameter) {
            keyUsage = ((PKCS11Parameter) param).getKeyUsage();
        } else {
            StoreProtectionParameter sksParam = (StoreProtectionParameter) param;
            keyUsage = sksParam.getKeyUsage();
        }

        try {
            // Only the key usage reaches the provider; the parameter contributes nothing else to
            // storing.
            prov.storeKey(keyUsage);
        } catch (ProviderException ex) {
            throw new IOException("detect sks provider exception", ex);
        }

    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, CertificateException {

        if (param == null) {
            throw new IllegalArgumentException("LoadStoreParameter parameter has illegal value: null");
        }

        if (!(param instanceof LoadProtectionParameter)
                && !(param instanceof PKCS11Parameter)) {
            throw new IllegalArgumentException("Parameters holder is not instance of expected class, " + param.getClass().getName());
        }

        int keyUsage;

        if (param instanceof PKCS11Parameter) {
            keyUsage = ((PKCS11Parameter) param).getKeyUsage();
        } else {
            LoadProtectionParameter sksParam = (LoadProtectionParameter) param;
            keyUsage = sksParam.getKeyUsage();
        }

        try {

            // `initialize` runs on every load before `loadKey`, with no `terminate` beforehand,
            // unlike the key generators.
            prov.initialize();

            prov.loadKey(keyUsage);

        } catch (SKSException.NoKeyException ex) {
            // An empty card gets its own message via `NoKeyException`; other provider failures
            // share the generic one.
            throw new IOException("no keys on smart-card", ex);
        } catch (ProviderException ex) {
            throw new IOException("detect sks provider exception", ex);
        }

        try {
            // The certificate is looked up for the same key usage that was loaded, unlike the
            // fixed usage in the PKCS#12 keystore.
            this.crt = prov.getCertificate(keyUsage);
        } catch (Exception ex) {
            throw new CertificateException("bad certificate", ex);
        }
    }

}
