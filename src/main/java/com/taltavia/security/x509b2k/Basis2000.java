/*
 * Registers a security provider named Basis2000, version 1.1, that maps the Signature.Basis2000
 * service to the class Basis2000Signature. The put and the two Config calls run inside
 * AccessController.doPrivileged, so they use the provider's own privileges. Once that succeeds,
 * the provider is passed to Config.logProvider.
 */
package com.taltavia.security.x509b2k;

import com.taltavia.security.gpk.Config;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.apache.log4j.Logger;

/**
 * Regisler Basis2000 provider.
 *
 */
public class Basis2000 extends Provider {
	private final Logger log = Logger.getLogger(getClass());
	static {Config.getString("FAKE CALL");}

	/**
	 * Constructor
	 *
	 */
	public Basis2000() {
		super("Basis2000", 1.1, "Basis2000 Verifi only provider");
		if (log.isDebugEnabled()) {
			log.debug("Basis2000: <- Initialization...");
		}

		Object o = AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer("run: <- Registering MessagePRO algorithms").toString());
				}
				put("Signature.Basis2000","com.taltavia.security.x509b2k.Basis2000Signature");
				// Config.initProvider is called after the put, so the Signature.Basis2000 entry
				// already exists when Config receives the provider.
				Config.initProvider("Signature.Basis2000",Basis2000.this);
				Config.refreshOIDs(Basis2000.this);
				if (log.isDebugEnabled()) {
					log.debug("run: -> Basis2000 algorithms registered");
				}
				return Basis2000.this;
			}
		});

		if (o == null) {
			log.debug(new StringBuffer("Basis2000: -> Initialization failed").toString());
		} else {
			Config.logProvider(this,log);
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Basis2000: -> Initialization complete").toString());
			}
		}
	}
}
