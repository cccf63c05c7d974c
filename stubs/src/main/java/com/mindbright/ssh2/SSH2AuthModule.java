/*
 * Stand-in for MindTerm SSH2AuthModule, which no registry serves: one way to authenticate, handed
 * to JSch by SSH2SimpleClient.
 */
package com.mindbright.ssh2;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

public interface SSH2AuthModule {
    /** Gives the session (or its JSch) what this module authenticates with. */
    void apply(JSch jsch, Session session) throws JSchException;
}
