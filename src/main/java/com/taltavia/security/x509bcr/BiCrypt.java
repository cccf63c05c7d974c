/*
 * Registers the BiCrypt provider, version 1.2. It offers two signature services, BCR backed by
 * BiCryptSignature and BCRSBER backed by BiCryptSberSignature, plus a PrivateKey.BCR entry. For
 * each service, the entry and its aliases are put first and Config.initProvider is called straight
 * after. Config.refreshOIDs runs once, after every entry is in place, and all of this runs inside
 * a privileged action.
 */
package com.taltavia.security.x509bcr;

import com.taltavia.security.gpk.Config;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.apache.log4j.Logger;

/**
 * BiCrypt provider.
 *
 */
public class BiCrypt extends Provider {
	private final Logger log = Logger.getLogger(BiCrypt.class);

	static {
		// HACK: initialize config
		Config.getString("FAKE CALL");
	}

	/**
	 * Constructor.
	 * 
	 */
	public BiCrypt() {
		super("BiCrypt", 1.2, "BiCrypt (sign/verify)");
		if (log.isDebugEnabled()) {
			log.debug("BiCrypt: <- Initialization...");
		}

		Object o = AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				if (log.isDebugEnabled()) {
					log.debug(
							new StringBuffer("run: <- Registering BiCrypt algorithms")
									.toString());
				}
				put("Signature.BCR", "com.taltavia.security.x509bcr.BiCryptSignature");
				// The Alg.Alias entries let callers request BCR by any of these names, including
				// the bare numeric form and the OID-prefixed numeric form.
				put("Alg.Alias.Signature.BicryptSG", "BCR");
				put("Alg.Alias.Signature.1.3.643.3.3.19","BCR");
				put("Alg.Alias.Signature.OID.1.3.643.3.3.19","BCR");
				put("Alg.Alias.Signature.GOST_R34.11-94withBicryptSG","BCR");
				Config.initProvider("BCR",BiCrypt.this);

				// BCRSBER is the name served by BiCryptSberSignature. Both BiCrypt key classes
				// report BicryptSberSign as their algorithm, and the alias below maps that name to
				// BCRSBER.
				put("Signature.BCRSBER", "com.taltavia.security.x509bcr.BiCryptSberSignature");
				put("Alg.Alias.Signature.BicryptSberSign", "BCRSBER");
				put("Alg.Alias.Signature.BicryptSberSign", "BCRSBER");
				put("Alg.Alias.Signature.1.3.643.3.3.19.1","BCRSBER");
				put("Alg.Alias.Signature.OID.1.3.643.3.3.19.1","BCRSBER");
				Config.initProvider("BCRSBER",BiCrypt.this);

				put("PrivateKey.BCR", "com.taltavia.security.x509bcr.BiCryptPrivateKey");
				Config.refreshOIDs(BiCrypt.this);
				if (log.isDebugEnabled()) {
					log.debug("run: -> BiCrypt algorithms registered");
				}
				return BiCrypt.this;
			}
		});

		if (o == null) {
			log.debug(
					new StringBuffer("BiCrypt: -> Initialization failed")
							.toString());
		} else {
			Config.logProvider(this, log);
			if (log.isDebugEnabled()) {
				log
						.debug(new StringBuffer(
								"BiCrypt: -> Initialization complete").toString());
			}
		}
	}
}
