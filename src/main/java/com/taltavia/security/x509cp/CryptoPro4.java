/*
 * Registers a JCA security provider that maps signature and digest algorithm names to engine
 * classes. Inside a privileged action, the constructor adds the base signature engine with its
 * name and identifier aliases and one digest engine. It then adds two more groups, each with
 * aliases onto the same signature engine plus its own digest class. Only after the whole table is
 * filled does it pass the provider to Config for initialization and identifier refresh, and, on
 * success, for logging.
 */
package com.taltavia.security.x509cp;

import com.taltavia.security.gpk.Config;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.apache.log4j.Logger;

/**
 * <b>CryptoPro 4.0</b> provider for Java Security API.
 * Provides digest, signing, verification functionality.
 */
public class CryptoPro4 extends Provider {

    private final Logger log = Logger.getLogger(getClass());

    static {
        // Invoking a static Config method in the static initializer forces Config to be
        // initialized before any CryptoPro4 instance exists.
        Config.getString("FAKE CALL"); // force config reading/initialization
    }

    /**
     * Constructor
     */
    public CryptoPro4() {

        // Call the java.security.Provider constructor for the Cryptographic Service name.
        super("Crypto-Pro-4", 1.0, "Crypto-Pro Cryptographic Service Provider for Java (hash/sign/verify)");

        if (this.log.isDebugEnabled()) {
            this.log.debug("CryptoPro4: <- Initialization...");
        }

        // The puts run under doPrivileged so that, with a security manager, the permission check
        // for changing provider properties uses this library's protection domain rather than the
        // caller's.
        Object result = AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                if (log.isDebugEnabled()) {
                    log.debug("run: <- Registering CryptoPro4 algorithms");
                }

                // Entries are strings only; the class named on the right is loaded by the JCA when
                // the algorithm is requested.
                put("PrivateKey.CryptoPro", "com.taltavia.security.x509cp.CryptoProPrivateKey");

                // CryptoPro4 Signature engine:
                put("Signature.CryptoPro", "com.taltavia.security.x509cp.CryptoProSignature");

                // Each Alg.Alias.Signature key redirects lookups of its name to CryptoPro, so
                // every name in this block and in the two helper methods selects the same
                // signature engine.
                put("Alg.Alias.Signature.GOST_R34.10-2001", "CryptoPro");
                put("Alg.Alias.Signature.GOST_R34.10-2001withGOST_R34.11", "CryptoPro");
                
                put("Alg.Alias.Signature.GOST_R34.10-94", "CryptoPro");
                put("Alg.Alias.Signature.1.2.643.2.2.19", "CryptoPro");
                // Identifiers appear both bare and with the OID. prefix, so either spelling
                // matches.
                put("Alg.Alias.Signature.OID.1.2.643.2.2.19", "CryptoPro");
                put("Alg.Alias.Signature.1.2.643.2.2.20", "CryptoPro");
                put("Alg.Alias.Signature.OID.1.2.643.2.2.20", "CryptoPro");
                put("Alg.Alias.Signature.OID.1.2.643.2.2.4", "CryptoPro");
                put("Alg.Alias.Signature.OID.1.2.643.2.2.3", "CryptoPro");

                put("Alg.Alias.Signature.GOST_R34.11-94withGOST_R34.10-94", "CryptoPro");
                put("Alg.Alias.Signature.GOST_R34.11-94withGOST_R34.10-2001", "CryptoPro");
                // Combined keys join a digest identifier and a signature identifier with "with",
                // following the pattern of the name aliases above.
                put("Alg.Alias.Signature.1.2.643.2.2.9with1.2.643.2.2.19", "CryptoPro");
                put("Alg.Alias.Signature.1.2.643.2.2.9with1.2.643.2.2.20", "CryptoPro");


                // CryptoPro4 MessageDigest engine:
                put("MessageDigest.GOST_R34.11-94", "com.taltavia.security.x509cp.CryptoProMessageDigest");
                // Digest aliases point to GOST_R34.11-94, the standard name registered just above,
                // which must exist for the alias to resolve.
                put("Alg.Alias.MessageDigest.1.2.643.2.2.9", "GOST_R34.11-94");
                put("Alg.Alias.MessageDigest.OID.1.2.643.2.2.9", "GOST_R34.11-94");

                // GOST R 34.10-2012, ключ 256
                registerGOST2012_256();

                // GOST R 34.10-2012, ключ 512
                registerGOST2012_512();

                // Both Config calls come after the helper methods, so the provider they receive
                // already holds every entry, including the two 2012 groups.
                Config.initProvider("CryptoPro", CryptoPro4.this);
                Config.refreshOIDs(CryptoPro4.this);

                if (log.isDebugEnabled()) {
                    log.debug("run: -> CryptoPro4 algorithms registered");
                }
                // The non-null return tells the constructor that all registration steps ran.
                return CryptoPro4.this;
            }

            // Declared inside the anonymous action, so put here is still the enclosing provider's
            // put and runs within the privileged call.
            private void registerGOST2012_256() {
                // CryptoPro4 Signature engine:
                put("Alg.Alias.Signature.GOSTR3410_2012_256", "CryptoPro");
                put("Alg.Alias.Signature.1.2.643.7.1.1.1.1", "CryptoPro");

                put("Alg.Alias.Signature.GOST3411_2012_256withGOST3410_2012_256", "CryptoPro");
                put("Alg.Alias.Signature.1.2.643.7.1.1.1.1with1.2.643.7.1.1.2.2", "CryptoPro");


                // CryptoPro4 MessageDigest engine:
                put("MessageDigest.GOST3411_2012_256", "com.taltavia.security.x509cp.CryptoProGost2012_256MessageDigest");
                // Unlike the signature entries, the digest gets its own implementation class, and
                // its identifiers alias to that class's standard name.
                put("Alg.Alias.MessageDigest.1.2.643.7.1.1.2.2", "GOST3411_2012_256");
                put("Alg.Alias.MessageDigest.OID.1.2.643.7.1.1.2.2", "GOST3411_2012_256");

            }

            // Same layout as registerGOST2012_256: signature names alias to the shared engine, and
            // a distinct digest class is registered with its identifiers.
            private void registerGOST2012_512() {
                // CryptoPro4 Signature engine:
                put("Alg.Alias.Signature.GOST3410_2012_512", "CryptoPro");
                put("Alg.Alias.Signature.1.2.643.7.1.1.1.2", "CryptoPro");

                put("Alg.Alias.Signature.GOST3411_2012_512withGOST3410_2012_512", "CryptoPro");
                put("Alg.Alias.Signature.1.2.643.7.1.1.1.2with1.2.643.7.1.1.2.3", "CryptoPro");


                // CryptoPro4 MessageDigest engine:
                put("MessageDigest.GOST3411_2012_512", "com.taltavia.security.x509cp.CryptoProGost2012_512MessageDigest");
                put("Alg.Alias.MessageDigest.1.2.643.7.1.1.2.3", "GOST3411_2012_512");
                put("Alg.Alias.MessageDigest.OID.1.2.643.7.1.1.2.3", "GOST3411_2012_512");

            }
        });

        // result is null only if run returned null; this branch logs without checking the debug
        // level.
        if (result == null) {
            this.log.debug("CryptoPro4: -> Initialization failed");
        } else {
            Config.logProvider(this, this.log);
            if(this.log.isDebugEnabled()) {
                this.log.debug("CryptoPro4: -> Initialization complete");
            }
        }
    }
}
