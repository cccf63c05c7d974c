package cft.isd.security.sks.keystore.cache;

import cft.isd.security.sks.keystore.cache.ifaces.SKSCachedPrivateKey;

import java.security.cert.X509Certificate;

/**
 * A keystore loaded to the cache: its cached key and its certificate (null when not read).
 */
public final class SKSCachedKeystore {
    private final SKSCachedPrivateKey privateKey;
    private final X509Certificate certificate;

    public SKSCachedKeystore(SKSCachedPrivateKey privateKey, X509Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    public SKSCachedPrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
