/*
 * Makes and reads OpenPGP messages with Bouncy Castle, taking keys from key bundles. clearSignPGP
 * writes armored clear-signed text. encryptStringPGP and signEncrPGP go through encode, which
 * nests literal data inside optional signature, compression, encryption and armor layers.
 * decryptVerifyPGP removes the same layers in reverse order. signer recovers a private key with a
 * passphrase and sets up SHA-256 signing for both signing paths. Bouncy Castle and I/O errors come
 * out as MessageException, and a failed key recovery as UnrecoverableKeyException.
 */
package com.taltavia.tools.utils;

import com.taltavia.tools.beans.security.PGPBean;

import cryptix.message.MessageException;
import cryptix.pki.KeyBundle;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPMarker;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * OpenPGP operations on key bundles: clear signature, encryption, signature with encryption, and
 * decryption with signature check.
 */
public class PGPUtils {

    /**
     * The text clear-signed (RFC 4880, 7.1) with the signing key of keyBundle, ASCII-armored.
     */
    public static byte[] clearSignPGP(String query, KeyBundle keyBundle, char[] passwd) throws MessageException, UnrecoverableKeyException {
        try {
            // A canonical text signature hashes lines joined by CRLF, which is why the loop feeds
            // CRLF between lines itself.
            PGPSignatureGenerator sigGen = signer(keyBundle.getSigningKey(), passwd, PGPSignature.CANONICAL_TEXT_DOCUMENT);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            ArmoredOutputStream armored = new ArmoredOutputStream(result);
            armored.beginClearText(HashAlgorithmTags.SHA256);
            BufferedReader reader = new BufferedReader(new StringReader(query));
            // Lines are read one ahead so the last line is hashed with no trailing CRLF: for
            // "a\nb" the signature covers "a\r\nb", while the armored text gets "a\r\nb\r\n".
            String line = reader.readLine();
            while (line != null) {
                String next = reader.readLine();
                // Only the hashed copy goes through stripEnd with space and tab; the armored text
                // keeps each line as given.
                byte[] signed = StringUtils.stripEnd(line, " \t").getBytes("UTF-8");
                sigGen.update(signed);
                armored.write(line.getBytes("UTF-8"));
                armored.write("\r\n".getBytes("US-ASCII"));
                if (next != null)
                    sigGen.update("\r\n".getBytes("US-ASCII"));
                line = next;
            }
            // The clear text is ended before the signature is written, so the signature goes into
            // the armored block that follows the text.
            armored.endClearText();
            sigGen.generate().encode(new BCPGOutputStream(armored));
            // Closing the armor writes its closing lines, so result is read only after this.
            armored.close();
            return result.toByteArray();
        } catch (IOException e) {
            throw new MessageException(e.getMessage());
        } catch (PGPException e) {
            throw new MessageException(e.getMessage());
        }
    }

    /**
     * The UTF-8 bytes of data encrypted for the encryption key of bundle, binary.
     */
    public static byte[] encryptStringPGP(String data, KeyBundle bundle) throws MessageException {
        try {
            // No signer, no compression and no armor: the output is binary encrypted literal data.
            return encode(data.getBytes("UTF-8"), bundle, null, null, false, false);
        } catch (IOException e) {
            throw new MessageException(e.getMessage());
        } catch (UnrecoverableKeyException e) {
            throw new MessageException(e.getMessage());
        }
    }

    /**
     * The bean's data signed with its sign key bundle, where given, and encrypted for its key
     * bundle, where given; compressed and armored as the bean says.
     */
    public static byte[] signEncrPGP(PGPBean bean) throws MessageException, UnrecoverableKeyException {
        return encode(bean.getData(), bean.getKeyBundle(), bean.getSignKeyBundle(), bean.getSignKeyBundlePasswd(),
                bean.isCompressed(), bean.isArmorMessage());
    }

    private static PGPSignatureGenerator signer(PGPSecretKey key, char[] passwd, int type) throws MessageException, UnrecoverableKeyException {
        // A bundle with no signing key fails here, before any output is written.
        if (key == null)
            throw new MessageException("No signing key");
        PGPPrivateKey privateKey;
        try {
            // A wrong passphrase fails the extraction; it is rethrown as
            // UnrecoverableKeyException, which keeps it apart from MessageException.
            privateKey = key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passwd));
        } catch (PGPException e) {
            throw new UnrecoverableKeyException(e.getMessage());
        }
        try {
            PGPSignatureGenerator sigGen = new PGPSignatureGenerator(
                    new BcPGPContentSignerBuilder(key.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256));
            sigGen.init(type, privateKey);
            return sigGen;
        } catch (PGPException e) {
            throw new MessageException(e.getMessage());
        }
    }

    private static byte[] encode(byte[] data, KeyBundle encrBundle, KeyBundle signBundle, char[] passwd,
                                 boolean compressed, boolean armor) throws MessageException, UnrecoverableKeyException {
        try {
            // The signing key is recovered first, so a bad passphrase fails before anything is
            // built.
            PGPSignatureGenerator sigGen = signBundle == null ? null
                    : signer(signBundle.getSigningKey(), passwd, PGPSignature.BINARY_DOCUMENT);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // With armor off, out is result itself, so there is nothing extra to close at the end.
            OutputStream out = armor ? new ArmoredOutputStream(result) : (OutputStream) result;
            OutputStream enc = out;
            PGPEncryptedDataGenerator encGen = null;
            if (encrBundle != null) {
                // AES-128 with an integrity packet; the session key comes from a new SecureRandom
                // on each call.
                encGen = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(PGPEncryptedData.AES_128)
                        .setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
                encGen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(encrBundle.getEncryptionKey()));
                // Opened with a 4096-byte buffer, the encrypted stream is written in
                // partial-length packets, so the total size need not be known beforehand.
                enc = encGen.open(out, new byte[4096]);
            }
            PGPCompressedDataGenerator comGen = null;
            OutputStream body = enc;
            if (compressed) {
                comGen = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
                body = comGen.open(enc);
            }
            // The one-pass header comes before the literal data so a reader can hash while
            // reading; false marks it as the only one-pass signature.
            if (sigGen != null)
                sigGen.generateOnePassVersion(false).encode(body);
            // The literal packet declares data.length bytes, an empty file name and the current
            // time; exactly that many bytes are written next.
            OutputStream lit = new PGPLiteralDataGenerator().open(body, PGPLiteralData.BINARY, "", data.length, new Date());
            lit.write(data);
            lit.close();
            if (sigGen != null) {
                // The signature covers the same bytes as the literal body and is written after it,
                // closing the one-pass structure.
                sigGen.update(data);
                sigGen.generate().encode(body);
            }
            // Layers are closed from the innermost out, compression then encryption then armor, so
            // each close finishes its packets while the outer stream is still open.
            if (comGen != null)
                comGen.close();
            if (encGen != null)
                encGen.close();
            if (armor)
                out.close();
            return result.toByteArray();
        } catch (IOException e) {
            throw new MessageException(e.getMessage());
        } catch (PGPException e) {
            throw new MessageException(e.getMessage());
        }
    }

    /**
     * The data of the bean's input: decrypted with its decrypt key bundle where encrypted, and,
     * where signed and a verify key bundle is given, only if the signature is good.
     */
    public static byte[] decryptVerifyPGP(PGPBean bean) throws MessageException, UnrecoverableKeyException {
        try {
            // getDecoderStream takes both armored and binary input.
            BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(bean.getInputData()));
            Object o = factory.nextObject();
            // A leading marker packet carries no data and is skipped.
            if (o instanceof PGPMarker)
                o = factory.nextObject();
            PGPPublicKeyEncryptedData encrypted = null;
            if (o instanceof PGPEncryptedDataList) {
                PGPPrivateKey key = null;
                // Tries each recipient entry until one whose key ID is in the decrypt bundle gives
                // a private key. An extraction failure throws at once, without trying later
                // entries.
                for (Iterator it = ((PGPEncryptedDataList) o).getEncryptedDataObjects(); key == null && it.hasNext();) {
                    encrypted = (PGPPublicKeyEncryptedData) it.next();
                    PGPSecretKey secret = bean.getDecryptKeyBundle().getSecretKey(encrypted.getKeyID());
                    if (secret != null) {
                        try {
                            key = secret.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
                                    .build(bean.getDecryptKeyBundlePasswd()));
                        } catch (PGPException e) {
                            throw new UnrecoverableKeyException(e.getMessage());
                        }
                    }
                }
                if (key == null)
                    throw new MessageException("No key to decrypt the message");
                // The decrypted stream is parsed as a fresh packet sequence, which the compression
                // step below may unwrap again.
                factory = new BcPGPObjectFactory(encrypted.getDataStream(new BcPublicKeyDataDecryptorFactory(key)));
                o = factory.nextObject();
            }
            if (o instanceof PGPCompressedData) {
                factory = new BcPGPObjectFactory(((PGPCompressedData) o).getDataStream());
                o = factory.nextObject();
            }
            PGPOnePassSignature ops = null;
            if (o instanceof PGPOnePassSignatureList) {
                // Only the first one-pass signature is used.
                ops = ((PGPOnePassSignatureList) o).get(0);
                o = factory.nextObject();
            }
            // After the layers are removed, the next packet must be literal data; any other shape
            // fails here.
            if (!(o instanceof PGPLiteralData))
                throw new MessageException("No literal data in the message");
            InputStream in = ((PGPLiteralData) o).getInputStream();
            // The whole literal body is read before the signature and integrity checks, and it is
            // returned only if they pass.
            byte[] data = IOUtils.toByteArray(in);
            if (ops != null && bean.getVerifyKeyBundle() != null) {
                // The signer is looked up by the key ID in the one-pass header.
                PGPPublicKey verifyKey = bean.getVerifyKeyBundle().getPublicKey(ops.getKeyID());
                if (verifyKey == null)
                    throw new MessageException("Message is signed by an unknown key");
                ops.init(new BcPGPContentVerifierBuilderProvider(), verifyKey);
                ops.update(data);
                // The signature list follows the literal data in the same packet stream, so it can
                // be read only after the data is consumed.
                PGPSignatureList signatures = (PGPSignatureList) factory.nextObject();
                if (!ops.verify(signatures.get(0)))
                    throw new MessageException("Signature is not valid");
            }
            // The integrity check needs the decrypted stream read to its end, which is why it runs
            // last; messages without an integrity packet skip it.
            if (encrypted != null && encrypted.isIntegrityProtected() && !encrypted.verify())
                throw new MessageException("Message failed integrity check");
            return data;
        } catch (IOException e) {
            throw new MessageException(e.getMessage());
        } catch (PGPException e) {
            throw new MessageException(e.getMessage());
        }
    }
}
