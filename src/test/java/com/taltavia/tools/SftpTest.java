/*
 * Runs the SFTP and SCP helpers against an Apache SSHD server on loopback. The server is started
 * before each test and stopped after it, with its file system rooted in a temporary folder so the
 * results can be checked as local files. One test uploads, renames and downloads through password
 * login; the other copies by SCP using a PEM private key.
 */
package com.taltavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mindbright.ssh2.SSH2SFTP.SFTPException;
import com.mindbright.ssh2.SSH2SFTPClient;
import com.taltavia.tools.beans.scp.ScpBean;
import com.taltavia.tools.beans.security.KeyStoreAccess;
import com.taltavia.tools.beans.security.UserKeyAccess;
import com.taltavia.tools.beans.sftp.SFTPBean;
import com.taltavia.tools.utils.SFTPUtils;
import com.taltavia.tools.utils.SecureUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.AcceptAllPublickeyAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SFTP put, get and rename, and SCP with a key file, against an SSH server on loopback. */
public class SftpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A new server per test: start creates it and stop shuts it down.
     */
    SshServer sshd;
    /**
     * Server-side root, so remote names such as a.txt resolve inside it.
     */
    File root;

    @Before
    public void start() throws Exception {
        root = tmp.newFolder("remote");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the operating system pick a free port, read back later with getPort.
        sshd.setPort(0);
        // The host key is generated when the server starts.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only user "user" with password "pw" passes password login.
        sshd.setPasswordAuthenticator((user, pw, session) -> "user".equals(user) && "pw".equals(pw));
        // Any public key is accepted, so the SCP test checks that the client loads and offers a
        // key, not which key it is.
        sshd.setPublickeyAuthenticator(AcceptAllPublickeyAuthenticator.INSTANCE);
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setCommandFactory(new ScpCommandFactory());
        // Maps the client's paths onto root.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
    }

    @After
    public void stop() throws IOException {
        // true stops the server immediately rather than waiting for sessions to finish.
        sshd.stop(true);
    }

    @Test
    public void sftpPutRenameGet() throws Exception {
        File local = tmp.newFile("a.txt");
        Files.write(local.toPath(), "statement".getBytes(StandardCharsets.UTF_8));
        // Bean arguments are host, port, user, password, local path and remote path.
        SFTPUtils.copyToRemote_SFTP(SFTPBean.New("127.0.0.1", sshd.getPort(), "user", "pw", local.getPath(), "a.txt"));

        SFTPUtils.SFTPSession session = new SFTPUtils.SFTPSession();
        // Local and remote paths are null because the session needs only the connection details.
        session.openSession(SFTPBean.New("127.0.0.1", sshd.getPort(), "user", "pw", null, null));
        new SFTPUtils.SFTPAction() {
            // action may throw only SFTPException, so the IOException from rename is wrapped in
            // one.
            protected void action(SSH2SFTPClient client) throws SFTPException {
                try {
                    SFTPUtils.rename_SFTP(client, "a.txt", "b.txt");
                } catch (IOException e) {
                    throw new SFTPException(e.getMessage());
                }
            }
        }.doAction(session);
        session.closeSession("done");
        // a.txt being gone shows the rename moved the file rather than copying it.
        assertFalse(new File(root, "a.txt").exists());

        File back = new File(tmp.getRoot(), "back.txt");
        // The download writes b.txt into back.txt, so matching content proves the renamed file
        // kept its bytes.
        SFTPUtils.copyFromRemote_SFTP(SFTPBean.New("127.0.0.1", sshd.getPort(), "user", "pw", back.getPath(), "b.txt"));
        assertEquals("statement", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void scpWithKeyFile() throws Exception {
        File keyFile = tmp.newFile("id_rsa");
        try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(keyFile))) {
            // Only the private key is written, in PEM form; the server needs no copy of the public
            // key since it accepts any.
            w.writeObject(new TestKeys("ssh").pair.getPrivate());
        }
        File local = tmp.newFile("c.txt");
        Files.write(local.toPath(), "copied".getBytes(StandardCharsets.UTF_8));
        // The key file is passed with no password because the PEM was written unencrypted.
        SecureUtils.copyToRemote(new ScpBean(new UserKeyAccess("user", new KeyStoreAccess(keyFile, null)),
                "127.0.0.1", local.getPath(), sshd.getPort(), "c.txt"));
        assertEquals("copied", new String(Files.readAllBytes(new File(root, "c.txt").toPath()), StandardCharsets.UTF_8));
    }
}
