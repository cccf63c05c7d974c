/*
 * Loads and stores file-based PKCS#12 key material by delegating to the inherited provider handle
 * `prov`. Each direction accepts only its own parameter class and turns the protection parameter
 * into a password, either directly or through a `PasswordCallback`. Loading either pulls the
 * keystore through `SKSKeystoreCacheController`, which also fills the inherited `key` and
 * `crtChain` fields, or hands the file straight to the provider. Both load paths finish by reading
 * a certificate into `crt`. Provider and password failures are rewrapped as `IOException`, and
 * certificate failures as `CertificateException`.
 */
package cft.isd.security.sks.keystore;

import cft.isd.security.sks.SKS;
import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.consts.IMPORT_KEY_MODE;
import cft.isd.security.sks.keystore.cache.SKSCachedKeystore;
import cft.isd.security.sks.keystore.cache.SKSKeystoreCacheController;
import cft.isd.security.sks.params.FSLoadParameter;
import cft.isd.security.sks.params.FSStoreParameter;
import cft.isd.security.sks.provider.service.SKSKeyStoreSpi;

import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.log4j.Logger;

public class PKCS12KeyStore extends SKSKeyStoreSpi {

    private Logger log = Logger.getLogger(PKCS12KeyStore.class.getName());

    /**
     * Debug output needs both the log4j debug level and the `SKS.needDebug()` switch; both are
     * read once per instance.
     */
    private boolean DEBUG = log.isDebugEnabled() && SKS.needDebug();

    public PKCS12KeyStore(Provider provider) {
        super(provider);
    }

    @Override
    public void engineStore(KeyStore.LoadStoreParameter param) throws IOException {

        if (param == null) {
            throw new IllegalArgumentException("LoadStoreParameter parameter has illegal value: null");
        }

        // Only `FSStoreParameter` carries the key usage, target file and chain flag used below;
        // any other class is rejected.
        if (!(param instanceof FSStoreParameter)) {
            throw new IllegalArgumentException("Parameters holder is not instance of expected class, " + param.getClass().getName());
        }

        FSStoreParameter sksParam = (FSStoreParameter) param;

        KeyStore.ProtectionParameter protection = param.getProtectionParameter();
        final char[] password;
        // A null protection leaves the password null, and it is passed to `storeKey` as is;
        // nothing here requires a password for storing.
        if (protection == null) {
            password = null;
        } else if (protection instanceof KeyStore.PasswordProtection) {
            password = ((KeyStore.PasswordProtection) protection).getPassword();
        } else if (protection instanceof KeyStore.CallbackHandlerProtection) {
            final CallbackHandler handler = ((KeyStore.CallbackHandlerProtection) protection).getCallbackHandler();
            final PasswordCallback callback = new PasswordCallback("Set password: ", false);
            try {
                handler.handle(new Callback[]{callback});
            } catch (UnsupportedCallbackException e) {
                throw new IOException("Could not obtain password", e);
            }
            // `getPassword` returns a copy, so `clearPassword` wipes only the callback's internal
            // array, and the returned password stays usable for `storeKey`.
            password = callback.getPassword();
            callback.clearPassword();
        } else {
            throw new IllegalArgumentException("No support for protection parameter of type " + protection.getClass().getName());
        }

        int keyUsage = sksParam.getKeyUsage();
        // `getFile()` is dereferenced without a null check, so a parameter without a file throws
        // `NullPointerException` here.
        String storePath = sksParam.getFile().getPath();

        try {
            // `needStoreCertificateChain()` is passed through unchanged. A `ProviderException`
            // reaches callers of `KeyStore.store` as an `IOException`.
            prov.storeKey(keyUsage, storePath, password, sksParam.needStoreCertificateChain());
        } catch (ProviderException ex) {
            throw new IOException("detect sks provider exception", ex);
        }
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, CertificateException {

        // A null parameter is a no-op, matching the `KeyStore.load(null)` convention of producing
        // an empty, initialised keystore.
        if (param == null) {
            if (DEBUG) {
                log.debug("break load, simple set state of keystore to inited");
            }
            return;
        }

        if (!(param instanceof FSLoadParameter)) {
            throw new IllegalArgumentException("Parameters holder is not instance of expected class, " + param.getClass().getName());
        }

        FSLoadParameter sksParam = (FSLoadParameter) param;

        boolean needCache = sksParam.needCache();

        // This resolves the password the same way `engineStore` does, but with a different prompt.
        KeyStore.ProtectionParameter protection = param.getProtectionParameter();
        final char[] password;
        if (protection == null) {
            password = null;
        } else if (protection instanceof KeyStore.PasswordProtection) {
            password = ((KeyStore.PasswordProtection) protection).getPassword();
        } else if (protection instanceof KeyStore.CallbackHandlerProtection) {
            final CallbackHandler handler = ((KeyStore.CallbackHandlerProtection) protection).getCallbackHandler();
            final PasswordCallback callback = new PasswordCallback("Password: ", false);
            try {
                handler.handle(new Callback[]{callback});
            } catch (UnsupportedCallbackException e) {
                throw new IOException("Could not obtain password", e);
            }
            password = callback.getPassword();
            callback.clearPassword();
        } else {
            throw new IllegalArgumentException("No support for protection parameter of type " + protection.getClass().getName());
        }

        File storeFile = sksParam.getFile();

        // The file is checked only after the password has been resolved, so a callback handler is
        // still prompted when no file is given, and load then returns without loading anything.
        if (storeFile == null) {

            if (DEBUG) {
                log.debug("break load, simple set state of keystore to inited");
            }

            return;
        }

        // From here both a password and a regular file are required. A missing file is reported
        // with an `UnrecoveryKeyException` cause, the same cause type the provider's own error
        // produces below.
        if (password == null) {
            throw new IOException("No password supplied for PKCS#12 KeyStore.");
        }

        if (!storeFile.isFile()) {
            throw new IOException("no such file or directory", new SKSException.UnrecoveryKeyException("Keystore file does not exist or it does not refer to a normal file: " + storeFile));
        }

        String storePath = storeFile.getPath();
        IMPORT_KEY_MODE importKeyMode = sksParam.getImportKeyMode();

        if (DEBUG) {
            log.debug(String.format("load from %s, mode %s", storePath, importKeyMode.name()));
        }

        try {
            // `cached` is set before any loading, so it keeps the requested mode even if the load
            // below throws.
            this.cached = needCache;

            if (needCache) {

                // The two paths initialise the provider differently: the cached path passes a
                // fixed slot argument, the direct path uses the no-argument form.
                prov.initialize("3");

                // The cached keystore supplies the private key and a one-element certificate
                // chain. `key` and `crtChain` are assigned only on this path.
                SKSCachedKeystore keystore = SKSKeystoreCacheController.getInstance(prov).loadKeystoreToCache(this, storePath, password, importKeyMode);
                this.key = (Key) keystore.getPrivateKey();
                this.crtChain = new X509Certificate[]{keystore.getCertificate()};
            } else {                

                prov.initialize();

                prov.loadKey(storePath, password, importKeyMode);
            }

        } catch (SKSException.InvalidPasswordException ex) {
            // A wrong password reaches callers as an `IOException` whose cause is an
            // `UnrecoverableKeyException`, the cause `KeyStore` callers test to detect a bad
            // password.
            throw new IOException("keystore password was incorrect", new UnrecoverableKeyException(ex.getMessage()));
        } catch (SKSException.UnrecoveryKeyException ex) {
            throw new IOException("no such file or directory", ex);
        } catch (ProviderException ex) {
            throw new IOException("detect sks provider exception", ex);
        }

        try {
            // The certificate is always read for key usage 1, whatever the parameter held. Any
            // failure, checked or unchecked, becomes `CertificateException`.
            int keyUsage = 1;
            this.crt = prov.getCertificate(keyUsage);
        } catch (Exception ex) {
            throw new CertificateException("bad certificate", ex);
        }

    }

}
