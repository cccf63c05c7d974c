/*
 * Copies data between local files or streams and a remote SFTP server, using the Mindbright SSH2
 * classes. The overloads form layers. The bean and host-based overloads open a fresh SFTPSession,
 * run the stream-level transfer on its client, and close the session in a finally block. The
 * file-path overloads open and close a local stream around the stream-level ones, which open a
 * remote handle and call writeFully or readFully. SFTPSession owns the socket, transport,
 * connection and client, and openSession must succeed before getClient will return anything.
 * SFTPAction runs a caller-supplied operation against the client of an already opened session.
 */
package com.taltavia.tools.utils;

import com.taltavia.tools.beans.sftp.SFTPBean;
import com.mindbright.ssh2.SSH2AuthModule;
import com.mindbright.ssh2.SSH2Authenticator;
import com.mindbright.ssh2.SSH2Connection;
import com.mindbright.ssh2.SSH2Exception;
import com.mindbright.ssh2.SSH2SFTP;
import com.mindbright.ssh2.SSH2SFTP.SFTPException;
import com.mindbright.ssh2.SSH2SFTPClient;
import com.mindbright.ssh2.SSH2SimpleClient;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.util.SecureRandomAndPad;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SFTPUtils {

	public static void copyToRemote_SFTP(SFTPBean sftpBean) throws IOException, SSH2Exception, SFTPException {
		FileInputStream fis = null;		
		try {
			// The local file is opened before any network work, so a missing source file fails
			// without connecting.
			fis = new FileInputStream(sftpBean.getLocalFile());
			// Closing fis in the finally below happens after the inner overload has already closed
			// the SFTP session.
			copyToRemote_SFTP(sftpBean.getHost(), sftpBean.getPort(), sftpBean.getUsername(), sftpBean.getAuthModules(), fis, sftpBean.getRemoteFile());
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}
	
	public static void copyFromRemote_SFTP(SFTPBean sftpBean) throws IOException, SSH2Exception, SFTPException {
		FileOutputStream fos = null;		
		try {
			// Passing false opens the local file for overwrite rather than append, truncating
			// existing contents before the download starts.
			fos = new FileOutputStream(sftpBean.getLocalFile(), false);
			copyFromRemote_SFTP(sftpBean.getHost(), sftpBean.getPort(), sftpBean.getUsername(), sftpBean.getAuthModules(), sftpBean.getRemoteFile(), fos);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
		
	public static void copyToRemote_SFTP(String host, int port, String username,
			SSH2AuthModule[] authMothods, InputStream sourceInputStream, String remoteFile) throws IOException, SSH2Exception, SFTPException {
		// Each call builds its own session, so nothing is reused between transfers.
		SFTPSession session = new SFTPSession();
		try {
			session.openSession(host, port, username, authMothods);
			// getClient is private to the nested SFTPSession, but Java lets the enclosing class
			// call it.
			copyToRemote_SFTP(session.getClient(), sourceInputStream, remoteFile);
		} finally {
			// This also runs when openSession failed; openSession has already closed and nulled
			// the fields then, so this second close only skips the null transport and socket.
			session.closeSession("Done!");
		}
	}
	
	public static void copyFromRemote_SFTP(String host, int port, String username,
			SSH2AuthModule[] authMothods, String remoteFile, OutputStream destinationOutputStream) throws IOException, SSH2Exception, SFTPException {
		SFTPSession session = new SFTPSession();
		try {
			session.openSession(host, port, username, authMothods);
			copyFromRemote_SFTP(session.getClient(), remoteFile, destinationOutputStream);
		} finally {
			session.closeSession("Done!");
		}
	}

	public static void copyToRemote_SFTP(SSH2SFTPClient client, String localFile,
			String remoteFile) throws IOException, SFTPException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(localFile);
			copyToRemote_SFTP(client, fis, remoteFile);
        } finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	public static void copyFromRemote_SFTP(SSH2SFTPClient client, String remoteFile,
			String localFile) throws IOException, SFTPException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(localFile, false);
			copyFromRemote_SFTP(client, remoteFile, fos);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * The caller owns sourceInputStream and must close it; this method leaves it open.
	 */
	public static void copyToRemote_SFTP(SSH2SFTPClient client, InputStream sourceInputStream,
			String remoteFile) throws IOException, SFTPException {
		// WRITE|CREAT|TRUNC creates the remote file if absent, or cuts an existing one to zero
		// length, before writing. Empty FileAttributes sends no explicit permissions or times.
		SSH2SFTP.FileHandle fh = client.open(
				remoteFile,
                SSH2SFTP.OPEN_WRITE|SSH2SFTP.OPEN_CREAT|SSH2SFTP.OPEN_TRUNC,
                new SSH2SFTP.FileAttributes());
        // writeFully reads the source stream through to its end and sends all of it to the handle.
        client.writeFully(fh, sourceInputStream);
	}

	public static void rename_SFTP (
				SSH2SFTPClient client,
				String srcName,
				String destName) throws IOException, SFTPException {
				// Delegates directly; any server-side refusal surfaces as the declared exceptions.
				client.rename(srcName,destName);
	}

	public static void copyFromRemote_SFTP(SSH2SFTPClient client, String remoteFile,
			OutputStream destinationOutputStream) throws IOException, SFTPException {
		// Opened read-only; the destination stream is not closed here and stays the caller's to
		// close.
		SSH2SFTP.FileHandle fh = client.open(
				remoteFile,
                SSH2SFTP.OPEN_READ,
                new SSH2SFTP.FileAttributes());
        client.readFully(fh, destinationOutputStream);
	}
	
	
	/**
	 * Базовый класс SFTP-операции, выполняемой в открытой SFTP-сессии.
	 * Наследник реализует метод action, который получает SFTP-клиент сессии.
	 */
	
	public static abstract class SFTPAction
	{
		/**
		 * getClass() gives the runtime subclass, so log output is named after the concrete action.
		 */
		protected final Logger log = Logger.getLogger(getClass());
		
		public SFTPAction()
		{
			super();
		}
		
		/**
		 * The client comes from getClient, which throws SFTPException when the session is not
		 * open, so action is never handed a null client.
		 */
		public void doAction(SFTPSession session) throws SFTPException
		{
			if (log.isDebugEnabled()) { log.debug("doAction: <- "); }

			action(session.getClient());

			if (log.isDebugEnabled()) { log.debug("doAction: -> "); }
		}
		
		abstract protected void action(SSH2SFTPClient client) throws SFTPException;
	}

	//
	// END-CLASS
	//

	//
	// Session classes
	//

	public static class SFTPSession
	{
	//
	// Attributes
	//

	// Logger
	public final Logger log = Logger.getLogger(getClass());
	
	// Socket to server
	private Socket socket = null;
	// Transport
	private SSH2Transport transport = null;
	// Connection
	private SSH2Connection connection = null;
	// SFTP-client
	private SSH2SFTPClient client = null;

	//
	// Object methods
	//

	public void openSession(SFTPBean bean) throws SFTPException
	{
		// Unpacks the bean and delegates to the host-based overload below.
		openSession(bean.getHost(), bean.getPort(), bean.getUsername(), bean.getAuthModules());
	}

	public void openSession(String host, int port, String username,
			SSH2AuthModule[] authMothods) throws SFTPException
	{
		if (log.isDebugEnabled()) { log.debug("openSession: <- host=" + host + " port=" + port); }

		try 
        {
			// Create a socket to the SSH server
			socket = new Socket(host, port);
			// Make the SSH transport and authenticator, then the connection
            transport = new SSH2Transport(socket, new SecureRandomAndPad());
			// Each module is added in array order. A null array fails here with an exception that
			// the catch block below handles like any other failure.
			SSH2Authenticator authenticator = new SSH2Authenticator(username);
			for (int i = 0; i < authMothods.length; i++) {
				SSH2AuthModule authMothod = authMothods[i];
				authenticator.addModule(authMothod);
			}
            SSH2SimpleClient simpleClient = new SSH2SimpleClient(transport, authenticator);
            connection = simpleClient.getConnection();
			// Finally, make the client
			client = new SSH2SFTPClient(connection, true);

			if (log.isDebugEnabled()) { log.debug("openSession: Session opened."); }
		} 
		catch (Exception e) 
        {
			log.error("openSession: Unable to open session.", e);
			// Any partly built socket or transport is torn down before rethrowing. The new
			// SFTPException carries only the original message, not its cause.
			closeSession(e.getMessage());
			throw new SFTPException("Unable to open session (" + e.getMessage() + ").");
		}
		if (log.isDebugEnabled()) { log.debug("openSession: -> "); }
	}

	public void closeSession(String message)
    {
		if (log.isDebugEnabled()) { log.debug("closeSession: <- message=" + message); }
		// Clearing connection and client first makes isOpen return false even if the disconnect
		// below throws.
		connection = null;
		client = null;
		if (transport != null)
        {
			try 
            {
				// Disconnect errors are logged, not rethrown, so the socket is still closed
				// afterwards.
				transport.normalDisconnect(message);
			} 
			catch (Exception e) 
            {
				log.error("closeSession: Transport disconnect error.", e);
			} 
			finally 
            {
				transport = null;
			}
		}
		if (socket != null)
        {
            try 
            {
                socket.close();
            } 
            catch (Exception e) 
            {
                log.error("closeSession: Socket close error.", e);
            } 
            finally 
            {
                socket = null;
            }
        }
        if (log.isDebugEnabled()) { log.debug("closeSession: -> "); }
	}

	public boolean isOpen()
    {
		// Only the client field is checked; closeSession nulls it first, and a failed openSession
		// never sets it.
		return (client != null);
	}

	//
	// Internal methods
	//

	private SSH2SFTPClient getClient() throws SFTPException
    {
		if (client == null)
        {
            throw new SFTPException("Session not opened.");
		}
		return client;
	}
}
}
