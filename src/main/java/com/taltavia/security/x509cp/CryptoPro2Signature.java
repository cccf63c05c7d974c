package com.taltavia.security.x509cp;

import com.taltavia.security.gpk.Config;
import com.taltavia.security.gpk.GPKClient;
import com.taltavia.security.gpk.GPKClientException;
import com.taltavia.tools.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.log4j.Logger;

/**
 * CryptoPro 2.0 signature implementation.
 * Uses default signature key.
 *
 * @see com.taltavia.security.x509cp.CryptoPro2
 */
public class CryptoPro2Signature extends SignatureSpi {

    private Logger log = Logger.getLogger(CryptoPro2Signature.class);
    public static final String ALIAS = "CryptoProAlias";
    /**
     * This stays null until an init call, and both engineUpdate variants reject data before then.
     */
    private ByteArrayOutputStream data = null;
    /**
     * This holds a PrivateKey after initSign and a PublicKey after initVerify. engineSign and
     * engineVerify tell the two modes apart by this type.
     */
    private Key key = null;
    private final String alias;


    static {
        Config.getString("FAKE CALL");
        try {
            Class.forName(GPKClient.class.getName());
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Constructor
     */
    public CryptoPro2Signature() {
        if (this.log.isDebugEnabled()) {
            this.log.debug("CryptoProSignature: <- ");
        }
        // This is read from configuration once per instance, and engineInitSign falls back to this
        // alias.
        this.alias = Config.getString("com.taltavia.x509cp.alias");
        if (this.log.isDebugEnabled()) {
            this.log.debug("CryptoProSignature: -> default alias=" + this.alias);
        }
    }

    /**
     * Update the signature engine with the specified array of bytes, starting at offset, for len bytes.
     *
     * @param b    byte array to update engine
     * @param off  offset to begin updating from
     * @param len  length (in bytes)
     * @throws java.security.SignatureException throws if the signature is not initialized
     */
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        if (this.log.isDebugEnabled()) {
            this.log.debug("engineUpdate: <- " + "offset =" + off + " len=" + len);
        }
        if (this.data == null) {
            this.log.error("engineUpdate: Uninitialized signature");
            throw new SignatureException("Uninitialized signature");
        }
        // Bytes are only buffered here; engineSign or engineVerify processes the whole buffer at
        // once.
        this.data.write(b, off, len);
        if (this.log.isDebugEnabled()) {
            this.log.debug("engineUpdate: -> ");
        }
    }

    /**
     * Update the signature engine with the byte specified.
     *
     * @param b the byte used for updating
     * @throws java.security.SignatureException throws if the signature is not initialized
     */
    protected void engineUpdate(byte b) throws SignatureException {
        if (this.log.isDebugEnabled()) {
            this.log.debug("engineUpdate: <- " + "byte=" + b);
        }
        if (this.data == null) {
            this.log.error("engineUpdate: Uninitialized signature");
            throw new SignatureException("Uninitialized signature");
        }
        this.data.write(b);
        if (this.log.isDebugEnabled()) {
            this.log.debug("engineUpdate: -> ");
        }
    }

    /**
     * Sign data and return signature.
     *
     * @return signature value
     * @throws java.security.SignatureException throws if not initialized for signing
     */
    protected byte[] engineSign() throws SignatureException {
        if (this.log.isDebugEnabled()) {
            this.log.debug("engineSign: <- ");
        }
        if (!(this.key instanceof PrivateKey)) {
            this.log.error("engineSign: Not initialized for signing. Key - " + this.key);
            throw new SignatureException("Not initialized for signing.");
        }
        if (this.log.isDebugEnabled()) {
            this.log.debug("engineSign: -> ");
        }
        // The cast cannot fail, because engineInitSign only ever stores a CryptoProPrivateKey. The
        // buffer is emptied after signing, so the next message starts from an empty one.
        byte[] result = cryptoProSign(((CryptoProPrivateKey) this.key).getAlias(), this.data.toByteArray());
        this.data.reset();
        return result;
    }

    /**
     * Verify the given signature data
     *
     * @param sigBytes signature data to verify
     * @return true if verification succeeds, false otherwise
     * @throws java.security.SignatureException throws if verification error occurs
     */
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (this.log.isDebugEnabled()) {
            this.log.debug("engineVerify: <- ");
        }
        if (!(this.key instanceof PublicKey)) {
            this.log.error("engineVerify: Not initialized for verifying. Key - " + this.key);
            throw new SignatureException("Not initialized for verifying.");
        }
        if (this.log.isDebugEnabled()) {
            this.log.debug("engineVerify: -> ");
        }
        try {
            // The public key's encoded form goes to the native call in its certificate argument.
            return cryptoProVerify(sigBytes, this.data.toByteArray(), this.key.getEncoded());
        } catch (GPKClientException gpke) {
            this.log.error("engineVerify: ", gpke);
            // Only the message text is carried over; the original exception is logged above.
            throw new SignatureException(gpke.getMessage());
        } finally {
            this.data.reset();
        }
    }

    /**
     * Initialize the signature object for signing.
     * A key that is not a CryptoProPrivateKey is replaced by the key of the default alias.
     *
     * @param privateKey private key used for signing
     * @throws java.security.InvalidKeyException declared by the SPI, not thrown here
     */
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (this.log.isDebugEnabled()) {
            this.log.debug("engineInitSign: <- private key - " + privateKey);
        }
        if (privateKey instanceof CryptoProPrivateKey) {
            this.key = privateKey;
        } else {
            // Any other key, null included, is replaced by a key for the configured default alias,
            // so initialising for signing never fails on the key type.
            this.key = new CryptoProPrivateKey(this.alias);
        }
        // Every init starts an empty buffer, discarding the bytes from the previous operation.
        this.data = new ByteArrayOutputStream();
        if (this.log.isDebugEnabled()) {
            this.log.debug("engineInitSign: -> private key - " + this.key);
        }
    }

    /**
     * Initialize the signature object for verification.
     *
     * @param publicKey public key used for verification
     * @throws java.security.InvalidKeyException throws in case if public key is not CryptoProPublicKey
     */
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (this.log.isDebugEnabled()) {
            this.log.debug("engineInitVerify: <- public key - " + publicKey);
        }
        // On rejection the previous key and buffer are left unchanged, so an earlier initSign
        // stays in effect.
        if (!(publicKey instanceof CryptoProPublicKey)) {
            this.log.error("engineVerify: Invalid Key - " + publicKey);
            throw new InvalidKeyException("Invalid Key.");
        } else {
            this.key = publicKey;
            this.data = new ByteArrayOutputStream();
        }
        if (this.log.isDebugEnabled()) {
            this.log.debug("engineInitVerify: -> public key - " + this.key);
        }
    }

    /**
     * Unsupported operation.
     *
     * @param param Parameter name (unused)
     * @return Object will never return object
     * @throws UnsupportedOperationException Throws always in case of call
     */
    @SuppressWarnings("unused")
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported operation.
     *
     * @param param Parameter name (unused)
     * @param value Parameter value (unused)
     * @throws UnsupportedOperationException Throws always in case of call
     */
    @SuppressWarnings({"unused", "UnusedDeclaration"})
    protected void engineSetParameter(String param, Object value)
            throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    private static native byte[] cryptoProSign(String alias, byte[] data);

    private static native boolean cryptoProVerify(byte[] signedBytes, byte[] data, byte[] certificateData) throws GPKClientException;

    public static void main(String[] args) throws Exception {
        Security.addProvider(new CryptoPro2());
        Signature s = Signature.getInstance("CryptoPro2");
        // Each pass re-initialises for signing and for verifying, so both work on fresh buffers
        // holding the same bytes. The verification result is printed.
        for (int i = 0; i < 20000; i++) {
            s.initSign(new CryptoProPrivateKey("gss_TEST_2001"));
            s.update("TEST".getBytes());
            byte[] sign = s.sign();
            Base64.encode(sign);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The certificate is loaded anew on every pass from a fixed absolute path.
            FileInputStream in = new FileInputStream("c:\\Temp\\sign.cer");
            Certificate cert;
            try {
                cert = cf.generateCertificate(in);
            } finally {
                in.close();
            }
            s.initVerify(new CryptoProPublicKey(cert));
            s.update("TEST".getBytes());
            boolean sss = s.verify(sign);
            System.out.println(i + " " + sss);
        }
    }
}
