package com.taltavia.security.x509bcr;

import com.taltavia.security.gpk.Config;

/**
 * BiCrypt signature (BCR): the BiCrypt cryptobox signature with the com.taltavia.x509bcr.host,
 * port and alias settings in place of the com.taltavia.cryptobox ones.
 */
public class BiCryptSignature extends BiCryptSberSignature {

	public BiCryptSignature() {
		String host = Config.getString(Config.BCR_HOST);
		String port = Config.getString(Config.BCR_PORT);
		String alias = Config.getString(Config.BCR_ALIAS);
		if (host != null) engineSetParameter(HOST, host);
		if (port != null) engineSetParameter(PORT, port);
		if (alias != null) engineSetParameter(ALIAS, alias);
	}
}
