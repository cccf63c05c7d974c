/*
 * Builds and sends mail through JavaMail and reads attachments back out of received messages. Each
 * of the three send overloads puts the SMTP host into the JVM system properties, builds a
 * MimeMessage with sender, recipients, subject, a text part and file parts, and hands it to
 * Transport. The PgpExtMailBean overload wraps every attached file so that PGPUtils signs and
 * encrypts its bytes when the part is written. sendEncrypted instead encrypts a ready message
 * through a PGPEncryptionUtils subclass. The raw stream from getRawAttachStream suits
 * extractAttachContent, which base64-decodes it, and main runs a PGP decrypt-and-verify with keys
 * read from files.
 */
package com.taltavia.tools.utils;

import com.taltavia.tools.Base64;
import com.taltavia.tools.beans.mail.BaseMailBean;
import com.taltavia.tools.beans.mail.ExtMailBean;
import com.taltavia.tools.beans.mail.PgpExtMailBean;
import com.taltavia.tools.beans.mail.PgpMailBean;
import com.taltavia.tools.beans.security.PGPBean;

import cryptix.jce.provider.CryptixCrypto;
import cryptix.message.KeyBundleMessage;
import cryptix.message.MessageException;
import cryptix.message.MessageFactory;
import cryptix.openpgp.provider.CryptixOpenPGP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Security;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import net.suberic.crypto.PGPEncryptionUtils;
import net.suberic.crypto.UpdatableMBP;
import net.suberic.crypto.cryptix.CryptixPGPProviderImpl;

import org.apache.log4j.Logger;

/**
 * Класс для работы с почтой
 */
public class MailUtils {
	private static Logger syslog = Logger.getLogger(MailUtils.class);

	/**
	 * Имя заголовка, задающего кодирование передачи
	 * содержимого части письма.
	 * 
	 * @see MimeMessage
	 */
	private static final String TRANFERENCODING = "Content-Transfer-Encoding";	

	/**
	 * Returns the raw stream of the first multipart body part with a non-blank file name, so any
	 * transfer encoding is not undone. If the content is not multipart, the whole MimeMessage's
	 * raw stream is returned instead. Null comes back when neither case applies, for example a
	 * multipart with no named part. Any Throwable is logged and replaced by a plain Exception that
	 * does not carry the cause.
	 */
	public static InputStream getRawAttachStream(Message message)
throws Exception 
{
try {
            if (message.getContent() instanceof MimeMultipart) {
        		MimeMultipart multipart = (MimeMultipart) message.getContent();
for (int k=0; k < multipart.getCount(); k++)
if (multipart.getBodyPart(k) instanceof MimeBodyPart &&
((MimeBodyPart) multipart.getBodyPart(k)).getFileName() != null &&
StringUtils.isNotBlank(((MimeBodyPart) multipart.getBodyPart(k)).getFileName())) {
MimeBodyPart attachPart = (MimeBodyPart) multipart.getBodyPart(k);
return attachPart.getRawInputStream();
}
} else if (message instanceof MimeMessage) {
                return ((MimeMessage) message).getRawInputStream();
     }

} catch (Throwable e) {
syslog.error("В процессе считывания аттачмента была обнаружена ошибка:" + e.getMessage() + ";", e);
throw new Exception("Не удалось получить аттачмент из письма!");
}
return null;
}

	/**
	 * Метод осуществляет преобразование аттачмента
	 * письма формата <B>base64</B> в массив байт.
	 * 
	 * @param is входящий поток из аттачмента
	 * @return массив байт, содержащий данные аттачмента
	 * @throws Exception
	 */
	public static byte[] extractAttachContent(InputStream is) 
	throws Exception 
    {
ByteArrayOutputStream bos = null;
try {
bos = new ByteArrayOutputStream();

int buf;
// Reads one byte at a time; the loop stops at end of stream (-1) and also at a byte of value 0, so
// nothing after a zero byte is collected.
while ((buf = is.read()) > 0) {
bos.write(buf);
}

			byte[] resBytes = bos.toByteArray();

			if (syslog.isDebugEnabled()) {
				syslog.debug("Считан аттачмент в base64 размером " 
						+ resBytes.length + " байт;");				
			}

			// The collected text is turned into a String with the platform default charset and
			// then decoded with the project's Base64 class.
			return Base64.decode(new String(resBytes));
			
		} catch (Throwable e) {
			syslog.error("В процессе разбора аттачмента была " +
					"обнаружена ошибка:" + e.getMessage() + ";", e);
			throw new Exception("Не удалось разобрать аттачмент!");
		} finally {
			// The caller's stream is closed here on success and on failure alike, so it cannot be
			// read again afterwards.
			if (is != null) {
				is.close();
			}
			if (bos != null) {
				bos.flush();
				bos.close();
			}
		}
    }
		
	/**
	 * Отправляет данные на указанный адрес
	 *
	 */
public static void send(ExtMailBean mailBean) throws MessagingException {		// Получаем из системных параметров текущий сессионный объект
		// The host is written into the JVM-wide system properties, so it stays set for every later
		// reader of System.getProperties.
		Properties props = System.getProperties();
		props.put("mail.smtp.host", mailBean.getMailHost());
		Session session = Session.getDefaultInstance(props, null);
		// Создаем сообщение...
		MimeMessage msg = new MimeMessage(session);
		// По умолчанию - отправитель.
		msg.setFrom(new InternetAddress(mailBean.getFrom()));
		// Прорабатываем масив получаетелей
		InternetAddress[] to = new InternetAddress[mailBean.getTo().length];
// A null to-array throws NullPointerException here, and InternetAddress throws AddressException, a
// MessagingException, on a badly formed address.
for (int i=0; i < mailBean.getTo().length; i++) {
			to[i] = new InternetAddress(mailBean.getTo()[i]);
		}
//получатели с полем кому
msg.setRecipients(Message.RecipientType.TO, to);

// CC is optional; when the array is null no CC header is set.
if (mailBean.getCc() != null) {
// получатели с полем копия
			InternetAddress[] cc = new InternetAddress[mailBean.getCc().length];
for (int i=0; i < mailBean.getCc().length; i++) {
cc[i] = new InternetAddress(mailBean.getCc()[i]);
}				
msg.setRecipients(Message.RecipientType.CC, cc);
}
// Устанавливаем предмет письма
msg.setSubject(mailBean.getSubject(), "KOI8-R");
// Часть тела письма
MimeBodyPart mbp1 = new MimeBodyPart();
// The body uses KOI8-R, like the subject above.
mbp1.setText(mailBean.getBody(), "KOI8-R");
// Создаем множественное тело и добавляем одно вышеописанное
Multipart mp = new MimeMultipart();
mp.addBodyPart(mbp1);

// Добавляем в итоговое сообщение множественное тело
// с вложением
if (mailBean.getFile() != null) {
// Each file gets its own part after the text part; for example, two files give a multipart of
// three parts.
for (int i=0; i < mailBean.getFile().length; i++) {
// Часть тела письма с вложением файла
MimeBodyPart mbp2 = new MimeBodyPart();
// Подключаем файл
FileDataSource fds = new FileDataSource(mailBean.getFile()[i].getAbsolutePath());
mbp2.setDataHandler(new DataHandler(fds));

try {
// encodeText leaves a pure ASCII name as it is and turns a non-ASCII name into an RFC 2047 encoded
// word; if the charset is unsupported, the bare name is used.
mbp2.setFileName(MimeUtility.encodeText(fds.getName()));
} catch (UnsupportedEncodingException e) {
mbp2.setFileName(fds.getName());
}

mp.addBodyPart(mbp2);
}
}
 
 msg.setContent(mp);
// Установка даты отсыла письма
msg.setSentDate(new Date());
// Отсылаем письмо  
Transport.send(msg);
}
	
/**
	 * Отправляет данные на указанный адрес
	 * 
	 */
	//CHECKSTYLE:OFF
	public static void send(final PgpExtMailBean pgpMailBean) 
	throws MessagingException, GeneralSecurityException, IOException {
		
// Получаем из системных параметров текущий сессионный объект
		Properties props = System.getProperties();
		props.put("mail.smtp.host", pgpMailBean.getMailHost());
		Session session = Session.getDefaultInstance(props, null);
		
		// Создаем сообщение...
		MimeMessage msg = new MimeMessage(session);
		// По умолчанию - отправитель.
		msg.setFrom(new InternetAddress(pgpMailBean.getFrom()));
		// Прорабатываем масив получаетелей
		InternetAddress[] to = new InternetAddress[pgpMailBean.getTo().length];
		
		for (int i=0; i < pgpMailBean.getTo().length; i++) {
			to[i] = new InternetAddress(pgpMailBean.getTo()[i]);
		}
		//получатели с полем кому
		msg.setRecipients(Message.RecipientType.TO, to);
		if (pgpMailBean.getCc() != null) {
			// получатели с полем копия
			InternetAddress[] cc = 
				new InternetAddress[pgpMailBean.getCc().length];
			for (int i=0; i < pgpMailBean.getCc().length; i++) {
				cc[i] = new InternetAddress(pgpMailBean.getCc()[i]);
			}			
			msg.setRecipients(Message.RecipientType.CC, cc);
		}		
		// Устанавливаем предмет письма
		msg.setSubject(pgpMailBean.getSubject(), "KOI8-R");
		// The array has one slot for the text part plus one per file; for example, two files give
		// length 3 with the text at index 0.
		BodyPart parts[] = 	new 
				BodyPart[(pgpMailBean.getFile() != null ? 
						pgpMailBean.getFile().length : 0) + 1];
		
		// Добавляем в итоговое сообщение множественное тело
		// с вложением
		parts[0] = SMIMEUtilities.createTextPart(pgpMailBean.getBody());
		if (pgpMailBean.getFile() != null) {
			for (int i=0; i < pgpMailBean.getFile().length; i++) {
				// Часть тела письма с вложением файла
				parts[i + 1] = SMIMEUtilities.createAttachementPart(
						new DataHandler(new FileDataSource(pgpMailBean.getFile()[i].
								getAbsolutePath()) {
							// Runs when the part's content is read for writing. The whole file is
							// read into memory and passed through the bean's getPGPBean to
							// PGPUtils.signEncrPGP. The signed and encrypted bytes are streamed in
							// place of the plain file. Any failure becomes an IOException that
							// keeps only the message text.
							public InputStream getInputStream() throws IOException {
								try {
									return new ByteArrayInputStream(PGPUtils.signEncrPGP(
											pgpMailBean.getPGPBean(IOUtils.toByteArray(
													super.getInputStream()))));
								} catch (Exception e) {
									throw new IOException(e.getMessage());
								}
							}

							public String getName() {
								// The attachment name gets a .pgp suffix, so report.txt becomes
								// report.txt.pgp, and is then encoded like the plain-mail file
								// names.
								String name = super.getName() + ".pgp";
								try {
									return MimeUtility.encodeText(name);
								} catch (UnsupportedEncodingException e) {
									return name;
								}
							}

							// Writing through the data source is refused, so the file on disk is
							// only ever read.
							public OutputStream getOutputStream() throws IOException {
								throw new UnsupportedOperationException();
							}
						}), "base64"); // the .pgp file is binary
			}
		}
		BodyPart mimebody = SMIMEUtilities.createMultipartBody(parts);
		// The message takes the multipart built by SMIMEUtilities through its DataHandler rather
		// than through setContent.
		msg.setDataHandler(mimebody.getDataHandler());
		// Установка даты отсыла письма
		msg.setSentDate(new Date());
		// Отсылаем письмо  
		Transport.send(msg);
	}
	//CHECKSTYLE:ON
	
	public static void sendEncrypted(final PgpMailBean mailBean)
	throws MessagingException, GeneralSecurityException, IOException {
		
		PGPEncryptionUtils utils = new PGPEncryptionUtils () {
			// Copies every header line of the plain message into a new message. Its body becomes a
			// single PGP-encrypted part, made from a body part that holds the original content as
			// text/plain in windows-1251.
			public MimeMessage encryptMessage(Session s, MimeMessage msg, Key key)
					throws MessagingException, IOException,
					GeneralSecurityException {
				MimeMessage encryptedMessage = new MimeMessage(s);
				
			    Enumeration hdrLines = msg.getAllHeaderLines();
			    while (hdrLines.hasMoreElements())
			      encryptedMessage.addHeaderLine((String) hdrLines.nextElement());

			    UpdatableMBP ubp;
			    // With useHeaders, the inner part states 8bit transfer encoding, and
			    // updateMyHeaders is called after each header change.
			    if (mailBean.isUseHeaders()){
			    	ubp = new UpdatableMBP();
			    	ubp.removeHeader(TRANFERENCODING);
			    	ubp.addHeader(TRANFERENCODING, "8bit");
			    	ubp.updateMyHeaders();
			    } else {
			    	ubp = new UpdatableMBP(){
			    		// Without useHeaders, the part writes each header line followed only by a
			    		// CR byte (0x0d), then the content through its transfer encoding.
			    		// Content-Transfer-Encoding and Content-Type are removed first.
			    		public void writeTo(OutputStream os) throws IOException,
								MessagingException {
			    			Enumeration e = getAllHeaderLines();
			    			while (e.hasMoreElements()){
			    				String line = (String) e.nextElement();
			    				os.write(line.getBytes("US-ASCII"));
			    				os.write(0x0d);
			    			}
			    			// MimeUtility.encode returns the stream unchanged when the encoding is
			    			// null or 7bit, 8bit or binary.
			    			os = MimeUtility.encode(os, getEncoding());
							getDataHandler().writeTo(os);
							os.flush();
			    		}
			    	};
			    	ubp.removeHeader(TRANFERENCODING);
			    	ubp.removeHeader("Content-Type");
			    	
			    }
			    
			    ubp.setContent(msg.getContent(), "text/plain; charset=windows-1251");
			    if (mailBean.isUseHeaders()){
			    	ubp.setHeader(TRANFERENCODING, "8bit");
			    	ubp.updateMyHeaders();
			    }

				// create the new body part containing the encrypted message data
				MimeBodyPart mbp = encryptPart(ubp, key);
				// Only the encrypted part's content and content type go into the new message; the
				// header lines copied above stay as they are.
				encryptedMessage.setContent(mbp.getContent(), mbp.getContentType());
				 
				return encryptedMessage;
			}
		};
		// Sets the Cryptix-based provider implementation that the encryption below uses.
		utils.setPGPProviderImpl(new CryptixPGPProviderImpl());
		
        MimeMultipart multipart = null;
        MimeMessage pgpEncryptedMsg = utils.encryptMessage(mailBean.getSession(), 
        		mailBean.getMessage(),
        		mailBean.getKey());
        
        // The encrypted message's content is cast to MimeMultipart, so it fails with
        // ClassCastException if the result is not multipart.
        multipart = (MimeMultipart) pgpEncryptedMsg.getContent();

        // оставляем только часть с зашифрованными данными
        multipart.removeBodyPart(0);
        // After the removal, the encrypted data part is at index 0, so that part takes the
        // optional attachment name; a null name leaves it unchanged.
        if (mailBean.getAttachFileName() != null) {
        	multipart.getBodyPart(0).setFileName(mailBean.getAttachFileName());
                }

                // The message is sent through the session taken from the bean, not through a new
                // one built from system properties.
                Transport.send(pgpEncryptedMsg);
	}
	
	/**
	 * Отправляет письмо одному получателю
	 * 
	 * @param mailBean
	 * @throws MessagingException
	 */
	public static void send(BaseMailBean mailBean) throws MessagingException {
		// Получаем из системных параметров текущий сессионный объект
		Properties props = System.getProperties();
		props.put("mail.smtp.host", mailBean.getMailHost());
		Session session = Session.getDefaultInstance(props, null);
		// Создаем сообщение...
		MimeMessage msg = new MimeMessage(session);
		// По умолчанию - отправитель.
		msg.setFrom(new InternetAddress(mailBean.getFrom()));
		// Прорабатываем масив получаетелей
		InternetAddress address[] 
				= { new InternetAddress(mailBean.getTo()) };	
		// получатели с полем кому
		msg.setRecipients(Message.RecipientType.TO, address);
		// Устанавливаем предмет письма
		msg.setSubject(mailBean.getSubject());
		// Часть тела письма
		MimeBodyPart mbp1 = new MimeBodyPart();
		// Unlike the other overloads, the subject and body get no explicit charset, and the single
		// file name is used without encoding.
		mbp1.setText(mailBean.getBody());
		// Создаем множественное тело и добавляем одно вышеописанное
		Multipart mp = new MimeMultipart();
		mp.addBodyPart(mbp1);
		
		// Добавляем в итоговое сообщение множественное тело 
		// с вложением
		if (mailBean.getFile() != null) {
			// Часть тела письма с вложением файла
			MimeBodyPart mbp2 = new MimeBodyPart();
			// Подключаем файл
			FileDataSource fds = new FileDataSource(mailBean.getFile().getAbsolutePath());
			mbp2.setDataHandler(new DataHandler(fds));
			mbp2.setFileName(fds.getName());
			mp.addBodyPart(mbp2);
		}
		msg.setContent(mp);
		// Установка даты отсыла письма
		msg.setSentDate(new Date());
		// Отсылаем письмо  
		Transport.send(msg);
	}

/**
	 * Основной метод запуска
	 * 
	 * @param args массив аргументов командной строки
	 * @throws Exception
	 * @throws IOException
	 */
	public static void main(String args[]) throws Exception, IOException, MessageException {
	// Registers the Cryptix JCE and OpenPGP providers before any key file is parsed by the OpenPGP
	// message factory.
	Security.addProvider(new CryptixCrypto());
		Security.addProvider(new CryptixOpenPGP());
		PGPBean b = new PGPBean();
		FileInputStream decryptIn = new FileInputStream(new File("c://yea.asc"));
		FileInputStream verifyIn = null;
		FileInputStream dataIn = null;
		try {
		// Only the first message parsed from each key file is used, cast to a KeyBundleMessage; if
		// the first message is not a key bundle, a ClassCastException is thrown.
		b.setDecryptKeyBundle(((KeyBundleMessage) MessageFactory.getInstance("OpenPGP").generateMessages(decryptIn).iterator().next()).getKeyBundle());
		b.setDecryptKeyBundlePasswd("PASSPHRASE".toCharArray());
		verifyIn = new FileInputStream(new File("c://test.asc"));
		b.setVerifyKeyBundle(((KeyBundleMessage) MessageFactory.getInstance("OpenPGP").generateMessages(verifyIn).iterator().next()).getKeyBundle());
		dataIn = new FileInputStream("c:/test.msg");
		b.setInputData(dataIn);
		PGPUtils.decryptVerifyPGP(b);
		} finally {
			// decryptIn is opened before the try, so it is never null here; the other two streams
			// may be null if an earlier step threw.
			decryptIn.close();
			if (verifyIn != null) {
				verifyIn.close();
			}
			if (dataIn != null) {
				dataIn.close();
			}
		}
	}
	
	/**
	 * Returns a fixed version-control keyword string.
	 */
	public static String classVersion() {
		return "$Id: MailUtils.java,v 1.10 2009/10/29 05:05:29 jdoe Exp $";
	}
}
