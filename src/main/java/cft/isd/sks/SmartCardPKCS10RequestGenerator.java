package cft.isd.sks;

import cft.isd.security.sks.provider.SKSProvider;

import java.security.KeyStore;

/**
 * The card makes the new key and keeps it.
 */
public class SmartCardPKCS10RequestGenerator extends PKCS10RequestGenerator {

    public SmartCardPKCS10RequestGenerator(SKSProvider provider) {
        super(provider);
    }

    @Override
    protected void store(int keyUsage, KeyStore.LoadStoreParameter param) {
    }
}
