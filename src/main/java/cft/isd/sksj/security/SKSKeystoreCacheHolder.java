/*
 * Tracks an init flag and one cached private key in static state. init only sets the flag. destroy
 * clears the flag, asks the key-cache controller for the cached key's provider to clean when a key
 * is held, and then drops the reference.
 */
package cft.isd.sksj.security;

import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.keystore.cache.SKSKeystoreCacheController;
import cft.isd.security.sks.keystore.cache.ifaces.SKSCachedPrivateKey;

import java.security.PrivateKey;

public class SKSKeystoreCacheHolder {

	private static PrivateKey cachedKey;
	
	private static boolean isInit;

	public static boolean init() throws SKSException {
		isInit = true;
		return isInit;
	}

	/**
	 * Destroys caches
	 * 
	 * @throws SKSException
	 */
	public static boolean destroy() throws SKSException {
		isInit = false;
		if (cachedKey != null) {
			// The cast assumes that any cached key is an SKSCachedPrivateKey, so that its provider
			// can be used to find the matching cache controller.
			SKSKeystoreCacheController.getInstance(((SKSCachedPrivateKey) cachedKey).getProvider()).clean();
		}
		clean();
		return true;
	}
	
	public static boolean getStatus() {
		return (isInit);
	}

	private static void clean() {
		cachedKey = null;
	}
	
	private SKSKeystoreCacheHolder() {
	}
}
