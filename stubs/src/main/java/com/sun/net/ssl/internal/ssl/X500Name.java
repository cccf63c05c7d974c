/*
 * Stand-in for the X.500 name of the old JSSE, which Java 17 no longer has: a distinguished name
 * parsed by javax.security.auth.x500.X500Principal, equal to any principal of the same name.
 */
package com.sun.net.ssl.internal.ssl;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public class X500Name implements Principal {
    private final X500Principal name;

    public X500Name(String dname) throws IOException {
        try {
            name = new X500Principal(dname);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    public String getName() {
        return name.getName();
    }

    public boolean equals(Object o) {
        if (o instanceof X500Name)
            return name.equals(((X500Name) o).name);
        if (o instanceof Principal) {
            try {
                return name.equals(new X500Principal(((Principal) o).getName()));
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return false;
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name.toString();
    }
}
