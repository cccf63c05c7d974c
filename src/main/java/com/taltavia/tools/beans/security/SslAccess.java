/*
 * Pairs a key store and a trust store, each a KeyStoreAccess, and gives them null-aware equality
 * and hashing.
 */
package com.taltavia.tools.beans.security;

public class SslAccess {
    private KeyStoreAccess sslStore;
    private KeyStoreAccess trustStore;

    public SslAccess(KeyStoreAccess sslStore, KeyStoreAccess trustStore) {
        this.sslStore = sslStore;
        this.trustStore = trustStore;
    }

    public KeyStoreAccess getSslStore() {
        return sslStore;
    }

    public KeyStoreAccess getTrustStore() {
        return trustStore;
    }

    //no passwords in toString!!!
    public String toString() {
        // Relies on KeyStoreAccess.toString to mask each password.
        return "SslAccess{" +
            "sslStore=" + sslStore +
            ", trustStore=" + trustStore +
            "}";
    }

    /**
     * Each store is compared separately: both null counts as equal, otherwise
     * KeyStoreAccess.equals checks file and password contents.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SslAccess sslAccess = (SslAccess) o;

        if (sslStore == null) {
            if (sslAccess.sslStore != null) return false;
        } else {
            if (!sslStore.equals(sslAccess.sslStore)) return false;
        }

        if (trustStore == null) {
            if (sslAccess.trustStore != null) return false;
        } else {
            if (!trustStore.equals(sslAccess.trustStore)) return false;
        }

        return true;
    }

    /**
     * Sums the stores' hashes onto 1, skipping null ones: two null stores give 1, and swapping the
     * key and trust stores gives the same hash though equals then returns false.
     */
    public int hashCode() {
        int result = 1;

        if (sslStore != null) {
            result += sslStore.hashCode();
        }

        if (trustStore != null) {
            result += trustStore.hashCode();
        }

        return result;
    }

    public static String classVersion() {
        return "$Id: SslAccess.java,v 1.2 2006/09/14 04:00:16 jdoe Exp $";
    }
}
