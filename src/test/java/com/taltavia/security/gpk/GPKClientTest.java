/*
 * Exercises GPKClientCache sessions for a local host and port. Three clients are checked out, and
 * one hashes data that is compared with Bouncy Castle's GOST 2012-512 digest. Closing clients
 * returns them to a cache that keeps at most two. The sleeps rely on the one-second check period
 * named in the class comment to end idle sessions.
 */
package com.taltavia.security.gpk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.security.MessageDigest;

import org.junit.Test;

/** Sessions through their cache, with the test settings signers.cache.checkperiod=1 and maxsize=2. */
public class GPKClientTest {

    private static final byte[] DATA = "session data".getBytes();

    /**
     * A client counts as ended when hashData throws GPKClientException; if the call succeeds, the
     * test fails and names the client.
     */
    private static void assertEnded(GPKClient client) {
        try {
            client.hashData(DATA);
            fail(client + " is still open");
        } catch (GPKClientException expected) {
        }
    }

    @Test
    public void sessionsAreReusedAndEnded() throws Exception {
        ProviderFtcKeys.cert(ProviderFtcKeys.SIGNER);
        GPKClientCache cache = GPKClientCache.getInstance("127.0.0.1", "1600");
        GPKClient a = cache.checkoutGPKClient();
        GPKClient b = cache.checkoutGPKClient();
        GPKClient c = cache.checkoutGPKClient();
        a.createHash(GPKAlgorithm.GOST2012_512);
        a.hashData(DATA);
        assertArrayEquals(MessageDigest.getInstance("GOST3411-2012-512", ProviderFtcKeys.BC).digest(DATA), a.getHash());

        a.close();
        b.close();
        c.close();
        // With room for only two, closing the third client ends it, and the next checkout hands
        // back b.
        assertEnded(c);
        assertSame(b, cache.checkoutGPKClient());
        // Two seconds is longer than the check period, so the idle client a is expected to be
        // ended, while b, which is checked out, stays usable.
        Thread.sleep(2000);
        assertEnded(a);
        b.createHash(null);
        b.hashData(DATA);
        b.close();
        Thread.sleep(2000);
        assertEnded(b);

        GPKClient d = cache.checkoutGPKClient();
        // closeFatal ends d at once, without waiting for the cache check.
        d.closeFatal();
        assertEnded(d);
    }
}
