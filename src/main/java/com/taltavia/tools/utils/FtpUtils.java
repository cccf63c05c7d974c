package com.taltavia.tools.utils;

import com.taltavia.tools.beans.ftp.FtpBean;
import com.taltavia.tools.beans.ftp.LogCommandListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

/**
 * Util provides some ftp methods for use with {@link FtpBean}.
 *
 **/
public class FtpUtils {
    /**
     * Copies local file to remote ftp server.  Parameters
     * sets with {@link FtpBean} instance.
     *
     * @param bean ftp bean
     *
     * @exception IOException if IO error occured
     *
     * @see #copy2ftp(FtpBean bean, Logger syslog)
     *
     **/
    public static void copy2ftp(FtpBean bean) throws IOException {
        copy2ftp(bean, null);
    }
    /**
     * Copies local file to remote ftp server.  Parameters
     * sets with {@link FtpBean} instance.  Commands goes to Log4J logger,
     * or to System.out if no logger is given.
     *
     * @param bean ftp bean
     *
     * @param syslog logger for ftp commands, may be null
     *
     * @exception IOException if IO error occured
     *
     **/
    public static void copy2ftp(FtpBean bean, Logger syslog) throws IOException {
        FTPClient ftp = new FTPClient();
        ProtocolCommandListener listener = null;
        if(syslog == null) {
            listener = new PrintCommandListener(new PrintWriter(System.out));
        }
        else {
            listener = new LogCommandListener(syslog);
        }
        ftp.addProtocolCommandListener(listener);

        try {
            int reply;
            if (bean.getPort()>0) {
                ftp.connect(bean.getHost(), bean.getPort());
            } else {
                ftp.connect(bean.getHost());
            }
            reply = ftp.getReplyCode();

            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                throw new IOException("FTP server refused connection.");
            }
            if (!ftp.login(bean.getUser(), bean.getPassword())) {
                ftp.logout();
                throw new IOException("Login error");
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(bean.isBinary() ? 
                FTPClient.BINARY_FILE_TYPE : FTPClient.ASCII_FILE_TYPE);
            final InputStream input = new FileInputStream(bean.getLocalFile());
            final boolean stored;
            try {
                stored = ftp.storeFile(bean.getRemoteFile(), input);
            } finally {
                input.close();
            }
            if (!stored) {
                throw new IOException("Upload error");
            }
            ftp.logout();
        } catch(FTPConnectionClosedException e) {
            throw new IOException("Server closed connection.");
        } finally {
            if (ftp.isConnected()) {
                try { ftp.disconnect(); } catch(IOException f) {};
            }
        }
    }
}
