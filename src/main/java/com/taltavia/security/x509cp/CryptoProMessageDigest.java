/*
 * Collects all updated bytes in memory and hashes them only in engineDigest, in one session
 * checked out of GPKClientCache. createHash, hashData and getHash run in that order, then close
 * returns the session. The buffer is emptied after every digest, failed ones included.
 */
package com.taltavia.security.x509cp;

import com.taltavia.security.gpk.Config;
import com.taltavia.security.gpk.GPKAlgorithm;
import com.taltavia.security.gpk.GPKClient;
import com.taltavia.security.gpk.GPKClientCache;
import com.taltavia.security.gpk.GPKClientException;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigestSpi;
import java.security.ProviderException;

/**
 * GOST R 34.11-94 digest, computed in a cached GPKClient session of the server at
 * com.taltavia.x509cp.host and port.
 */
public class CryptoProMessageDigest extends MessageDigestSpi {

    private final GPKAlgorithm algorithm;

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public CryptoProMessageDigest() {
        this(GPKAlgorithm.GOST2001);
    }

    protected CryptoProMessageDigest(GPKAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    protected void engineUpdate(byte input) {
        this.data.write(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        this.data.write(input, offset, len);
    }

    protected byte[] engineDigest() {
        GPKClient client = null;
        try {
            // Host and port are read from Config on each digest, and getInstance creates the cache
            // for that host and port on first use.
            client = GPKClientCache.getInstance(Config.getString(Config.CP2_HOST), Config.getString(Config.CP2_PORT)).checkoutGPKClient();
            client.createHash(this.algorithm);
            client.hashData(this.data.toByteArray());
            byte[] hash = client.getHash();
            client.close();
            return hash;
        } catch (GPKClientException gpke) {
            // A session that failed is ended instead of being returned to the cache.
            try {
                if (client != null) {
                    client.closeFatal();
                }
            } catch (GPKClientException x) {
                // A failure in closeFatal is attached to the original error rather than replacing
                // it.
                gpke.addSuppressed(x);
            }
            // engineDigest declares no checked exceptions, so the error is rethrown unchecked.
            throw new ProviderException(gpke.getMessage(), gpke);
        } finally {
            this.data.reset();
        }
    }

    protected void engineReset() {
        this.data.reset();
    }
}
