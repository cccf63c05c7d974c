package cft.isd.security.sks.provider.service;

import cft.isd.security.sks.engine.Engine;
import cft.isd.security.sks.engine.SKSEngineCtx;
import cft.isd.security.sks.engine.SKSEngineCtxImpl;
import cft.isd.security.sks.provider.algorithms.DigestAlgorithm;

import java.security.MessageDigestSpi;
import java.security.Provider;
import java.util.Arrays;

/**
 * MessageDigest Service Provider Interface implementation backed by the SKS engine.
 */
public abstract class SKSMessageDigestSpi extends MessageDigestSpi {
    private int algorithmId;
    private int digestLength;
    private SKSEngineCtx ctx;

    /**
     * Constructs a new message digest for the given digest algorithm
     *
     * @param provider        provider instance
     * @param digestAlgorithm digest algorithm
     */
    private SKSMessageDigestSpi(Provider provider, DigestAlgorithm digestAlgorithm) {
        // The constructors are private. Only the nested algorithm classes below can create
        // instances.
        this(provider, digestAlgorithm.id, digestAlgorithm.length);
    }

    /**
     * Constructs a new message digest for the given algorithm id and digest length
     *
     * @param provider        provider instance
     * @param algorithmId     digest algorithm Id
     * @param digestLength    digest length
     */
    private SKSMessageDigestSpi(Provider provider, int algorithmId, int digestLength) {
        this.algorithmId = algorithmId;
        this.digestLength = digestLength;
        // Each instance owns its own engine context, so concurrent digests need separate
        // instances.
        initContext();
    }

    private void initContext() {
        ctx = new SKSEngineCtxImpl();
    }

    /**
     * Updates the digest with a single byte
     *
     * @param b byte to update the digest with
     */
    @Override
    protected void engineUpdate(byte b) {
        // A single byte is wrapped in a new one-element array, so byte-by-byte updates allocate on
        // every call.
        Engine.updateDigest(ctx, algorithmId, new byte[]{b});
    }

    /**
     * Updates the digest with a part of the input byte array
     *
     * @param input  Input buffer to update the digest with
     * @param offset start offset in the buffer
     * @param len    number of bytes to use
     */
    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        // Only the requested slice is passed. For example, offset 4 and len 3 copies bytes 4 to 6.
        Engine.updateDigest(ctx, algorithmId, Arrays.copyOfRange(input, offset, offset + len));
    }

    /**
     * Returns the digest calculated
     * The digest value is complete after this call executes
     */
    @Override
    protected byte[] engineDigest() {
        return Engine.calculateDigest(ctx, algorithmId, null);
    }

    /**
     * This method resets the digest for computing a fresh digest value
     */
    @Override
    protected void engineReset() {
        Engine.resetDigest(ctx);
    }

    /**
     * Returns the digest size in bytes
     *
     * @return digest size in bytes
     */
    @Override
    protected int engineGetDigestLength() {
        // The length comes from the algorithm definition, not from the engine's result.
        return digestLength;
    }

    /**
     * This class instantiates an instance of GOST R 34.11-94 algorithm
     */
    public static class GostR3411 extends SKSMessageDigestSpi {
        public GostR3411(Provider provider) {
            super(provider, DigestAlgorithm.GOST_R3411);
        }
    }

    /**
     * This class instantiates an instance of GOST R 34.11-2012-256 algorithm
     */
    public static class GostR3411_2012_256 extends SKSMessageDigestSpi {
        public GostR3411_2012_256(Provider provider) {
            super(provider, DigestAlgorithm.GOST_R3411_2012_256);
        }
    }

    /**
     * This class instantiates an instance of GOST R 34.11-2012-512 algorithm
     */
    public static class GostR3411_2012_512 extends SKSMessageDigestSpi {
        public GostR3411_2012_512(Provider provider) {
            super(provider, DigestAlgorithm.GOST_R3411_2012_512);
        }
    }
}
