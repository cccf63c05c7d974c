/*
 * Stand-in for MindTerm SSH2AuthPassword, which no registry serves: password authentication
 * through JSch.
 */
package com.mindbright.ssh2;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

public class SSH2AuthPassword implements SSH2AuthModule {
    private final String password;

    public SSH2AuthPassword(String password) {
        this.password = password;
    }

    public void apply(JSch jsch, Session session) {
        session.setPassword(password);
    }
}
