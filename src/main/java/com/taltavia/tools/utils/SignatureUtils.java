package com.taltavia.tools.utils;

import com.taltavia.tools.Base64;
import com.taltavia.tools.udt.DOMUtil;
import com.taltavia.tools.xml.NoSignatureFoundException;
import com.taltavia.tools.xml.dsig.ExtInf;
import com.taltavia.tools.xml.dsig.IDGenerator;
import com.taltavia.tools.xml.dsig.SignatureVerifyException;
import com.taltavia.tools.xml.dsig.VerifyResult;
import com.taltavia.tools.xml.dsig.X509Signer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.apache.xml.security.utils.IdResolver;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Signature utilities collection
 */
public class SignatureUtils {
   private static final String DOC_ELEMENT = "Document";
   private static CertificateFactory cf = null;
   private static Logger log = Logger.getLogger(SignatureUtils.class);
   private static String BaseURI = "";

   // Init class:
   static {
      Init.init();

      try {
         xPathApi = Class.forName("com.sun.org.apache.xpath.internal.XPathAPI");
      } catch (Exception e) {
      }
   }

   private static Class xPathApi;

   private SignatureUtils() {
   }

   private static NodeList selectNodeList(Node contextNode, String xpath) {
      try {
         if (xPathApi == null) {
            throw new IllegalAccessException("Can't find class");
         }
         Method method = xPathApi.getMethod("selectNodeList", new Class[]{Node.class, String.class});
         return (NodeList) method.invoke(null, new Object[]{contextNode, xpath});
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Loads the private key of the first alias from a PKCS12 keystore.
    *
    * @param path   of type String
    * @param passwd of type String
    *
    * @return PrivateKey
    *
    * @throws KeyStoreException        when
    * @throws NoSuchAlgorithmException when
    * @throws IOException              when
    * @throws UnrecoverableKeyException
    *                                  when
    * @throws CertificateException     when
    */
   public static PrivateKey getKey(String path, String passwd)
           throws KeyStoreException, NoSuchAlgorithmException,
           IOException, UnrecoverableKeyException, CertificateException, NoSuchProviderException {
      // Get private key
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      FileInputStream in = new FileInputStream(path);
      try {
         keyStore.load(in, passwd.toCharArray());
      } finally {
         in.close();
      }
      Enumeration en = keyStore.aliases();
      String alias = (String) en.nextElement();
      return (PrivateKey) keyStore.getKey(alias, passwd.toCharArray());
   }

   /**
    * Loads the certificate of the first alias from a PKCS12 keystore,
    * falling back to JKS.
    *
    * @param path   of type String
    * @param passwd of type String
    *
    * @return Certificate
    *
    * @throws Exception when something wrong
    */
   public static Certificate getCertFromKeyStore(String path, String passwd) throws Exception {
      KeyStore keyStore = null;
      try {
         keyStore = KeyStore.getInstance("PKCS12");
         FileInputStream in = new FileInputStream(path);
         try {
            keyStore.load(in, passwd.toCharArray());
         } finally {
            in.close();
         }
      } catch (Exception e) {
         keyStore = KeyStore.getInstance("JKS");
         FileInputStream in = new FileInputStream(path);
         try {
            keyStore.load(in, passwd.toCharArray());
         } finally {
            in.close();
         }
      }
      // Get cert from keystore
      Enumeration en = keyStore.aliases();
      String alias = (String) en.nextElement();
      return keyStore.getCertificate(alias);
   }

   public static String makeBase64(String cert) throws Exception {
      String s = cert.replaceAll("\n", "");
      s = s.replaceAll("\r", "");
      s = s.replaceAll("\t", "");
      s = s.replaceAll(" ", "");
      StringBuffer strBuf = new StringBuffer();
      strBuf.append("-----BEGIN CERTIFICATE-----");
      int n = s.length() / 64;
      for (int i = 0; i < n; i++) {
         strBuf.append("\n").append(s.substring(i * 64, (i + 1) * 64));
      }
      if (s.length() % 64 != 0) {
         strBuf.append("\n").append(s.substring(n * 64));
      }
      strBuf.append("\n").append("-----END CERTIFICATE-----").append("\n");
      return strBuf.toString();
   }

   /**
    * Parses a certificate from DER, PEM or bare base64 bytes.
    *
    * @param fileBytes of type byte[]
    *
    * @return Certificate
    *
    * @throws KeyStoreException        when
    * @throws NoSuchAlgorithmException when
    * @throws IOException              when
    * @throws UnrecoverableKeyException
    *                                  when
    * @throws CertificateException     when
    * @throws NoSuchProviderException  when
    */
   public static Certificate getCertificate(byte[] fileBytes)
           throws KeyStoreException, NoSuchAlgorithmException,
           IOException, UnrecoverableKeyException, CertificateException, NoSuchProviderException {
      if (cf == null) {
         cf = CertificateFactory.getInstance("X.509");
      }
      ByteArrayInputStream byteStream = new ByteArrayInputStream(fileBytes);
      BufferedInputStream bis = new BufferedInputStream(byteStream);
      try {
         return cf.generateCertificate(bis);
      } catch (Exception e) {
         // Retry as text: wrap bare base64 in PEM markers, or skip leading data before the marker
         StringBuffer strBuffer = new StringBuffer();
         byteStream = new ByteArrayInputStream(fileBytes);
         while (byteStream.available() != 0) {
            byte ch = (byte) byteStream.read();
            strBuffer.append((char) ch);
         }
         int ind = strBuffer.indexOf("-----BEGIN CERTIFICATE-----");
         try {
            if (ind != -1) {
               throw new Exception();
            }
            StringBuffer tBuf = new StringBuffer(makeBase64(strBuffer.toString()));
            return cf.generateCertificate(new ByteArrayInputStream(tBuf.toString().getBytes("UTF-8")));
         } catch (Exception ex) {
            log.info("getCertificate: ", e);
            if (ind == -1) {
               throw new CertificateException(ex);
            }
            byteStream = new ByteArrayInputStream(strBuffer.substring(ind).getBytes("UTF-8"));
            bis = new BufferedInputStream(byteStream);
            return cf.generateCertificate(bis);
         }
      }
   }

   /**
    * Reads a certificate from a file.
    *
    * @param path of type String
    *
    * @return Certificate
    *
    * @throws KeyStoreException        when
    * @throws NoSuchAlgorithmException when
    * @throws IOException
    * @throws UnrecoverableKeyException
    *                                  when
    * @throws CertificateException     when
    * @throws NoSuchProviderException  when
    */
   public static Certificate getCertificate(String path)
           throws KeyStoreException, NoSuchAlgorithmException,
           IOException, UnrecoverableKeyException, CertificateException, NoSuchProviderException {
      File file = new File(path);
      // get the certificate
      byte[] fileBytes = FileUtils.readFileToByteArray(file);
      return getCertificate(fileBytes);
   }

   private static Element createSignatureProperties(Document document){
      // creating the timestamp properties
      Element signatureProperties = document.createElement("SignatureProperties");

      Element signatureProperty = document.createElement("SignatureProperty");
      Element randomStamp = document.createElement("randomstamp");
      randomStamp.appendChild(document.createTextNode(RandomStringUtils.randomBase64()));
      signatureProperty.appendChild(randomStamp);

      Date d = new Date();

      Element date = document.createElement("date");
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
      date.appendChild(document.createTextNode(df.format(d)));
      Element time = document.createElement("time");
      df = new SimpleDateFormat("HH:mm:ss:SSS");
      time.appendChild(document.createTextNode(df.format(d)));
      signatureProperty.appendChild(date);
      signatureProperty.appendChild(time);
      signatureProperty.setAttribute("Target", "TimeStamp");
      signatureProperties.appendChild(signatureProperty);
      return signatureProperties;
   }

   /**
    * @param base string constant prefix for compare
    * @param id1 Res0
    * @param id2 Res1
    * @return -1 if id1 < id2, 0 if equal, 1 if id1 > id2
    */
   private static int compareId(String base, String id1, String id2) {
      int num1 = Integer.parseInt(id1.substring(base.length()));
      int num2 = Integer.parseInt(id2.substring(base.length()));

      return (num1 == num2) ? 0 : (num1 < num2 ? -1 : 1); 
   }

   /**
    * @param base string constant prefix for compare
    * @param curId String like Res1
    * @return Res2
    */
   private static String generateId(String base, String curId) {
      int i = Integer.parseInt(curId.substring(base.length())); // 1
      i++; // 2
      return new StringBuffer().append(base).append(i).toString(); // "Res2"
   }

   /**
    * Adds signature to signed document
    *
    * @param dom  of type Element
    * @param key  of type PrivateKey
    * @param cert of type Certificate
    *
    * @return Element
    *
    * @throws Exception when
    */
   public static Element addSignature(Element dom, PrivateKey key, Certificate cert)
           throws Exception {
      if (key == null || cert == null) {
         return dom;
      }
      if (!(cert instanceof X509Certificate)) {
         throw new Exception("Invalid certificate: " + cert);
      }
      Node elem = dom.getElementsByTagNameNS(Constants.SignatureSpecNS, "Object").item(0);
      
      String signId = null;
      String baseId = "Res";
      NodeList nodeList = SignatureUtils.selectNodeList(dom, ".//*[@Id]");
      for (int i = 0; i < nodeList.getLength(); i++) {
         Element el = (Element)nodeList.item(i);
         try {
            if (signId == null || compareId(baseId, signId, el.getAttributeNode("Id").getValue()) < 0) {
               signId = el.getAttributeNode("Id").getValue();
            }
         } catch (Exception e) {
            log.error("addSignature: ", e);
         }
      }
   
      if (elem == null) {
         throw new Exception("Wrong signed document");
      }
      Element toSign = (Element) elem.getChildNodes().item(0);
      DocumentBuilder builder;
      try {
         builder = XmlUtils.getBuilder();
      } catch (ParserConfigurationException e) {
         throw e;
      }
      Document factory_document = builder.newDocument();
      try {
         XMLSignature sig = new XMLSignature(factory_document, BaseURI,
                 getSignatureAlgorithm(cert));
         Element root = createDocumentRoot(factory_document, null, null);
         // adding some additional data to signature:
         Element element = (Element) factory_document.importNode(toSign, true);
         ObjectContainer obj = new ObjectContainer(factory_document);
         obj.appendChild(element);
         String Id = baseId + "0";
         obj.setId(Id);
         Transforms transforms = new Transforms(factory_document);
         transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
         sig.addDocument("#" + Id, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256,
                 "http://test.com", "http://www.w3.org/2000/09/xmldsig#Object");
         root.appendChild(declareDsNamespace(obj.getElement()));
         // binding the signature to document
         root.appendChild(sig.getElement());
         factory_document.appendChild(root);
         // adding signature self-describing data
         obj = new ObjectContainer(factory_document);
         Element signatureProperties = createSignatureProperties(factory_document);
         obj.appendChild(signatureProperties);
         // binding it to signature
         Id = generateId(baseId, signId);
         obj.setId(Id);
         sig.appendObject(obj);
         transforms = new Transforms(factory_document);
         transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
         sig.addDocument("#" + Id, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256,
                 "http://test.com", "http://www.w3.org/2000/09/xmldsig#Object");

         // adding certificate to signature
         sig.addKeyInfo((X509Certificate) cert);
         sig.sign(key);

         // get signature element
         root = (Element) root.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);

         Element signNode = (Element) dom.getOwnerDocument().importNode(root, true);

         dom.appendChild(signNode);

         return dom;
      } catch (XMLSecurityException e) {
         throw e;
      } catch (Exception e) {
         log.error("addSignature: ", e);
      }
      return null;
   }

   public static void main(String[] args) throws Exception {
      Document c  = XmlUtils.getBuilder().newDocument();
      c.createElement("a");
   }

   /**
    * Signs elements with a detached signature
    *
    * @param coll of type Collection
    * @param key  of type PrivateKey
    * @param cert of type Certificate
    *
    * @return Element
    *
    * @throws Exception when
    */
   public static Element signDocumentDetached(Collection coll, PrivateKey key, Certificate cert)
           throws Exception {
      return signDocumentDetached(coll, key, cert, null, null);
   }

   /**
    * Signs elements with a detached signature
    *
    * @param coll  of type Collection
    * @param key   of type PrivateKey
    * @param cert  of type Certificate
    * @param uuid  of type String
    * @param puuid of type String
    *
    * @return Element
    *
    * @throws Exception when
    */
   public static Element signDocumentDetached(Collection coll, PrivateKey key, Certificate cert, String uuid, String puuid)
           throws Exception {
      if (cert == null) {
         throw new Exception("Certificate is null");
      }
      if (key == null) {
         throw new Exception("Private key is null");
      }
      if (coll == null || coll.isEmpty()) {
         throw new Exception("Elements are null");
      }
      if (!(cert instanceof X509Certificate)) {
         throw new Exception("Invalid certificate: " + cert);
      }
      Iterator it = coll.iterator();
      DocumentBuilder builder;
      try {
         builder = XmlUtils.getBuilder();
      } catch (ParserConfigurationException e) {
         throw e;
      }
      IDGenerator idg = new IDGenerator("Res");
      Document factory_document = builder.newDocument();
      try {
         XMLSignature sig = new XMLSignature(factory_document, BaseURI,
                 getSignatureAlgorithm(cert));
         Element root = createDocumentRoot(factory_document, uuid, puuid);
         while (it.hasNext()) {
            Element element = (Element) factory_document.importNode((Element) it.next(), true);
            ObjectContainer obj = new ObjectContainer(factory_document);
            obj.appendChild(element);
            String Id = idg.generate(element);
            obj.setId(Id);
            Transforms transforms = new Transforms(factory_document);
            transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
            sig.addDocument("#" + Id, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256, null,
                    "http://www.w3.org/2000/09/xmldsig#Object");
            root.appendChild(declareDsNamespace(obj.getElement()));
         }
         // binding the signature to document
         root.appendChild(sig.getElement());
         factory_document.appendChild(root);
         // adding signature self-describing data
         ObjectContainer obj = new ObjectContainer(factory_document);
         Element signatureProperties = createSignatureProperties(factory_document);
         obj.appendChild(signatureProperties);
         sig.appendObject(obj);
         Transforms transforms = new Transforms(factory_document);
         transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
         String Id = idg.generate(signatureProperties);
         obj.setId(Id);
         sig.addDocument("#" + Id, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256,
                 "http://test.com", "http://www.w3.org/2000/09/xmldsig#Object");
         // adding certificate to signature
         sig.addKeyInfo((X509Certificate) cert);
         sig.sign(key);
         return root;
      } catch (XMLSecurityException e) {
         throw e;
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    * Signs an element with a detached signature
    *
    * @param toSign of type Element
    * @param key    of type PrivateKey
    * @param cert   of type Certificate
    *
    * @return Element
    *
    * @throws Exception when
    */
   public static Element signDocumentDetached(Element toSign, PrivateKey key, Certificate cert)
           throws Exception {
      return signDocumentDetached(toSign, key, cert, null, null);
   }

   /**
    * Signs an element with a detached signature
    *
    * @param toSign of type Element
    * @param key    of type PrivateKey
    * @param cert   of type Certificate
    * @param uuid   of type String
    * @param puuid  of type String
    *
    * @return Element
    *
    * @throws Exception when
    */
   public static Element signDocumentDetached(Element toSign, PrivateKey key, Certificate cert, String uuid, String puuid)
           throws Exception {
      if (cert == null) {
         throw new Exception("Certificate is null");
      }
      if (key == null) {
         throw new Exception("Private key is null");
      }
      if (toSign == null) {
         throw new Exception("Element is null");
      }
      if (!(cert instanceof X509Certificate)) {
         throw new Exception("Invalid certificate: " + cert);
      }
      DocumentBuilder builder;
      try {
         builder = XmlUtils.getBuilder();
      } catch (ParserConfigurationException e) {
         throw e;
      }
      Document factory_document = builder.newDocument();
      try {
         XMLSignature sig = new XMLSignature(factory_document, BaseURI,
                 getSignatureAlgorithm(cert));
         Element root = createDocumentRoot(factory_document, uuid, puuid);
         // adding some additional data to signature:
         Element element = (Element) factory_document.importNode(toSign, true);
         ObjectContainer obj = new ObjectContainer(factory_document);
         obj.appendChild(element);
         String Id = "Res0";
         obj.setId(Id);
         Transforms transforms = new Transforms(factory_document);
         transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
         sig.addDocument("#" + Id, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256,
                 "http://test.com", "http://www.w3.org/2000/09/xmldsig#Object");
         root.appendChild(declareDsNamespace(obj.getElement()));
         // binding the signature to document
         root.appendChild(sig.getElement());
         factory_document.appendChild(root);
         // adding signature self-describing data
         obj = new ObjectContainer(factory_document);
         Element signatureProperties = createSignatureProperties(factory_document);
         obj.appendChild(signatureProperties);
         // binding it to signature
         Id = "Res1";
         obj.setId(Id);
         sig.appendObject(obj);
         transforms = new Transforms(factory_document);
         transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
         sig.addDocument("#" + Id, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256,
                 "http://test.com", "http://www.w3.org/2000/09/xmldsig#Object");

         sig.addKeyInfo((X509Certificate) cert);
         sig.sign(key);
         return root;
      } catch (XMLSecurityException e) {
         throw e;
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    * Signs document with enveloping signature
    *
    * @param toSign of type Element
    * @param key    of type PrivateKey
    * @param cert   of type Certificate
    *
    * @return Node the document holding the signature
    *
    * @throws SignatureException when
    */
   public static Node signDocumentEnveloping(Element toSign, PrivateKey key, Certificate cert)
           throws SignatureException {

      DocumentBuilder builder;
      try {
         builder = XmlUtils.getBuilder();
      } catch (ParserConfigurationException e) {
         throw new SignatureException(e.getMessage());
      }
      Document factory_document = builder.newDocument();
      try {
         XMLSignature sig = new XMLSignature(factory_document, BaseURI,
                 getSignatureAlgorithm(cert));
         factory_document.appendChild(sig.getElement());
         IDGenerator idg = new IDGenerator("Res");

         ObjectContainer obj = new ObjectContainer(factory_document);
         Element element = (Element) factory_document.importNode(toSign, true);
         obj.appendChild(element);
         String Id = idg.generate(element);
         obj.setId(Id);
         sig.appendObject(obj);
         Transforms transforms = new Transforms(factory_document);
         transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
         sig.addDocument("#" + Id, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256, null,
                 "http://www.w3.org/2000/09/xmldsig#Object");

         obj = new ObjectContainer(factory_document);
         Element signatureProperties = createSignatureProperties(factory_document);
         obj.appendChild(signatureProperties);
         Id = idg.generate(signatureProperties);
         obj.setId(Id);
         sig.appendObject(obj);
         transforms = new Transforms(factory_document);
         transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
         sig.addDocument("#" + Id, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256, null,
                 "http://www.w3.org/2000/09/xmldsig#Object");

         sig.addKeyInfo((X509Certificate) cert);
         sig.sign(key);
         return factory_document;
      } catch (XMLSecurityException e) {
         throw new SignatureException(e.getMessage());
      }
   }

   /**
    * Picks the XML signature algorithm matching the certificate's key type.
    *
    * @param cert of type Certificate
    *
    * @return String
    *
    * @throws XMLSecurityException when
    */
   private static String getSignatureAlgorithm(Certificate cert)
           throws XMLSecurityException {

      String sigAlg = cert.getPublicKey().getAlgorithm();
      if (sigAlg.equals("RSA")) {
         return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
      } else if (sigAlg.equals("DSA")) {
         return "http://www.w3.org/2009/xmldsig11#dsa-sha256";
      }
      throw new XMLSecurityException("Unsupported signature algorithm");
   }

   /**
    * Creates the root element of a signed document.
    *
    * @param factory_document of type Document
    * @param uuid             of type String
    * @param parentUuid       of type String
    *
    * @return Element
    */
   private static Element createDocumentRoot(Document factory_document, String uuid, String parentUuid) {
      Element root = factory_document.createElementNS("", DOC_ELEMENT);
      root.setAttribute("stan", String.valueOf(System.currentTimeMillis()));
      addAttribute(root, "uuid", uuid);
      addAttribute(root, "puuid", parentUuid);
      return root;
   }

   /**
    * Declares the signature namespace on an Object signed outside its Signature, as the serialized
    * document has it, so that its digest at signing is the one a verifier computes.
    */
   private static Element declareDsNamespace(Element obj) {
      String prefix = ElementProxy.getDefaultPrefix(Constants.SignatureSpecNS);
      obj.setAttributeNS(Constants.NamespaceSpecNS, StringUtils.isEmpty(prefix) ? "xmlns" : "xmlns:" + prefix, Constants.SignatureSpecNS);
      return obj;
   }

   private static void addAttribute(Element root, String name, String value) {
      if (StringUtils.isNotEmpty(value)) {
         root.setAttribute(name, value);
      }
   }

   /**
    * @param dom of type Element
    *
    * @return boolean
    *
    * @throws Exception when
    */
   public static boolean verifySignature(Element dom) throws Exception {
      if (log.isDebugEnabled()) {
         log.debug("verifySignature: " + XmlUtils.nodeToString(dom));
      }


      VerifyXMLSig vdom = null;


      if (dom != null) {
         NodeList sigNodeList = dom.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature");
         if (sigNodeList == null || sigNodeList.getLength() == 0) {
            throw new NoSignatureFoundException();
         }
         NodeList nodeList = SignatureUtils.selectNodeList(dom, ".//*[@Id]");
         for (int i = 0; i < nodeList.getLength(); i++) {
            Element el = (Element)nodeList.item(i);
            IdResolver.registerElementById(el, el.getAttributeNode("Id"));
         }
         for (int i = 0; i < sigNodeList.getLength(); i++) {
            final Element sigElement = (Element) sigNodeList.item(i);
            vdom = verifyXMLSig(sigElement);
            if (!vdom.isValid()) throw new SignatureVerifyException("Invalid signature!");
         }
         return true;
      } else {
         throw new Exception("Verify: Signed document is null");
      }
   }


   /**
    * Verify one along signed document element
    *
    * @param sigElement signature element to verify
    *
    * @return VerifyResult
    *
    * @throws Exception when
    */
   public static VerifyXMLSig verifyXMLSig(Element sigElement) throws Exception {
      XMLSignature signature;
      VerifyXMLSig result;

      signature = new XMLSignature(sigElement, "");

      try {

         // Use the certificate embedded in KeyInfo; if there is none,
         // fall back to an embedded public key.
         KeyInfo ki = signature.getKeyInfo();
         if (ki == null) {
            throw new Exception("Verify: Did not find a KeyInfo");
         }
         X509Certificate cert = signature.getKeyInfo().getX509Certificate();
         if (cert != null) {
            if (log.isDebugEnabled()) {
               log.debug("verifyXMLSig: There is a certificate in the signec document: " + cert.getSubjectDN());
            }
            result = new VerifyXMLSig(signature, cert);
         }
         else {
            PublicKey pk = signature.getKeyInfo().getPublicKey();
            if (pk == null) {
               throw new Exception("Verify: Did not find a public key, so I can't check the signature");
            }
            if (log.isDebugEnabled()) {
               log.debug("verifyXMLSig: There is a public key in the document.");
            }
            result = new VerifyXMLSig(signature, pk);
         }


      } catch (KeyResolverException e) {
         throw e;
      }
      return result;
   }


   /**
    * Signs document.<br>
    * If document is already signed, adds new signature to it.<br>
    * Otherwise signs it with a detached signature.<br>
    *
    * @param element of type Element
    * @param key     of type PrivateKey
    * @param cert    of type Certificate
    *
    * @return String
    */
   public static String signDocument(Element element, PrivateKey key,
                                     Certificate cert) throws Exception {
      return signDocument(element, key, cert, null, null);
   }

   /**
    * Signs document.<br>
    * If document is already signed, adds new signature to it.<br>
    * Otherwise signs it with a detached signature.<br>
    *
    * @param element of type Element
    * @param key     of type PrivateKey
    * @param cert    of type Certificate
    * @param uuid    of type String
    * @param puuid   of type String
    *
    * @return String
    */
   public static String signDocument(Element element, PrivateKey key,
                                   Certificate cert, String uuid, String puuid) throws Exception {
      NodeList nodeList = element.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature");
      Element elem;
      if (nodeList.getLength() == 0) {
         elem = signDocumentDetached(element, key, cert, uuid, puuid);
      } else {
         elem = addSignature(element, key, cert);
      }
      if (elem == null) {
         throw new Exception("Unable to add signature");
      }
      return XmlUtils.nodeToString(elem);
   }

   /**
    * This method creates a chain of trusted certificates from #cert to
    * root certificate
    * If root certificate is not in trustedStore, returns null
    *
    * @param cert         of type Certificate
    * @param trustedStore of type KeyStore
    *
    * @return Certificate[]
    */
   public static Certificate[] findTrustedCertificates(Certificate cert, KeyStore trustedStore) throws KeyStoreException {
      int num = 0;
      X509Certificate[] certChain = new X509Certificate[3];
      certChain[0] = (X509Certificate) cert;
      Hashtable ht = new Hashtable();
      final Enumeration aliases = trustedStore.aliases();
      while (aliases.hasMoreElements()) {
         try {
            String alias = (String) aliases.nextElement();
            X509Certificate cer = (X509Certificate) trustedStore.getCertificate(alias);
            if (cer != null) {
               ht.put(cer.getSubjectDN().toString(), cer);
            }
         } catch (Exception e) {
            log.error("findTrustedCertificates: ", e);
         }
      }
      while (num < 2) {
         X509Certificate issuerCert = (X509Certificate) ht.get(certChain[num].getIssuerDN().toString());
         num++;
         if (issuerCert == null) {
            return null;}
         try {
            certChain[num - 1].verify(issuerCert.getPublicKey());
         } catch (Exception e) {
            return null;
         }
         certChain[num] = issuerCert;
      }
      if (certChain[2] == null) {
         return null;
      }
      return certChain;
   }

   /**
    * Extracts all X509 certificates contained in a signed XML document
    *
    * @param xmlSign of type String
    *
    * @return Certificate[]
    *
    * @throws SignatureException when
    * @throws TransformerException
    *                            when
    */
   public static Certificate[] getCertsFromSignature(String xmlSign) throws SignatureException,
           IOException,
           ParserConfigurationException,
           SAXException,
           XMLSecurityException,
           TransformerException, NoSuchProviderException, NoSuchAlgorithmException,
           CertificateException, UnrecoverableKeyException, KeyStoreException {
      Element elem;
      elem = XmlUtils.bytes2Element(xmlSign.getBytes("UTF-8"));
      Vector certVector = new Vector();
      String certString;
      NodeList signList = selectNodeList(elem, "//*[local-name() = 'X509Certificate']");
      Certificate cert;
      for (int i = 0; i < signList.getLength(); i++) {
         certString = XMLUtils.getFullTextChildrenFromElement((Element) signList.item(i));
         cert = getCertificate(certString.getBytes("UTF-8"));
         certVector.add(cert);
      }
      Certificate[] certArray = new X509Certificate[certVector.size()];
      certVector.copyInto(certArray);
      return certArray;
   }

   /**
    * This method creates a chain of trusted certificates from #cert to
    * root certificate
    * If root certificate is not in certArray, returns null
    *
    * @param cert      of type Certificate
    * @param certArray of type Certificate[]
    *
    * @return Certificate[]
    */
   public static Certificate[] findTrustedCertificates(Certificate cert, Certificate[] certArray)
           throws Exception {
      Hashtable ht = new Hashtable();
      int num = 0;
      X509Certificate[] certChain = new X509Certificate[3];
      certChain[0] = (X509Certificate) cert;
      for (int i = 0; i < certArray.length; i++) {
         try {
            X509Certificate cer = (X509Certificate) certArray[i];
            if (cer != null) {
               ht.put(cer.getSubjectDN().toString(), cer);
            }
         } catch (Exception e) {
         }
      }
      while (num < 2) {
         X509Certificate issuerCert = (X509Certificate) ht.get(certChain[num].getIssuerDN().toString());
         num++;
         if (issuerCert == null) {
            return null;}
         try {
            certChain[num - 1].verify(issuerCert.getPublicKey());
         } catch (Exception e) {
            return null;
         }
         certChain[num] = issuerCert;
      }
      if (certChain[2] == null) {
         return null;
      }
      return certChain;
   }

   /**
    * Simple class implements VerifyResult for signature detached
    */
   static class VerifyXMLSig implements VerifyResult {

      private final XMLSignature xmlSig;
      private PublicKey key;
      private X509Certificate cert;
      private final String[] signatureValues;
      private final Map objectHash = new Hashtable();
      private final X509Signer signer = new X509Signer();

      private VerifyXMLSig(XMLSignature xmlSig) throws XMLSecurityException {
         super();
         this.xmlSig = xmlSig;
         signatureValues = new String[1];
         signatureValues[0] = Base64.encode(xmlSig.getSignatureValue());

         // Get detached content (Objects are given by ids)
         SignedInfo signedInfo = xmlSig.getSignedInfo();
         for (int i = 0; i < signedInfo.getLength(); i++) {
            Reference ref = signedInfo.item(i);
            String id;
            Element element;
            String uri = ref.getURI();
            if (ref.typeIsReferenceToManifest()
                    || uri == null
                    || !uri.startsWith("#")) {
               throw new XMLSignatureException("Non local object reference in signature");
            }
            id = uri.substring(1);
            element = IdResolver.getElementById(ref.getElement().getOwnerDocument(), id);
            if (element == null) {
               throw new XMLSignatureException("Unresolved reference in signature");
            }
            NodeList sp = element.getElementsByTagName("SignatureProperty");
            if (sp != null && sp.getLength() != 0) {
               Element spr = (Element) sp.item(0);
               NodeList mc = spr.getElementsByTagName("MeaningCode");
               if (mc != null && mc.getLength() != 0) {
                  final String value = DOMUtil.getValue(spr, "MeaningCode");
                  if ("1".equals(value)) {
                     signer.setMeaning(true);
                  }
               }
            }

            objectHash.put(id, element);
         }
      }

      public VerifyXMLSig(XMLSignature xmlSig, X509Certificate cert) throws XMLSecurityException {
         this(xmlSig);
         this.cert = cert;
         signer.setIssuer(cert.getIssuerDN().toString());
         signer.setSubject(cert.getSubjectDN().toString());
      }

      public VerifyXMLSig(XMLSignature xmlSig, PublicKey key) throws XMLSecurityException {
         this(xmlSig);
         this.key = key;
      }

      public Certificate[] getCertificates() {
         if (cert != null) {
            return new Certificate[]{cert};
         }
         return new Certificate[0];
      }

      public String[] getSignatureValues() {
         return signatureValues;
      }

      public Map getObjectHash() {
         return Collections.unmodifiableMap(objectHash);
      }

      public String getExtInfo() {
         return new ExtInf(null).toString();
      }

      public Vector getSigners() {
         Vector signers = new Vector();
         if (cert != null) {
            signers.add(signer);
         }

         return signers;
      }


      public boolean isSignatureEnvelopingType() {
         return false;
      }

      public boolean isXMLSig() {
         return true;
      }

      public boolean isValid() {
         try {
            xmlSig.setFollowNestedManifests(true);
            if (cert != null) {
               return xmlSig.checkSignatureValue(cert);
            } else {
               if (key == null) {
                  return false;
               } else {
                  return xmlSig.checkSignatureValue(key);
               }
            }
         } catch (XMLSignatureException e) {
            log.error("isValid: ", e);
            return false;
         }
      }
   }

}
