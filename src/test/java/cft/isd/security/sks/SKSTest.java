/*
 * Tests starting SKS and choosing its providers, all sharing the one start made in init and ended
 * in terminate. init first ends any start left by an earlier test, then starts SKS with temporary
 * home and library folders. It installs a callback handler that answers every PIN request with
 * 1234 and counts the requests in prompts, which cleanClosesTheCardSession reads.
 */
package cft.isd.security.sks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cft.isd.security.sks.api.CardController;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.provider.SKSProvider;
import cft.isd.security.sks.utils.callbacks.PinCodeCallback;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;

import javax.security.auth.callback.Callback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SKS starts on the sks-layer that the build installs, and offers its providers. */
public class SKSTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    private static File lib;
    /**
     * Counts callbacks across every test of the class, so a test compares values before and after
     * its own steps, never absolute numbers.
     */
    private static int prompts;

    @BeforeClass
    public static void init() throws Exception {
        lib = home.newFolder("lib");
        SKS.terminate(); // a start by an earlier test
        SKS.init(home.newFolder("sks").getPath(), lib.getPath());
        // Each callback is cast to PinCodeCallback, and both the PIN and the new PIN are set, so
        // the same handler serves both entering a code and setting one.
        SKS.setCallbackHandler(callbacks -> {
            for (Callback c : callbacks) {
                prompts++;
                ((PinCodeCallback) c).setPin("1234".toCharArray());
                ((PinCodeCallback) c).setNewPin("1234".toCharArray());
            }
        });
    }

    @AfterClass
    public static void terminate() {
        SKS.terminate();
        // Once SKS ends, its provider must be gone from java.security.Security.
        assertNull(Security.getProvider(SKS_PROVIDER.SUN.getName()));
    }

    @Test
    public void startCopiesTheLayerToTheLibraryFolder() {
        assertTrue(new File(lib, "sks-layer.dylib").isFile());
    }

    @Test
    public void installedProvidersCanEachBeChosen() {
        // Both the list and its order are checked. Each getInstance then makes that provider the
        // current one and registers it in Security under its name.
        assertEquals(Arrays.asList(SKS_PROVIDER.GPK_RSA, SKS_PROVIDER.MS_RSA, SKS_PROVIDER.GPK_GOST, SKS_PROVIDER.SUN),
                ProviderFactory.getInstallProvidersList());
        for (SKS_PROVIDER p : ProviderFactory.getInstallProvidersList()) {
            SKSProvider prov = ProviderFactory.getInstance(p);
            assertSame(prov, SKS.getCurrentProvider());
            assertSame(p, SKS.getCurrentProvider().getSKSInfo());
            assertSame(prov, Security.getProvider(p.getName()));
        }
        // known to the layer, but not installed by the program
        assertNull(ProviderFactory.getInstance(SKS_PROVIDER.CPRO2));
    }

    @Test
    public void aSignatureTakesOnlyTheProvidersOwnKeys() throws Exception {
        SKSProvider prov = ProviderFactory.getInstance(SKS_PROVIDER.SUN);
        Signature s = Signature.getInstance("SHA1withRSA", prov);
        s.initSign(prov.getNewPrivateKey());
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        try {
            // A key from the platform's own RSA generator must be refused with an
            // InvalidKeyException.
            s.initSign(g.generateKeyPair().getPrivate());
            fail("a key from outside the provider was taken");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void cleanClosesTheCardSession() throws Exception {
        CardController card = SKS.getCardController();
        // accept opens the card session. While the session is open, setLabel asks for no PIN;
        // after clean it asks exactly once, and the label still changes.
        card.accept();
        int before = prompts;
        card.setLabel("A");
        assertEquals(before, prompts);
        SKS.clean();
        card.setLabel("B");
        assertEquals(before + 1, prompts);
        assertEquals("B", card.getCardInfo().getCardLabel());
    }
}
