/*
 * Stand-in for MindTerm SSH2ConsoleRemote, which no registry serves: runs remote commands on the
 * connection's JSch session.
 */
package com.mindbright.ssh2;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

public class SSH2ConsoleRemote {
    private final SSH2Connection connection;

    public SSH2ConsoleRemote(SSH2Connection connection) {
        this.connection = connection;
    }

    /** An exec channel for the command, not yet connected. */
    public ChannelExec command(String command) throws SSH2Exception {
        try {
            ChannelExec channel = (ChannelExec) connection.session.openChannel("exec");
            channel.setCommand(command);
            return channel;
        } catch (JSchException e) {
            throw new SSH2Exception(e.getMessage());
        }
    }

    public void close() {
        connection.session.disconnect();
    }
}
