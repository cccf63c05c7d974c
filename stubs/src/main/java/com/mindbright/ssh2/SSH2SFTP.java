/*
 * Stand-in for MindTerm SSH2SFTP, which no registry serves: the SFTP constants, file handle and
 * attributes, and its exception.
 */
package com.mindbright.ssh2;

public class SSH2SFTP {
    public static final int OPEN_READ = 0x01;
    public static final int OPEN_WRITE = 0x02;
    public static final int OPEN_APPEND = 0x04;
    public static final int OPEN_CREAT = 0x08;
    public static final int OPEN_TRUNC = 0x10;

    /** An open remote file: its name and the flags it was opened with. */
    public static class FileHandle {
        final String name;
        final int flags;

        FileHandle(String name, int flags) {
            this.name = name;
            this.flags = flags;
        }
    }

    public static class FileAttributes {
    }

    public static class SFTPException extends Exception {
        public SFTPException(String message) {
            super(message);
        }
    }
}
