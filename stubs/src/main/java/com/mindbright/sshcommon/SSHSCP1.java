/*
 * Stand-in for MindTerm SSHSCP1, which no registry serves: copies a file to the remote side by
 * the scp protocol (scp -t) over an exec channel.
 */
package com.mindbright.sshcommon;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.mindbright.ssh2.SSH2ConsoleRemote;
import com.mindbright.ssh2.SSH2Exception;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a single file with mode 0644 over a JSch exec channel. The recursive and verbose
 * arguments are ignored here, unlike MindTerm's SSHSCP1, which copies a whole directory tree when
 * recursive is set.
 */
public class SSHSCP1 {
    private final File cwd;
    private final SSH2ConsoleRemote console;

    public SSHSCP1(File cwd, SSH2ConsoleRemote console, boolean verbose) {
        this.cwd = cwd;
        this.console = console;
    }

    public void copyToRemote(String localFile, String remoteFile, boolean recursive) throws IOException, SSH2Exception {
        File file = new File(localFile);
        if (!file.isAbsolute())
            file = new File(cwd, localFile);
        ChannelExec channel = console.command("scp -t " + remoteFile);
        try {
            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();
            channel.connect();
            checkAck(in);
            out.write(("C0644 " + file.length() + " " + file.getName() + "\n").getBytes("UTF-8"));
            out.flush();
            checkAck(in);
            InputStream fis = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = fis.read(buf)) > 0;)
                    out.write(buf, 0, n);
            } finally {
                fis.close();
            }
            out.write(0);
            out.flush();
            checkAck(in);
            out.close();
        } catch (JSchException e) {
            throw new SSH2Exception(e.getMessage());
        } finally {
            channel.disconnect();
        }
    }

    private static void checkAck(InputStream in) throws IOException, SSH2Exception {
        int b = in.read();
        if (b == 0)
            return;
        StringBuffer msg = new StringBuffer();
        for (int c; (c = in.read()) > 0 && c != '\n';)
            msg.append((char) c);
        throw new SSH2Exception("scp: " + (b < 0 ? "connection closed" : msg.toString()));
    }
}
