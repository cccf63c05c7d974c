/*
 * Names one key store entry by alias alone, with no key password, together with the KeyStoreAccess
 * for that store's file and password.
 */
package com.taltavia.tools.beans.security;

/**
 * Public key access data
 */
public class PublicKeyAccess {
    private String alias;
    private KeyStoreAccess keyStore;

    public PublicKeyAccess(String alias, KeyStoreAccess keyStore) {
        // Goes through the setters, which only assign the fields.
        setAlias(alias);
        setKeyStore(keyStore);
    }

    public KeyStoreAccess getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStoreAccess keyStore) {
        this.keyStore = keyStore;
    }

    public static String classVersion() {
        return "$Id: PublicKeyAccess.java,v 1.1 2006/04/05 06:08:40 jdoe Exp $";
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
