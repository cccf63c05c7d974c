package com.taltavia.security.x509b2k;

import com.taltavia.security.gpk.Config;
import com.taltavia.security.x509cp.CryptoProSignature;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Basis2000 signature, verification only: checks a signature against the certificate of a
 * Basis2000PublicKey in a GPKClient session of the server at com.taltavia.x509b2k.host and port.
 */
public class Basis2000Signature extends CryptoProSignature {

	public Basis2000Signature() {
		super(Config.B2K_HOST, Config.B2K_PORT);
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		log.error("engineInitSign: Basis2000 verifies only");
		throw new InvalidKeyException("Basis2000 verifies only");
	}

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		if (!(publicKey instanceof Basis2000PublicKey)) {
			log.error("engineInitVerify: Invalid Key - " + publicKey);
			throw new InvalidKeyException("Invalid Key.");
		}
		this.key = publicKey;
		this.data = new ByteArrayOutputStream();
	}
}
