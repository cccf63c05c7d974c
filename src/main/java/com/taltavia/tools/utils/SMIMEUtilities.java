/*
 * Builds MIME body parts and a complete message for S/MIME mail. The parts cover plain text,
 * attachments, a mixed multipart wrapper, and signed or enveloped parts whose bytes come from
 * CryptoPro2Message. main shows the intended chain: build a multipart, serialize it to bytes, sign
 * those bytes, serialize the signed part, encrypt that, wrap the result in a MimeMessage and send
 * it. Charset and transfer encoding for text parts are read from system properties on every call,
 * not cached.
 */
package com.taltavia.tools.utils;

import com.taltavia.security.x509cp.CryptoPro2Message;
import com.taltavia.security.x509cp.CryptoProPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Подготовка контента MIME-сообщения
 */

public class SMIMEUtilities {
    public static Logger log = Logger.getLogger(SMIMEUtilities.class);


    private static final String XPKCS7 = "x-pkcs7";
    private static final String XPKCS7MIME = "x-pkcs7-mime";
    private static final String OCTETSTREAM = "octet-stream";
    private static final String APPLICATION = "application";

	/**
	 * Evaluates to "application/octet-stream", the type used for attachment parts.
	 */
	private static final String APP_OCTETSTREAM = APPLICATION + '/' + OCTETSTREAM;
	/**
	 * Evaluates to "application/x-pkcs7-mime", the type shared by signed and enveloped parts.
	 */
	private static final String APP_XPKCS7MIME = APPLICATION + '/' + XPKCS7MIME;
	private static final String TEXT_PLAIN = "text/plain";
	
	private static final String CHARSETFIELD = "charset";
	private static final String CONTENTTYPEHEADER = "Content-Type";
	private static final String TRANFERENCODING = "Content-Transfer-Encoding";
    /**
     * System property read by getMailEncoding; when unset, text parts use base64.
     */
    public static final String PARAM_ENCODING="rapida.smime.encoding";
    public static final String PARAM_DEFCHARSET="rapida.smime.defcharset";
    /**
     * Standard JavaMail charset property, read by getMailCharset, with the JVM file.encoding as
     * fallback.
     */
    public static final String PARAM_CHARSET="mail.mime.charset";

    
   
	/**
	 *  Создание обычного текстового контента
	 * @param messagetext текст
	 * @return BodyPart
	 * @throws MessagingException если проблемы с кодировкой или с контентом
	 */
	public static BodyPart createTextPart(String messagetext) throws MessagingException {
		// Both values are resolved now, so changing the system properties affects only parts
		// created afterwards.
		String encoding = getMailEncoding();
		String charset = getMailCharset();		
		MimeBodyPart textmessagebody = new MimeBodyPart();
		ContentType contenttype = new ContentType(TEXT_PLAIN);
		// Example: with mail.mime.charset unset and file.encoding UTF-8, the header becomes
		// text/plain; charset=UTF-8.
		contenttype.setParameter(CHARSETFIELD,charset);
		
		textmessagebody.setText(messagetext);
		textmessagebody.addHeader(CONTENTTYPEHEADER, contenttype.toString());
		textmessagebody.addHeader(TRANFERENCODING, encoding);
		
		return textmessagebody;
	}


	/**
	 * Создание контента для вложенных файлов
	 * @param dh источник данных вложения
	 * @param tranferEncoding
	 * @return MimeBodyPart
	 * @throws MessagingException  если проблемы с кодировкой или с контентом
	 */
	public static MimeBodyPart createAttachementPart(DataHandler dh, String tranferEncoding) throws MessagingException {
		MimeBodyPart attachment = new MimeBodyPart();
		ContentType contenttype = new ContentType(APP_OCTETSTREAM);
		contenttype.setParameter("name", dh.getName());
		// Content type and bytes come from the supplied DataHandler; the caller's tranferEncoding
		// is written as given.
		attachment.setDataHandler(dh);
		attachment.addHeader(TRANFERENCODING, tranferEncoding);
		attachment.setDisposition(Part.ATTACHMENT); 
		attachment.setFileName(dh.getName());
		return attachment;
	}
	
	/**
	 *  Создание контента для вложенных файлов
	 * @param bytes контент
	 * @param filename имя файла
	 * @return BodyPart
	 * @throws MessagingException  если проблемы с кодировкой или с контентом
	 */
  public static BodyPart createAttachementPart(byte[] bytes  , final String filename) throws MessagingException {
		
		// The array reference is captured, not copied, so changes made to bytes after this call
		// appear in the part's content.
		final byte [] content = bytes;
		MimeBodyPart attachment = new MimeBodyPart();
		final ContentType contenttype = new ContentType(APP_OCTETSTREAM);
		contenttype.setParameter("name", filename);
		
		attachment.setDataHandler(new DataHandler(new DataSource(){
			
				
				public String getContentType() {
					return contenttype.toString();
				}
				
				
				// A new stream is built on every call, so the part can be written out more than
				// once.
				public InputStream getInputStream() {
					return new ByteArrayInputStream(content);
				}
				
				
				public String getName() {
					return filename;
				}
				// The data source is read-only; null means nothing can be written back through it.
				public OutputStream getOutputStream() {
					return null;
				}

			}));

		// Attachments built from byte arrays are always base64, regardless of the encoding
		// property.
		attachment.addHeader(TRANFERENCODING,"base64");
		attachment.setDisposition(Part.ATTACHMENT); 
		attachment.setFileName(filename);
		return attachment;
	}
	
	
	/**
	 *  Создание multipart message body
	 * @param content части сообщения
	 * @return BodyPart
	 * @throws MessagingException  если проблемы с кодировкой или с контентом
	 */
  public static BodyPart createMultipartBody(BodyPart[] content) throws MessagingException  
  {
		MimeBodyPart mimeBodyPart = new MimeBodyPart();
		// The "mixed" subtype makes the multipart content type multipart/mixed with a generated
		// boundary.
		Multipart multipart = new MimeMultipart("mixed");
		for (int i=0; i < content.length; i++)
		{
			  multipart.addBodyPart(content[i]);
		}		
		mimeBodyPart.setContent(multipart);
		// Copying the multipart's content type, including its boundary parameter, into this part's
		// header keeps writeTo output parseable.
		mimeBodyPart.setHeader(CONTENTTYPEHEADER,multipart.getContentType());
		return mimeBodyPart;		
	}	
  
  
  /**
	 *  Создание содержимого подписанного сообщения 
	 * @param bytes содержимое, подписываемое цифровой подписью
	 * @param pk -- закрытый ключ пользователя, подпись которым проставлена
	 * @param signerX509Cert -- сертификат пользователя, подпись которым проставлена
	 * @return BodyPart
	 * @throws MessagingException если проблемы с кодировкой или с контентом
	 * @throws SignatureException 
	 */
  
	public static BodyPart prepareSignedPart(
		  byte[] bytes 
		  ,PrivateKey pk  
		  , Certificate signerX509Cert  
		  ) throws MessagingException, SignatureException   
	{
	
		MimeBodyPart signaturebody = new MimeBodyPart();
		final ContentType contenttype = new ContentType(APP_XPKCS7MIME);
		// The smime-type parameter marks this part as signed data, as opposed to the
		// enveloped-data variant below.
		contenttype.setParameter("smime-type","signed-data");
		String filename = "smime.p7m";
		contenttype.setParameter("name",filename);
		CryptoPro2Message cpm = new CryptoPro2Message();
		cpm.setData(bytes);
		// Signing happens here, eagerly, and the whole signed result is held in memory for the
		// data source.
		final byte [] signedbytes = cpm.signMessage(pk,signerX509Cert );
		
		signaturebody.setDataHandler(new DataHandler(new DataSource(){
			
				public String getContentType() {
					return contenttype.toString();
				}
				
				public InputStream getInputStream() {
					return new ByteArrayInputStream(signedbytes);
				}
				
				public String getName() {
					return "smime.p7m";
				}
				public OutputStream getOutputStream() {
					return null;
				}
			}));
		
		
		signaturebody.addHeader(TRANFERENCODING,"base64");
		// The same content-type string is returned by the data source and written as an explicit
		// header.
		signaturebody.addHeader(CONTENTTYPEHEADER,contenttype.toString());
		signaturebody.setDisposition(Part.ATTACHMENT); 
		return 	signaturebody;
		
	
	}
	/**
	 *  Создание содержимого зашифрованного сообщения 
	 * @param bytes содержимое, шифруемое для получателя
	 * @param pk -- закрытый ключ отправителя
	 * @param recipientX509Cert -- сертификат пользователя, шифрование сообщения для которого осуществляется
	 * @return BodyPart
	 * @throws MessagingException  если проблемы с кодировкой или с контентом
	 * @throws SignatureException 
	 */
  public static BodyPart prepareEncryptedPart(
		  byte[] bytes 
          ,PrivateKey pk  
          , Certificate recipientX509Cert
		  ) throws MessagingException, SignatureException   
  {
		MimeBodyPart signaturebody = new MimeBodyPart();
		final ContentType contenttype = new ContentType(APP_XPKCS7MIME);
		// Marks the part as enveloped (encrypted) data; the container name smime.p7m matches the
		// signed variant.
		contenttype.setParameter("smime-type","enveloped-data");
		String filename = "smime.p7m";
		contenttype.setParameter("name",filename);
		
		CryptoPro2Message cpm = new CryptoPro2Message();
		cpm.setData(bytes);
		// The single recipient certificate is wrapped in a one-element array; the sender's private
		// key is passed alongside it.
		final byte [] encryptedbytes = cpm.encryptMessage(pk, new Certificate [] {recipientX509Cert});
		
		signaturebody.setDataHandler(new DataHandler(new DataSource(){
			
				public String getContentType() {
					return contenttype.toString();
				}
				
				public InputStream getInputStream() {
					return new ByteArrayInputStream(encryptedbytes);
				}
				
				public String getName() {
					return "smime.p7m";
				}
				public OutputStream getOutputStream() {
					return null;
				}
			}));
					
		signaturebody.addHeader(TRANFERENCODING,"base64");
		signaturebody.addHeader(CONTENTTYPEHEADER,contenttype.toString());
		signaturebody.setDisposition(Part.ATTACHMENT); 
		return 	signaturebody;
  }  
  /**
	 * Формирование S/MIME-сообщения
	 * @param session почтовая сессия
	 * @param fromAddress адрес отправителя
	 * @param toAddress адреса получателей
	 * @param subject тема
	 * @param sMIMEPart S/MIME-содержимое
	 * @return MimeMessage 
	 * @throws MessagingException если проблемы с кодировкой или с контентом
	 */  
  
  
  
  
  public static MimeMessage prepareSMIMEMessage(
	  Session session  
	  ,String fromAddress
	  ,String toAddress
	  ,String subject
	  ,BodyPart sMIMEPart 
	  ) throws MessagingException 
	  
  
  {
	  
	MimeMessage message = new MimeMessage(session);
	  
	  // set sender
	InternetAddress from = new InternetAddress(fromAddress);
	message.setFrom(from);
	  
	  // set recipient
	 InternetAddress[] recipients = InternetAddress.parse(toAddress);

	message.setRecipients(
		Message.RecipientType.TO,recipients
		);
	  
	  // set subj
	message.setSubject(subject);

	// Only the part's DataHandler is moved onto the message, so its content type comes from the
	// data source, not from the part's own headers.
	message.setDataHandler(sMIMEPart.getDataHandler());
	// The message repeats the base64 encoding and attachment disposition that the prepared parts
	// carry.
	message.addHeader(TRANFERENCODING,"base64");
	message.setDisposition(Part.ATTACHMENT);
	return message;
  }
  /**
	 * Кодировка символов текстовых частей (по умолчанию file.encoding)
	 */  
	private static String getMailCharset()  {
		
		// Example: mail.mime.charset=KOI8-R overrides file.encoding; with neither property set,
		// the result is null.
		return System.getProperty(PARAM_CHARSET,System.getProperty("file.encoding"));
}
	
	private static String getMailEncoding()  {
		return System.getProperty(PARAM_ENCODING,"base64");
	}
		




/**
 * Runs the full chain once: multipart, sign, encrypt, send. It needs the key name and the two
 * certificate files in the working directory.
 */
public static void main(String[] args) throws Exception  {
   	
	
	BodyPart mimebody = createMultipartBody(
		new BodyPart[]	
		{
			
			
			createTextPart("This is text")
			
				,createAttachementPart("This is text".getBytes("Cp1251"),"some.file")
		
		}	
		);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Serializing gives the exact bytes, headers included, that the signature will cover.
		mimebody.writeTo(baos);
		
		BodyPart signed = null;
		
		
		   CryptoProPrivateKey signerpk = 
		   
		new CryptoProPrivateKey("test1");
		    CertificateFactory cf = 
			
						CertificateFactory.getInstance("X509");
						
						InputStream signerIn = new FileInputStream("test1.cer");
						InputStream receiverIn = null;
						Certificate signer;
						Certificate receiver;
						// The nested finally blocks close receiverIn first and still close
						// signerIn if that close throws.
						try {
						signer = cf.generateCertificate(
							
								signerIn
								
								);
					receiverIn = new FileInputStream("test2.cer");
					receiver = cf.generateCertificate(
						receiverIn
					);					
					
						} finally {
							try {
								if (receiverIn != null) {
									receiverIn.close();
								}
							} finally {
								signerIn.close();
							}
						}
		signed = prepareSignedPart(baos.toByteArray()
						  ,signerpk
		,signer 
		);
		// The buffer is reused; the signed part is written out with its headers and then encrypted
		// as a whole.
		baos.reset();
		signed.writeTo(baos);
		signed =  
		prepareEncryptedPart(baos.toByteArray()
		,signerpk , receiver );

		java.util.Properties sessionProperties=new java.util.Properties();
		sessionProperties.setProperty("mail.smtp.host", "mailhost.example");
		   Session session=Session.getInstance(sessionProperties, null);

		MimeMessage msg = prepareSMIMEMessage(session
		,"sender@mail.example",
		"recipient@mail.example", 
		"Test CP SMIME",
		signed);
		
		// Sending uses the SMTP host set in the session properties above.
		Transport.send(msg);				

				
		
	}


}
