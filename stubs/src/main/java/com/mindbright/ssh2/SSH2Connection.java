/*
 * Stand-in for MindTerm SSH2Connection, which no registry serves: the authenticated JSch session.
 */
package com.mindbright.ssh2;

import com.jcraft.jsch.Session;

public class SSH2Connection {
    final Session session;

    SSH2Connection(Session session) {
        this.session = session;
    }
}
