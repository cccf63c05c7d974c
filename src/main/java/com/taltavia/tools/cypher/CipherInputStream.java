/*
 * Wraps an input stream so that each chunk it reads is decrypted in place by the shared
 * Cypher_CFB, in read order, as the cipher's feedback state needs.
 */
package com.taltavia.tools.cypher;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts what it reads from the underlying stream with the given cypher.
 */
public class CipherInputStream extends FilterInputStream {
	private final Cypher_CFB cyph;

	public CipherInputStream(InputStream in, Cypher_CFB cyph) {
		super(in);
		this.cyph = cyph;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		// Only the bytes actually read are decrypted; on end of stream or a zero count the cipher
		// state is left untouched.
		if (n > 0)
			cyph.decrypt(b, off, n);
		return n;
	}
}
