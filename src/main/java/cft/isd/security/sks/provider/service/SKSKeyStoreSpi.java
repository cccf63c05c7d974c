package cft.isd.security.sks.provider.service;

import cft.isd.security.sks.provider.SKSProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * KeyStore Service Provider Interface implementation class
 */
public abstract class SKSKeyStoreSpi extends KeyStoreSpi implements SKSProvider.Service {

    /**
     * Provider instance
     */
    protected ProviderEngine prov;
    /**
     * Key from provider's integrity keystore
     */
    protected Key key;
    /**
     * Certificate from provider's integrity keystore
     */
    protected X509Certificate crt;
    /**
     * Certificate chain from provider's integrity keystore
     */
    protected Certificate crtChain[];
    /**
     * Flag determines that for current keystore available any previously restored
     * instances of artifacts (key, certificate, certficate chain)
     */
    protected boolean cached;
    /**
     * Library logging mechanism
     */
    protected Logger log = Logger.getLogger(SKSKeyStoreSpi.class.getName());

    /**
     * Constructs a new SKSKeystoreSpi instance
     *
     * @param provider provider instance
     */
    protected SKSKeyStoreSpi(Provider provider) {
        // The provider must be a ProviderEngine, otherwise construction fails with
        // ClassCastException.
        this.prov = (ProviderEngine) provider;
    }

    /**
     * Return the provider's private key; it is obtained once and then reused.
     * Alias and password are ignored
     */
    @Override
    public Key engineGetKey(String keyUsageOID, char[] password) {
        // The key is fetched from the provider once per keystore and then reused, whatever the
        // alias and password. A null result is requested again on the next call.
        Key res;
        if (key == null) {
            this.key = res = prov.getNewPrivateKey();
        } else {
            res = key;
        }
        return res;
    }

    /**
     * Not supported
     */
    @Override
    public Certificate[] engineGetCertificateChain(String keyUsageOID) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Return X509 certificate from integrity key store
     */
    @Override
    public Certificate engineGetCertificate(String keyUsageOID) {
        // The alias is ignored. Every alias returns the same crt field, which stays null until
        // something assigns it.
        return crt;
    }

    /**
     * Save X509 certificate in the provider's store
     */
    @Override
    public void engineSetCertificateEntry(String keyUsageOID, Certificate paramCert)
            throws KeyStoreException
    {
        // The alias is ignored and the certificate must be an X509Certificate. A failed cast, a
        // provider without a loaded or generated key, or a false result all reach the caller as
        // KeyStoreException.
        try {

            if (!prov.putCertificate((X509Certificate) paramCert)) {
                throw new KeyStoreException("certificate not imported");
            }

        } catch (Exception ex) {
            throw new KeyStoreException(ex);
        }
    }


    /**
     * Not supported
     */
    @Override
    public Date engineGetCreationDate(String keyUsageOID) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Not supported
     */
    @Override
    public void engineSetKeyEntry(
            String keyUsageOID,
            Key paramKey,
            char[] keyPwd,
            Certificate[] paramCert
    ) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Not supported
     */
    @Override
    public void engineSetKeyEntry(String keyUsageOID, byte[] paramArrayOfByte, Certificate[] paramCert) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Not supported
     */
    @Override
    public void engineDeleteEntry(String keyUsageOID) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Not supported
     */
    @Override
    public Enumeration<String> engineAliases() {
        // Entries cannot be enumerated, counted or tested. Only direct key and certificate lookups
        // work.
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Not supported
     */
    @Override
    public boolean engineContainsAlias(String paramString) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Not supported
     */
    @Override
    public int engineSize() {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Not supported
     */
    @Override
    public boolean engineIsKeyEntry(String paramString) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Not supported
     */
    @Override
    public boolean engineIsCertificateEntry(String paramString) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Not supported
     */
    @Override
    public String engineGetCertificateAlias(Certificate paramCertificate) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Not supported
     */
    @Override
    public void engineStore(OutputStream paramOutputStream, char[] paramArrayOfChar) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Not supported
     */
    @Override
    public void engineLoad(InputStream paramInputStream, char[] paramArrayOfChar) {
        // KeyStore.load delegates here, so loading a keystore of this type throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("It will never be supported");
    }
}
