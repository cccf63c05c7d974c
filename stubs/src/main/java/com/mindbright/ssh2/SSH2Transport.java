/*
 * Stand-in for MindTerm SSH2Transport, which no registry serves: the connected socket that the
 * JSch session of SSH2SimpleClient runs over.
 */
package com.mindbright.ssh2;

import com.jcraft.jsch.Session;
import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.net.Socket;

public class SSH2Transport {
    final Socket socket;
    Session session;

    public SSH2Transport(Socket socket, SecureRandomAndPad random) {
        this.socket = socket;
    }

    public void normalDisconnect(String description) throws IOException {
        if (session != null)
            session.disconnect();
        socket.close();
    }
}
