/*
 * Stand-in for the PGP/MIME helper of the javamail-crypto library (net.suberic.crypto), which no
 * registry serves: encryptPart makes a multipart/encrypted part (RFC 3156) with the PGP engine
 * set by setPGPProviderImpl; encryptMessage is left to the caller.
 */
package net.suberic.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public abstract class PGPEncryptionUtils {
    private PGPProviderImpl pgpImpl;

    public void setPGPProviderImpl(PGPProviderImpl pgpImpl) {
        this.pgpImpl = pgpImpl;
    }

    public abstract MimeMessage encryptMessage(Session s, MimeMessage msg, Key key)
            throws MessagingException, IOException, GeneralSecurityException;

    /**
     * A part holding multipart/encrypted: first the "Version: 1" control part, then the
     * encrypted bytes of the whole given part, headers included.
     */
    public MimeBodyPart encryptPart(MimeBodyPart part, Key key) throws MessagingException, IOException, GeneralSecurityException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        part.writeTo(baos);
        byte[] encrypted = pgpImpl.encrypt(baos.toByteArray(), key);

        MimeMultipart mp = new MimeMultipart("encrypted; protocol=\"application/pgp-encrypted\"");
        MimeBodyPart version = new MimeBodyPart();
        version.setDataHandler(new DataHandler(new ByteArrayDataSource("Version: 1\r\n".getBytes("US-ASCII"), "application/pgp-encrypted")));
        mp.addBodyPart(version);
        MimeBodyPart data = new MimeBodyPart();
        data.setDataHandler(new DataHandler(new ByteArrayDataSource(encrypted, "application/octet-stream")));
        mp.addBodyPart(data);

        MimeBodyPart result = new MimeBodyPart();
        result.setContent(mp);
        return result;
    }
}
