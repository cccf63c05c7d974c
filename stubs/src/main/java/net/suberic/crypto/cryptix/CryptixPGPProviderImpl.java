/*
 * Stand-in for the Cryptix engine of the javamail-crypto library, which no registry serves:
 * encrypts with BouncyCastle's OpenPGP for the encryption key of the key's bundle.
 */
package net.suberic.crypto.cryptix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Date;

import net.suberic.crypto.PGPProviderImpl;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * Encrypts the data as one binary literal packet under AES-128 with an integrity packet, addressed
 * to the first encryption-capable key in the bundle of the given CryptixPGPEncryptionKey, and
 * returns it ASCII-armored; any other Key type fails the cast, and a PGPException becomes a
 * GeneralSecurityException with the same message.
 */
public class CryptixPGPProviderImpl implements PGPProviderImpl {

    public byte[] encrypt(byte[] data, Key key) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        ArmoredOutputStream armored = new ArmoredOutputStream(result);
        try {
            PGPEncryptedDataGenerator gen = new PGPEncryptedDataGenerator(
                    new BcPGPDataEncryptorBuilder(PGPEncryptedData.AES_128).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
            gen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(((CryptixPGPEncryptionKey) key).getKeyBundle().getEncryptionKey()));
            OutputStream enc = gen.open(armored, new byte[4096]);
            OutputStream lit = new PGPLiteralDataGenerator().open(enc, PGPLiteralData.BINARY, "", data.length, new Date());
            lit.write(data);
            lit.close();
            enc.close();
        } catch (PGPException e) {
            throw new GeneralSecurityException(e.getMessage());
        }
        armored.close();
        return result.toByteArray();
    }
}
