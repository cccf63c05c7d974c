package com.taltavia.tools.logging;

import java.util.Date;

import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.net.SMTPAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * extends org.apache.log4j.net.SMTPAppender
 * add charset description to content type of the mail message
 */
public class MailAppender extends SMTPAppender {

   /**
    * Read once when the class loads. Later changes to mail.charset are not seen.
    */
   private static String charset = System.getProperty("mail.charset", "UTF-8");

   protected final Object lock = new Object();

   /**
    * Format and then send the event stored in the cyclic buffer.
    */
   @Override
   protected void sendBuffer() {
      {
         try {
            // modified part of SMTPAppender for new format of mail messages
            MimeBodyPart part = new MimeBodyPart();
            StringBuffer sbuf = new StringBuffer();
            String t = super.layout.getHeader();
            if (t != null) {
               sbuf.append(t);
            }
            // cb.get() removes the oldest event on each call, so the length is taken first and the
            // loop empties the buffer.
            int len = super.cb.length();
            for (int i = 0; i < len; i++) {
               //Append the rendered message.
               LoggingEvent event = super.cb.get();
               sbuf.append(super.layout.format(event));
               // A layout that doesn't render throwables gets the stack trace lines appended after
               // each event.
               if (super.layout.ignoresThrowable()) {
                  String s[] = event.getThrowableStrRep();
                  if (s != null) {
                     int len2 = s.length;
                     for (int j = 0; j < len2; j++) {
                        sbuf.append(s[j]);
                     }
                  }
               }
            }
            t = super.layout.getFooter();
            if (t != null) {
               sbuf.append(t);
            }
            // Appends the charset, e.g. "text/plain;charset=\"UTF-8\"".
            part.setContent(sbuf.toString(), super.layout.getContentType() + ";charset=\"" + charset + "\"");
            MimeMultipart mp = new MimeMultipart();
            mp.addBodyPart(part);
            super.msg.setContent(mp);
            super.msg.setSentDate(new Date());
            // Subclasses override sendMessage to change how the shared message is sent.
            sendMessage(super.msg);
         } catch (Exception e) {
            // Errors are only logged, so a failed mail never disturbs the logging caller.
            LogLog.error("Error occured while sending e-mail notification.", e);
         }
      }
   }

   /**
    * @param msg
    *           message to send
    * @throws Exception
    *            if error occured
    */
   protected void sendMessage(final Message msg) throws Exception {
      Transport.send(msg);
   }

   public static String classVersion() {
      return "$Id: MailAppender.java,v 1.4 2008/06/11 06:39:19 devuser2 Exp $";
   }
}
