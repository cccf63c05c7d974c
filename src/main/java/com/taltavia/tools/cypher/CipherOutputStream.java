/*
 * Wraps an output stream so each chunk written is encrypted by the shared Cypher_CFB, in write
 * order, before it goes on to the underlying stream.
 */
package com.taltavia.tools.cypher;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts what it writes to the underlying stream with the given cypher.
 */
public class CipherOutputStream extends FilterOutputStream {
	private final Cypher_CFB cyph;

	public CipherOutputStream(OutputStream out, Cypher_CFB cyph) {
		super(out);
		this.cyph = cyph;
	}

	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// encrypt works in place, so it runs on a copy and leaves the caller's array unchanged.
		byte[] buf = new byte[len];
		System.arraycopy(b, off, buf, 0, len);
		cyph.encrypt(buf, 0, len);
		out.write(buf, 0, len);
	}
}
