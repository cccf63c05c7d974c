package com.taltavia.security.x509cp;

import com.taltavia.security.gpk.Config;
import com.taltavia.security.gpk.GPKAlgorithm;
import com.taltavia.security.gpk.GPKClient;
import com.taltavia.security.gpk.GPKClientCache;
import com.taltavia.security.gpk.GPKClientException;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.apache.log4j.Logger;

/**
 * CryptoPro signature on GPKClient sessions of the server at com.taltavia.x509cp.host and port.
 * The algorithm is com.taltavia.x509cp.algorithm (a GPKAlgorithm name), GOST2001 by default.
 * Data is buffered; sign and verify take a session from the cache for one hash.
 *
 * @see com.taltavia.security.x509cp.CryptoPro2
 * @see com.taltavia.security.x509cp.CryptoPro4
 */
public class CryptoProSignature extends SignatureSpi {

    protected final Logger log = Logger.getLogger(getClass());

    private final String host;

    private final String port;

    private final GPKAlgorithm algorithm;

    protected Key key = null;

    protected ByteArrayOutputStream data = null;

    public CryptoProSignature() {
        this(Config.CP2_HOST, Config.CP2_PORT);
    }

    /**
     * @param hostParam name of the setting that holds the server host
     * @param portParam name of the setting that holds the server port
     */
    protected CryptoProSignature(String hostParam, String portParam) {
        this.host = Config.getString(hostParam);
        this.port = Config.getString(portParam);
        String name = Config.getString(Config.CP4_ALGORITHM);
        this.algorithm = name == null ? GPKAlgorithm.GOST2001 : GPKAlgorithm.valueOf(name);
        if (this.log.isDebugEnabled()) {
            this.log.debug("CryptoProSignature: <-> host=" + this.host + " port=" + this.port + " algorithm=" + this.algorithm);
        }
    }

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof CryptoProPrivateKey)) {
            this.log.error("engineInitSign: Invalid Key - " + privateKey);
            throw new InvalidKeyException("Invalid Key.");
        }
        this.key = privateKey;
        this.data = new ByteArrayOutputStream();
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (!(publicKey instanceof CryptoProPublicKey)) {
            this.log.error("engineInitVerify: Invalid Key - " + publicKey);
            throw new InvalidKeyException("Invalid Key.");
        }
        this.key = publicKey;
        this.data = new ByteArrayOutputStream();
    }

    protected void engineUpdate(byte b) throws SignatureException {
        engineUpdate(new byte[]{b}, 0, 1);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        if (this.data == null) {
            this.log.error("engineUpdate: Uninitialized signature");
            throw new SignatureException("Uninitialized signature");
        }
        this.data.write(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
        if (!(this.key instanceof PrivateKey)) {
            this.log.error("engineSign: Not initialized for signing. Key - " + this.key);
            throw new SignatureException("Not initialized for signing.");
        }
        return (byte[]) run(true, null);
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (!(this.key instanceof PublicKey)) {
            this.log.error("engineVerify: Not initialized for verifying. Key - " + this.key);
            throw new SignatureException("Not initialized for verifying.");
        }
        return ((Boolean) run(false, sigBytes)).booleanValue();
    }

    /**
     * Hashes the buffered data in a cached session and signs the hash with the key's alias, or
     * verifies it against the certificate. The buffer is emptied for the next operation. A session
     * that failed is closed instead of being returned to the cache.
     */
    private Object run(boolean sign, byte[] sigBytes) throws SignatureException {
        GPKClient client = null;
        try {
            client = GPKClientCache.getInstance(this.host, this.port).checkoutGPKClient();
            if (sign) {
                client.getKeyHandle(((CryptoProPrivateKey) this.key).getAlias(), this.algorithm);
            }
            client.createHash(this.algorithm);
            client.hashData(this.data.toByteArray());
            Object result = sign ? client.signHash() : Boolean.valueOf(client.verifySignature(this.key.getEncoded(), sigBytes));
            client.close();
            return result;
        } catch (GPKClientException gpke) {
            this.log.error("run: ", gpke);
            try {
                if (client != null) {
                    client.closeFatal();
                }
            } catch (GPKClientException x) {
                this.log.error("run: closeFatal ", x);
            }
            throw new SignatureException(gpke.getMessage());
        } finally {
            this.data.reset();
        }
    }

    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }
}
