/*
 * Checks how Config finds and reads its properties. A path that is not a file falls back to the
 * classpath, and a name that is neither fails. The tests then read strings, integers with a
 * default, and provider names by signature OID. Each test first touches ProviderFtcKeys so that
 * its static block has already loaded the shared test configuration.
 */
package com.taltavia.security.gpk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.taltavia.security.x509cp.CryptoPro2;

import java.security.Signature;

import org.junit.Test;

public class ConfigTest {

    /** A name that is no file is read from the classpath; one that is neither fails. */
    @Test
    public void loadsTheFileThenTheResource() {
        // Forces ProviderFtcKeys to initialize, which writes the key store and loads its
        // configuration before this test replaces that configuration.
        ProviderFtcKeys.cert(ProviderFtcKeys.SIGNER);
        try {
            try {
                Config.load("target/no-such/Provider.properties");
                fail();
            } catch (RuntimeException expected) {
            }
            Config.load("Provider.properties");
            assertEquals("1500", Config.getString(Config.CP2_PORT));
            assertNull(Config.getString(Config.CB_KEYSTORE));
        } finally {
            // Restores the shared configuration in finally, so the keystore path checked below and
            // the other tests still see it.
            Config.load(ProviderFtcKeys.CONFIG);
        }
        assertEquals("target/provider-ftc/keys.p12", Config.getString(Config.CB_KEYSTORE));
    }

    @Test
    public void readsValuesAndSignatureOIDs() throws Exception {
        ProviderFtcKeys.cert(ProviderFtcKeys.SIGNER);
        // The encoding property is set only around this one read and cleared in finally, so it
        // cannot leak into other tests.
        System.setProperty("cfgfile.encoding", "UTF-8");
        try {
            assertEquals("Подпись", Config.getString("test.name"));
        } finally {
            System.clearProperty("cfgfile.encoding");
        }
        assertEquals(7, Config.getInteger("test.number", 7));
        assertEquals(7, Config.getInteger("test.absent", 7));

        // A Signature is taken from a new CryptoPro2 before the lookup; both the OID and the plain
        // name are then expected to map to the provider name CryptoPro.
        Signature.getInstance("1.2.643.2.2.98", new CryptoPro2());
        assertEquals("CryptoPro", Config.getProviderByOID("1.2.643.2.2.98"));
        assertEquals("CryptoPro", Config.getProviderByOID("CryptoPro"));
    }
}
