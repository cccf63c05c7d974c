/*
 * Stand-in for MindTerm SSH2Authenticator, which no registry serves: the user name and the ways
 * to authenticate.
 */
package com.mindbright.ssh2;

import java.util.ArrayList;
import java.util.List;

public class SSH2Authenticator {
    private final String username;
    private final List modules = new ArrayList();

    public SSH2Authenticator(String username) {
        this.username = username;
    }

    public void addModule(SSH2AuthModule module) {
        modules.add(module);
    }

    String getUsername() {
        return username;
    }

    List getModules() {
        return modules;
    }
}
