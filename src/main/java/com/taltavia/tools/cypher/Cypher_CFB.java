package com.taltavia.tools.cypher;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in 8-bit cipher feedback mode, keyed from a key file: the 16 key bytes followed by their
 * CRC32 in 4 bytes, most significant first. One instance keeps the state of both directions of a
 * channel: what one end encrypts, the other end's instance with the same key decrypts.
 */
public class Cypher_CFB {
	private static final int KEY_LENGTH = 16;
	private final Cipher encryptor;
	private final Cipher decryptor;

	/**
	 * @throws BadFileFormat if the file is not 20 bytes long
	 * @throws WrongCRCException if the key does not match its control sum
	 */
	public Cypher_CFB(String keyfile) throws IOException, CryptException, GeneralSecurityException {
		File file = new File(keyfile);
		if (file.length() != KEY_LENGTH + 4)
			throw new BadFileFormat();
		byte[] key = new byte[KEY_LENGTH];
		long crc;
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(key);
			crc = in.readInt() & 0xFFFFFFFFL;
		} finally {
			in.close();
		}
		CRC32 check = new CRC32();
		check.update(key);
		if (check.getValue() != crc)
			throw new WrongCRCException();
		SecretKeySpec spec = new SecretKeySpec(key, "AES");
		IvParameterSpec iv = new IvParameterSpec(new byte[KEY_LENGTH]);
		encryptor = Cipher.getInstance("AES/CFB8/NoPadding");
		encryptor.init(Cipher.ENCRYPT_MODE, spec, iv);
		decryptor = Cipher.getInstance("AES/CFB8/NoPadding");
		decryptor.init(Cipher.DECRYPT_MODE, spec, iv);
	}

	/** Encrypts len bytes of buf from off in place. */
	public synchronized void encrypt(byte[] buf, int off, int len) {
		if (len > 0)
			System.arraycopy(encryptor.update(buf, off, len), 0, buf, off, len);
	}

	/** Decrypts len bytes of buf from off in place. */
	public synchronized void decrypt(byte[] buf, int off, int len) {
		if (len > 0)
			System.arraycopy(decryptor.update(buf, off, len), 0, buf, off, len);
	}
}
