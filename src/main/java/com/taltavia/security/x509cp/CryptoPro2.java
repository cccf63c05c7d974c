/*
 * Registers a JCA security provider whose signature entries resolve to two engine classes and
 * whose digest entries resolve to one. The constructor fills the provider's property table inside
 * a privileged block. It maps engine names to implementing classes and adds alias keys so that
 * several algorithm names and dotted identifiers select the same engine. It then hands the filled
 * provider to Config, which on success also logs it.
 */
package com.taltavia.security.x509cp;

import com.taltavia.security.gpk.Config;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.apache.log4j.Logger;

/**
 * <b>CryptoPro 2.0</b> provider for Java Security API.
 * Provides digest, signing, verification functionality.
 */
public class CryptoPro2 extends Provider {

    private final Logger log = Logger.getLogger(getClass());

    static {
        // Calling a static method of Config here makes the JVM initialize Config before the first
        // CryptoPro2 is built; the returned value is ignored.
        Config.getString("FAKE CALL"); // force config initialization
    }

    /**
     * Constructor
     */
    public CryptoPro2() {

        // Call the java.security.Provider constructor for the Cryptographic Service name.
        super("Crypto-Pro-2", 1.2, "Crypto-Pro Cryptographic Service Provider for Java (hash/sign/verify)");

        if (log.isDebugEnabled()) {
            log.debug("CryptoPro2: <- Initialization...");
        }

        // With a security manager, Provider.put can require a permission; running the puts inside
        // doPrivileged makes that check use this library's protection domain rather than the
        // caller's.
        Object result = AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {

                if (log.isDebugEnabled()) {
                    log.debug(new StringBuffer("run: <- ").append("Registering CryptoPro2 algorithms").toString());
                }

                // Each entry's value is only a class name, which the JCA loads reflectively when
                // the algorithm is requested; nothing is instantiated here.
                put("PrivateKey.CryptoPro", "com.taltavia.security.x509cp.CryptoProPrivateKey");

                // Signature engine:
                put("Signature.CryptoPro", "com.taltavia.security.x509cp.CryptoProSignature");

                // An Alg.Alias.Signature key redirects the named algorithm to the standard name on
                // the right, so Signature.getInstance with any of these names from this provider
                // yields the CryptoPro engine.
                put("Alg.Alias.Signature.GOST_R34.10-2001", "CryptoPro");
                put("Alg.Alias.Signature.GOST_R34.10-94", "CryptoPro");

                put("Alg.Alias.Signature.1.2.643.2.2.19", "CryptoPro");
                // Identifiers are registered both bare and with the OID. prefix, so lookups in
                // either spelling match.
                put("Alg.Alias.Signature.OID.1.2.643.2.2.19", "CryptoPro");
                put("Alg.Alias.Signature.1.2.643.2.2.20", "CryptoPro");
                put("Alg.Alias.Signature.OID.1.2.643.2.2.20", "CryptoPro");
                put("Alg.Alias.Signature.OID.1.2.643.2.2.4", "CryptoPro");
                put("Alg.Alias.Signature.OID.1.2.643.2.2.3", "CryptoPro");

                put("Alg.Alias.Signature.GOST_R34.11-94withGOST_R34.10-94", "CryptoPro");
                put("Alg.Alias.Signature.GOST_R34.11-94withGOST_R34.10-2001", "CryptoPro");
                put("Alg.Alias.Signature.1.2.643.2.2.9with1.2.643.2.2.19", "CryptoPro");
                put("Alg.Alias.Signature.1.2.643.2.2.9with1.2.643.2.2.20", "CryptoPro");

                // A separate standard name with its own engine class; no alias points to it, so it
                // is reached only by the name CryptoPro2.
                put("Signature.CryptoPro2", "com.taltavia.security.x509cp.CryptoPro2Signature");

                // Config receives the provider before the digest entries below are added, while
                // refreshOIDs runs after them and so sees the full table.
                Config.initProvider("CryptoPro", CryptoPro2.this);

                // MessageDigest engine:
                put("MessageDigest.GOST_R34.11-94", "com.taltavia.security.x509cp.CryptoProMessageDigest");
                put("Alg.Alias.MessageDigest.1.2.643.2.2.9", "GOST_R34.11-94");
                put("Alg.Alias.MessageDigest.OID.1.2.643.2.2.9", "GOST_R34.11-94");
                Config.refreshOIDs(CryptoPro2.this);

                if (log.isDebugEnabled()) {
                    log.debug("run: -> CryptoPro2 algorithms registered");
                }
                // Returning the provider itself gives the constructor a non-null result once every
                // put has run.
                return CryptoPro2.this;
            }
        });
        if (result == null) {
            log.debug(new StringBuffer("CryptoPro2: -> Initialization failed").toString());
        } else {
            Config.logProvider(this, log);
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer("CryptoPro2: -> Initialization complete").toString());
            }
        }
    }
}
