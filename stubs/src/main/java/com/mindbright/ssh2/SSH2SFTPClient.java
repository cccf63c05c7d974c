/*
 * Stand-in for MindTerm SSH2SFTPClient, which no registry serves: an SFTP channel of JSch on the
 * connection's session.
 */
package com.mindbright.ssh2;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.InputStream;
import java.io.OutputStream;

public class SSH2SFTPClient {
    private final ChannelSftp channel;

    public SSH2SFTPClient(SSH2Connection connection, boolean blocking) throws SSH2Exception {
        try {
            channel = (ChannelSftp) connection.session.openChannel("sftp");
            channel.connect();
        } catch (JSchException e) {
            throw new SSH2Exception(e.getMessage());
        }
    }

    public SSH2SFTP.FileHandle open(String name, int flags, SSH2SFTP.FileAttributes attrs) throws SSH2SFTP.SFTPException {
        if ((flags & SSH2SFTP.OPEN_READ) != 0) {
            try {
                channel.stat(name);
            } catch (SftpException e) {
                throw new SSH2SFTP.SFTPException(name + ": " + e.getMessage());
            }
        }
        return new SSH2SFTP.FileHandle(name, flags);
    }

    public void writeFully(SSH2SFTP.FileHandle handle, InputStream in) throws SSH2SFTP.SFTPException {
        try {
            channel.put(in, handle.name, (handle.flags & SSH2SFTP.OPEN_APPEND) != 0 ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
        } catch (SftpException e) {
            throw new SSH2SFTP.SFTPException(handle.name + ": " + e.getMessage());
        }
    }

    public void readFully(SSH2SFTP.FileHandle handle, OutputStream out) throws SSH2SFTP.SFTPException {
        try {
            channel.get(handle.name, out);
        } catch (SftpException e) {
            throw new SSH2SFTP.SFTPException(handle.name + ": " + e.getMessage());
        }
    }

    public void rename(String oldName, String newName) throws SSH2SFTP.SFTPException {
        try {
            channel.rename(oldName, newName);
        } catch (SftpException e) {
            throw new SSH2SFTP.SFTPException(oldName + ": " + e.getMessage());
        }
    }
}
