/*
 * Pairs a user name with the KeyStoreAccess for that user's key store, both fixed at construction.
 */
package com.taltavia.tools.beans.security;

public class UserKeyAccess {
    private String userName;
    private KeyStoreAccess keyStore;

    public UserKeyAccess(String userName, KeyStoreAccess keyStore) {
        this.keyStore = keyStore;
        this.userName = userName;
    }

    public KeyStoreAccess getKeyStore() {
        return keyStore;
    }

    public String getUserName() {
        return userName;
    }

    //No passwords in toString
    public String toString() {
        // Relies on KeyStoreAccess.toString to mask the store password; the user name is printed
        // as is.
        return "UserKeyAccess{" +
            "keyStore=" + keyStore +
            ", userName='" + userName + "'" +
            "}";
    }

    public static String classVersion() {
        return "$Id: UserKeyAccess.java,v 1.1 2005/11/15 04:33:19 asmith Exp $";
    }
}
