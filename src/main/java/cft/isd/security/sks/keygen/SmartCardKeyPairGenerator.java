/*
 * Generates a key pair on a smart-card slot through the inherited provider handle `prov`, asking
 * the user before generating over an existing key. After reinitialising the provider on a fixed
 * slot, it loads the key for the inherited `keyUsage`. If a key exists, a `GenKeySkippedCallback`
 * goes to the handler returned by `SKS.getCallbackHandler()`, and a skip answer aborts with
 * `OperationCanceledException`. Otherwise generation runs with the inherited `keyUsage` and
 * `keySize`. The nested subclasses each fix one algorithm name (RSA, GOST 34.10, GOST 34.10-2012)
 * and are the only way to create instances.
 */
package cft.isd.security.sks.keygen;

import cft.isd.security.sks.SKS;
import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.provider.algorithms.KeyPairGeneratorAlgorithm;
import cft.isd.security.sks.provider.service.SKSKeyPairGeneratorSpi;
import cft.isd.security.sks.utils.callbacks.GenKeySkippedCallback;

import java.security.Provider;
import java.security.ProviderException;

import javax.security.auth.callback.Callback;

import org.apache.log4j.Logger;

public abstract class SmartCardKeyPairGenerator extends SKSKeyPairGeneratorSpi {
    
    private Logger log = Logger.getLogger(SmartCardKeyPairGenerator.class.getName());
    
    /**
     * Read once per instance; later log level changes are not seen by this generator.
     */
    private boolean DEBUG = log.isDebugEnabled();

    private SmartCardKeyPairGenerator(Provider provider, String algorithm) {
        super(provider, algorithm);
    }

    @Override
    public void engineGenerateKeyPair() {
                
        String slot =  "2";
        
        if (DEBUG) {
            log.debug(String.format("select slot %s to generate key pair", slot));
        }
        
        // Terminate precedes initialize so the provider is bound to the chosen slot from a fresh
        // state.
        prov.terminate();
        
        prov.initialize(slot);
        
        if (DEBUG) {
            log.debug(String.format("prepare for generating for slot %s", slot));
        }
        
        // The key for `keyUsage` is loaded before the existence check below. Any failure here,
        // checked or unchecked, surfaces as `ProviderException`.
        try {
            prov.loadKey(keyUsage);
        } catch (Exception ex) {
            throw new ProviderException(ex);
        }

        if (prov.checkKeyExistence(keyUsage)) {
            
            GenKeySkippedCallback callback = new GenKeySkippedCallback(slot, GenKeySkippedCallback.SMART_CARD_CONTAINER);
            
            // Handler failures, including `UnsupportedCallbackException`, become
            // `ProviderException`, so generation does not proceed when the user could not be
            // asked.
            try {
                SKS.getCallbackHandler().handle(new Callback[]{callback});
            } catch (Exception ex) {
                throw new ProviderException(ex);
            }
            
            // If the handler leaves the callback unskipped, execution falls through and generation
            // goes ahead despite the existing key.
            if (callback.isSkipped()) {
                throw new SKSException.OperationCanceledException();
            }
            
        }
        
        if (DEBUG) {
            log.debug("generating key pair...");
        }
        
        prov.genKeyPair(keyUsage, keySize);
        
        if (DEBUG) {
            log.debug("key pair generated");
        }
                
    }
    
    public static class RSAonPKCS11 extends SmartCardKeyPairGenerator {

        public RSAonPKCS11(Provider provider) {
            super(provider, KeyPairGeneratorAlgorithm.RSA.getName());
        }
        
    }
    
    public static class GOST3410onPKCS11 extends SmartCardKeyPairGenerator {

        public GOST3410onPKCS11(Provider provider) {
            super(provider, KeyPairGeneratorAlgorithm.GOST3410.getName());
        }
        
    }
    
    public static class GOST34102012onPKCS11 extends SmartCardKeyPairGenerator {

        public GOST34102012onPKCS11(Provider provider) {
            super(provider, KeyPairGeneratorAlgorithm.GOST3410_2012.getName());
        }
        
    }

}
