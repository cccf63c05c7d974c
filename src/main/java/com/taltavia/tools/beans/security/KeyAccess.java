/*
 * Pairs a key alias with its password and compares by both, while printing the password only as
 * asterisks.
 */
package com.taltavia.tools.beans.security;

import java.util.Arrays;

public class KeyAccess {
    private String alias;
    private char[] password;

    public KeyAccess(String alias, char[] password) {
        this.alias = alias;
        this.password = password;
    }

    public String getAlias() {
        return alias;
    }

    public char[] getPassword() {
        return password;
    }

    /**
     * Compares password contents with Arrays.equals rather than array identity; throws
     * NullPointerException if this alias is null.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final KeyAccess keyAccess = (KeyAccess) o;

        if (!alias.equals(keyAccess.alias)) return false;
        if (!Arrays.equals(password, keyAccess.password)) return false;

        return true;
    }

    /**
     * Uses the alias alone, which agrees with equals because equal objects always share an alias.
     */
    public int hashCode() {
        return alias.hashCode();
    }

    public String toString() {
        return "KeyAccess{" +
                "alias='" + alias + "'" +
                ", password=***" +
                "}";
    }

    public static String classVersion() {
        return "$Id: KeyAccess.java,v 1.1 2005/11/15 04:33:19 asmith Exp $";
    }
}
