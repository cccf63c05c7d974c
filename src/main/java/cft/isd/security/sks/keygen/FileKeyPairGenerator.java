/*
 * Generates a key pair for a file-based container through the inherited provider handle `prov`. It
 * ends the provider's current state, initialises it on a fixed slot, clears the container and then
 * generates with the inherited `keyUsage` and `keySize`. The constructor is private, so only the
 * nested subclasses can create instances; each fixes one algorithm name: RSA, GOST 34.10 or GOST
 * 34.10-2012.
 */
package cft.isd.security.sks.keygen;

import cft.isd.security.sks.provider.algorithms.KeyPairGeneratorAlgorithm;
import cft.isd.security.sks.provider.service.SKSKeyPairGeneratorSpi;

import java.security.Provider;

import org.apache.log4j.Logger;

public abstract class FileKeyPairGenerator extends SKSKeyPairGeneratorSpi {
    
    private Logger log = Logger.getLogger(FileKeyPairGenerator.class.getName());
    
    /**
     * Read once per instance, so a log level changed after construction does not affect this
     * generator's debug output.
     */
    private boolean DEBUG = log.isDebugEnabled();

    private FileKeyPairGenerator(Provider provider, String algorithm) {
        super(provider, algorithm);
    }

    @Override
    public void engineGenerateKeyPair() {
                
        String slot =  "2";
        
        if (DEBUG) {
            log.debug(String.format("select slot %s to generate key pair", slot));
        }
        
        // Terminate always runs before initialize, so generation starts from a provider freshly
        // bound to the chosen slot.
        prov.terminate();
        
        prov.initialize(slot);
        
        if (DEBUG) {
            log.debug(String.format("prepare for generating for slot %s", slot));
        }
        
        // The container is cleared unconditionally, with no confirmation step, unlike the
        // smart-card generator.
        prov.clearContainer();
        
        if (DEBUG) {
            log.debug("generating key pair...");
        }
        
        // This method sets neither `keyUsage` nor `keySize`; both are inherited fields whose
        // values come from the superclass state.
        prov.genKeyPair(keyUsage, keySize);
        
        if (DEBUG) {
            log.debug("key pair generated");
        }
                
    }
    
    public static class RSAonPKCS12 extends FileKeyPairGenerator {

        public RSAonPKCS12(Provider provider) {
            super(provider, KeyPairGeneratorAlgorithm.RSA.getName());
        }
        
    }
    
    public static class GOST3410onPKCS12 extends FileKeyPairGenerator {

        public GOST3410onPKCS12(Provider provider) {
            super(provider, KeyPairGeneratorAlgorithm.GOST3410.getName());
        }
        
    }
    
    public static class GOST34102012onPKCS12 extends FileKeyPairGenerator {

        public GOST34102012onPKCS12(Provider provider) {
            super(provider, KeyPairGeneratorAlgorithm.GOST3410_2012.getName());
        }
        
    }

}
