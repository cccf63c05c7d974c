/*
 * Pairs a key store file with its password; equality covers both, while the hash and the text
 * leave the password out.
 */
package com.taltavia.tools.beans.security;

import java.io.File;
import java.util.Arrays;

public class KeyStoreAccess {
    private File file;
    private char[] password;

    public KeyStoreAccess(File file, char[] password) {
        this.file = file;
        this.password = password;
    }

    public File getFile() {
        return file;
    }

    public char[] getPassword() {
        return password;
    }

    //no passwords in toString!!!
    public String toString() {
        // Shows whether a password is present, as null or ***, without revealing its characters.
        return "KeyStoreAccess{" +
            "file=" + file +
            ", password=" + (password == null ? "null" : "***") +
            "}";
    }

    /**
     * Compares the file with File.equals and the passwords by content; a null file throws
     * NullPointerException here and in hashCode.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final KeyStoreAccess storeAccess = (KeyStoreAccess) o;

        if (!file.equals(storeAccess.file)) return false;
        if (!Arrays.equals(password, storeAccess.password)) return false;

        return true;
    }

    public int hashCode() {
        return file.hashCode();
    }

    public static String classVersion() {
        return "$Id: KeyStoreAccess.java,v 1.1 2005/11/15 04:33:19 asmith Exp $";
    }
}
