/*
 * Stand-in for the body part of the javamail-crypto library (net.suberic.crypto), which no
 * registry serves: a MimeBodyPart whose headers can be brought up to date from outside.
 */
package net.suberic.crypto;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public class UpdatableMBP extends MimeBodyPart {
    public UpdatableMBP() {
        super();
    }

    public void updateMyHeaders() throws MessagingException {
        updateHeaders();
    }
}
