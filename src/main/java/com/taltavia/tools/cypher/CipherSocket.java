package com.taltavia.tools.cypher;

import com.taltavia.tools.Cfg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * This class implements a plain socket which encyphers all data in channel
 * with a CFB cypher keyed from the configured key file.
 */
public class CipherSocket extends Socket {
	private CipherInputStream  _inputStream = null;
	private CipherOutputStream _outputStream = null;
	private Cypher_CFB cyph = null;

	/**
	 * Creates an encyphered streams and connects this socket to the specified port number on the named host.
	 * @param host the host name.
	 * @param port the port number.
	 * @throws Exception if failed to establish an connection with given params.
	 */
	 public CipherSocket(String host, int port) throws Exception {
		super(host, port);
		// If KEYFILE is not set, the key is read from "conf/key".
		try {
			String keyfile = Cfg.getProperty("KEYFILE", "conf/key");
			cyph = new Cypher_CFB(keyfile);
			// Both streams share the same Cypher_CFB instance.
			_inputStream = new CipherInputStream( super.getInputStream(), cyph );
			_outputStream = new CipherOutputStream( super.getOutputStream(), cyph );
		} catch (Exception e) {
			try {
				super.close();
			} catch (IOException ce) {}
			throw e;
		}
	}

	/**
	 * Returns the decyphering socket InputStream.
	 * @return InputStream the socket InputStream.
	 */
	public InputStream getInputStream() throws IOException {
		// Callers get the deciphering wrapper instead of the raw socket stream. After close this
		// returns null.
		return _inputStream;
	}

	/**
	 * Returns the encyphering socket OutStream.
	 * @return OutStream the socket OutStream.
	 */
	public OutputStream getOutputStream()  throws IOException{
		return _outputStream;
	}

	/**
	 * Closes a connection with socket.
	 * @throws IOException if an I/O error occurs during closing the connection socket .
	 */
	public void close() throws IOException {
		// Errors while closing either stream are ignored. Only the socket's own close can throw.
		// Closing a socket stream closes its socket again, which must then end here.
		if (isClosed())
			return;
		super.close();
		try {
			_inputStream.close();
		}catch (Exception e) {}
		_inputStream = null;
		try {
			_outputStream.close();
		}catch (Exception e) {}
		_outputStream = null;
	}

}
