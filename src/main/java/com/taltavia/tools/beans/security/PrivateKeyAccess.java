/*
 * Pairs a KeyAccess, the alias and password of one key, with a KeyStoreAccess for a store file,
 * and with no equals override two instances compare by identity.
 */
package com.taltavia.tools.beans.security;

/**
 * Representation of private key stuff.
 */
public class PrivateKeyAccess {
    private KeyAccess key;
    private KeyStoreAccess keyStore;

    /**
     * Stores both references as given; nothing checks them for null.
     */
    public PrivateKeyAccess(KeyAccess key, KeyStoreAccess keyStore) {
        this.key = key;
        this.keyStore = keyStore;
    }

    public KeyAccess getKey() {
        return key;
    }

    public void setKey(KeyAccess key) {
        this.key = key;
    }

    public KeyStoreAccess getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStoreAccess keyStore) {
        this.keyStore = keyStore;
    }

    public static String classVersion() {
        return "$Id: PrivateKeyAccess.java,v 1.1 2005/11/15 04:33:19 asmith Exp $";
    }
}
