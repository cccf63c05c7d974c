/*
 * Wraps native CMS/PKCS#7 signing and encryption calls behind a small stateful object. A caller
 * first stores the payload with setData. signMessage and encryptMessage then check that payload
 * and the key, reduce the key to its alias and the certificates to their encodings, and pass these
 * to static native methods. Errors from the native side become SignatureException, while
 * certificate encoding failures become unchecked exceptions. The stored payload stays in place
 * after each call, so one setData can feed several operations.
 */
package com.taltavia.security.x509cp;

import com.taltavia.security.gpk.GPKClient;
import com.taltavia.security.gpk.GPKClientException;
import com.taltavia.tools.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * CryptoPro 2.0 message class.
 * Provides support for signing and encryption CMS/PKCS#7 messages.
 */
public class CryptoPro2Message {

    protected final Logger log = Logger.getLogger(getClass());

    static {
        try {
            // Class.forName initializes GPKClient, so its static setup has run before any native
            // method of this class can be called; if the class is missing, this class's
            // initialization fails with NoClassDefFoundError.
            Class.forName(GPKClient.class.getName());
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Initializes message to be signed or encrypted.
     *
     * @param message Message content
     */
    public void setData(byte[] message) {
        if (this.log.isDebugEnabled()) {
            this.log.debug("setData: <- message size =" + message.length + " bytes.");
        }
        // The array is kept by reference, not copied, so changing it afterwards changes what the
        // next sign or encrypt call processes.
        this.message = message;

        if (this.log.isDebugEnabled()) {
            this.log.debug("setData: -> ");
        }
    }

    /**
     * Creates signed CMS/PKCS#7 data with specified certificate and private key.
     *
     * @param signerKey  Signer private key
     * @param signerCert Signer certificate
     * @return Signed CMS/PKCS#7 message
     * @throws SignatureException if signing fails
     */
    public byte[] signMessage(PrivateKey signerKey, Certificate signerCert) throws SignatureException {
        if (this.log.isDebugEnabled()) {
            this.log.debug("signMessage: <- private key = " + signerKey + " signerCert = " + signerCert);
        }
        byte[] result = null;

        // Both a null and a zero-length payload are refused before any native work starts.
        if (this.message == null || this.message.length == 0) {
            this.log.error("signMessage: Nothing to sign");
            throw new SignatureException("Nothing to sign");
        }
        // The native call takes the key's alias rather than key material, so only
        // CryptoProPrivateKey, which supplies getAlias, is accepted.
        if (!(signerKey instanceof CryptoProPrivateKey)) {
            this.log.error("signMessage: Unsupported private key " + signerKey);
            throw new SignatureException("Unsupported private key");
        }

        try {
            // getEncoded supplies the certificate's encoded form; the native routine returns the
            // complete signed message, not a bare signature value.
            result = cryptoProSignMessage(((CryptoProPrivateKey) signerKey).getAlias(), signerCert.getEncoded(), this.message);
        } catch (CertificateEncodingException ex) {
            // Wrapped in an unchecked exception, so it reaches the caller outside the declared
            // SignatureException.
            throw new RuntimeException(ex.getMessage(), ex);
        } catch (GPKClientException gpke) {
            this.log.error("signMessage: ", gpke);
            // Only the message text is carried into SignatureException; the full exception with
            // its stack trace is written to the log just above.
            throw new SignatureException(gpke.getMessage());
        }
        if (this.log.isDebugEnabled()) {
            this.log.debug("signMessage: -> signed message size = " + result.length + " bytes.");
        }
        return result;
    }

    /**
     * Creates encrypted CMS/PKCS#7 data with specified certificate and private key.
     *
     * @param signerKey      Signer private key
     * @param recipientCerts Recipient certificate array
     * @return Encrypted CMS/PKCS#7 message
     * @throws SignatureException if encryption fails
     */
    public byte[] encryptMessage(PrivateKey signerKey, Certificate[] recipientCerts) throws SignatureException {
        if (this.log.isDebugEnabled()) {
            this.log.debug("encryptMessage: <- recipientCerts = "
                    + (recipientCerts == null ? null : Arrays.asList(recipientCerts)));
        }
        byte[] result = null;

        if (this.message == null || this.message.length == 0) {
            this.log.error("encryptMessage: Nothing to encrypt");
            throw new SignatureException("Nothing to encrypt");
        }
        // Checks run in the order payload, recipients, key, so an empty payload is reported even
        // when the recipient array is also empty.
        if (recipientCerts == null || recipientCerts.length == 0) {
            this.log.error("encryptMessage: No recipients");
            throw new SignatureException("No recipients");
        }
        if (!(signerKey instanceof CryptoProPrivateKey)) {
            this.log.error("signMessage: Unsupported private key " + signerKey);
            throw new SignatureException("Unsupported private key");
        }

        try {
            // Recipient certificates are encoded into a parallel array in the same order; for
            // example, two recipients give a two-row array whose row i holds the encoding of
            // recipientCerts[i].
            byte[][] certs = new byte[recipientCerts.length][];
            for (int i = 0; i < certs.length; i++) {
                certs[i] = recipientCerts[i].getEncoded();
            }
            // The signer's alias travels with the recipient encodings; the stored payload is not
            // replaced by the result.
            result = cryptoProEncryptMessage(((CryptoProPrivateKey) signerKey).getAlias(), certs, this.message);
        } catch (CertificateEncodingException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        } catch (GPKClientException gpke) {
            this.log.error("encryptMessage: ", gpke);
            throw new SignatureException(gpke.getMessage());
        }
        if (this.log.isDebugEnabled()) {
            this.log.debug("encryptMessage: -> encrypted message size = " + result.length + " bytes.");
        }
        return result;
    }

    private static native byte[] cryptoProSignMessage(String alias, byte[] certificate, byte[] data) throws GPKClientException;

    private static native byte[] cryptoProEncryptMessage(String alias, byte[][] certificates, byte[] data) throws GPKClientException;

    /**
     * Shared by setData and both operations; it stays null until setData is first called.
     */
    private byte[] message;

    /**
     * Repeats a sign-then-encrypt round 1000 times with one key alias and a certificate file read
     * from the working directory.
     */
    public static void main(String[] args) throws IOException, CertificateException, SignatureException {
        Security.addProvider(new CryptoPro2());
        PrivateKey key = new CryptoProPrivateKey("cft_test_2");
        Certificate cert = CertificateFactory.getInstance("X509").generateCertificate(
                new ByteArrayInputStream(FileUtils.readFileToByteArray(new File("cft_test_2.cer"))));
        CryptoPro2Message cpm = new CryptoPro2Message();
        for (int i = 0; i < 1000; i++) {
            // Each pass restarts from the same short payload and then replaces it with its own
            // signed form, so encryption works on the signed message; the encrypted result is
            // discarded.
            cpm.setData("TEST".getBytes());
            cpm.setData(cpm.signMessage(key, cert));
            cpm.encryptMessage(key, new Certificate[]{cert});
        }
    }
}
