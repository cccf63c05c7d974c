package com.taltavia.tools.logging;

import java.net.InetAddress;

import javax.mail.Message;
import javax.mail.Multipart;

import org.apache.log4j.helpers.LogLog;

/**
 * Асинхронная постановка в праопорядок emil сообщений. Структура файла
 * логгирования log4j : "log4j.appender.Mail" = "com.taltavia.tools.logging.AsyncMailAppender"
 */
public class AsyncMailAppender extends MailAppender {

   /**
    * Sends one prepared message away from the logging thread. Failures go to stderr and LogLog and
    * are never rethrown, because nothing waits on the result.
    */
   private static class AsyncMailThread implements Runnable {

      private final AsyncMailAppender appender;

      private final Message msg;

      private final String parentThread;

      public AsyncMailThread(final String parentThread, final AsyncMailAppender appender, final Message msg) {
         this.appender = appender;
         this.msg = msg;
         this.parentThread = parentThread;
      }

      /**
       * @see java.lang.Runnable#run()
       */
      public void run() {
         try {
            // Calls the direct send path, not sendMessage, which would start yet another thread
            // instead of sending.
            this.appender.sendMessageImpl(this.msg);
         } catch (Exception e) {
            e.printStackTrace();
            LogLog.error("Error occured while sending e-mail notification.", e);
         }
      }
   }

   /**
    * Prints the same host and user details that sendMessage appends to every subject.
    */
   public static void main(final String[] args) {
      try {
         InetAddress addr = InetAddress.getLocalHost();
         System.out.println("host = " + addr.getHostAddress() + "; name = " + addr.getHostName() + "; canonicalHostName = " + addr.getCanonicalHostName() + "; user.name = "
                     + System.getProperty("user.name") + "; dir = " + System.getProperty("user.dir") + ";");
      } catch (Throwable e) {
         System.out.println("В процессе работы была обнаружена ошибка : " + e.getMessage() + ";");
         e.printStackTrace();
      }
   }

   /**
    * Override of method in MailAppender, doesn't send email, start new thread
    * and send mail in the thread
    * 
    * @param msg
    *           email message to send
    * @throws Exception
    *            if error occurs
    */
   @Override
   protected void sendMessage(final Message msg) throws Exception {
      // prepare new message
      Message cloneMsg = msg.reply(false);
      // The copy is needed because sendBuffer reuses one message object for every flush, and the
      // worker thread must not see later changes. reply(false) addresses the copy back to the
      // original sender, so the original TO list is put back.
      cloneMsg.setRecipients(Message.RecipientType.TO, msg.getRecipients(Message.RecipientType.TO));
      if ((msg.getFrom() != null) && (msg.getFrom().length > 0)) {
         cloneMsg.setFrom(msg.getFrom()[0]);
      } else {
         // With no argument the sender comes from the session's mail.from setting.
         cloneMsg.setFrom();
      }
      // set new subject
      String subject = msg.getSubject();
      // If the local host lookup fails, the subject keeps its original text and sending still goes
      // ahead.
      InetAddress addr = null;
      try {
         addr = InetAddress.getLocalHost();
         subject += ". Message from " + System.getProperty("user.name") + ", computer name = " + addr.getHostName() + ", host = " + addr.getCanonicalHostName() + ", ip = "
                     + addr.getHostAddress() + ", dir = " + System.getProperty("user.dir") + ";";
      } catch (Throwable e) {
         System.out.println("В процессе работы была обнаружена ошибка : " + e.getMessage() + ";");
         e.printStackTrace();
      }
      cloneMsg.setSubject(subject);
      cloneMsg.setSentDate(msg.getSentDate());
      // set new content
      cloneMsg.setContent((Multipart) msg.getContent());
      // send cloned email message as parameter to Runnable object
      Runnable runner = new AsyncMailThread(Thread.currentThread().getName(), this, cloneMsg);
      // Each flush starts its own thread, so sends can overlap and complete in any order.
      new Thread(runner).start();
   }

   /**
    * send message in ASYNC mode
    * 
    * @param msg
    *           email message to send
    * @throws Exception
    *            if error occurs
    */
   protected void sendMessageImpl(final Message msg) throws Exception {
      // Goes straight to MailAppender's synchronous Transport.send.
      super.sendMessage(msg);
   }
}
