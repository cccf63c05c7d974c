package com.taltavia.tools.xml.dsig;

import com.taltavia.tools.Base64;
import com.taltavia.tools.xml.ToXMLVisitor;
import com.taltavia.tools.xml.TreeTraversal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  This class is used to create XML Signatures. A canonicalizer, a signature
 * method and at least one object reference must be set before calling
 * <code>sign</code>. The resulting &lt;Signature&gt; element contains
 * SignedInfo, SignatureValue, an optional KeyInfo and the embedded objects.
 */
public class XSignature {
	/**
	 * Flag for the pkcs7 signature format; not used by this class.
	 */
	final static boolean pkcs7 = false;


	/**
	 *  Default xmldsig namespace used for the &lt;Signature&gt; tag.
	 */
	public static final String XMLDSIG_NAMESPACE = "http://www.w3.org/2000/01/xmldsig/";
	/**
	 * Same URI as XMLDSIG_NAMESPACE without the trailing slash. Every constructor registers it, so
	 * isXmldsig accepts both spellings.
	 */
	public static final String XMLDSIG_NAMESPACE_KPK_PATCH = "http://www.w3.org/2000/01/xmldsig";
	/**
	 *  Namespace for Base64 encoded xmldsig data.
	 */
	public static final String XMLDSIG_BASE64 = "http://www.w3.org/2000/01/xmldsig/base64";


	/**
	 *  THe name space used to based on to create <Signature> tag.
	 */
	private String nameSpace = null;


	/**
	 * all xmldsig namespaces are collected in this store. This store is
	 * used to check namespace in nodes which are considered to be digest.
	 */
	protected static Vector registeredNameSpaces = new Vector();


	/**
	 *  DEBUG output will be write to named Logger
	 */
	protected static Logger syslog = Logger.getLogger(XSignature.class);


	/**
	 * default digester for eache object by default.
	 */
	protected DigestMethod defaultDigester;


	/**
	 * is used sign content
	 */
	protected Canonicalizer c11r;


	/**
	 * is used sign content
	 */
	protected SignatureMethod signatureMethod;


	/**
	 * may provides client's public key
	 */
	protected KeyInfoGenerator keyGen;


	/**
	 * is used to create Elements
	 */
	protected Document factory;


	/**
	 * data object for a signing.
	 */
	protected Map objects;

	public static final String XMLDSIG_CFT = "http://www.ftc.ru/xmldsig/";

	/**
	 *  Gets the nameSpace attribute of the XSignature object
	 *
	 *@return    The nameSpace value
	 */
	public String getNameSpace() {
		return nameSpace;
	}



	/**
	 *  Sets the nameSpace attribute of the XSignature object. If nameSpace is not
	 * registered in the Registered Name Spaces cache the it will be added
	 *
	 *@param  ns  The new nameSpace value
	 */
	public void setNameSpace(String ns) {
		// Null or empty is rejected here and in the constructor, so nameSpace is never null once
		// an instance exists.
		if (ns == null || ns.length() == 0)
			throw new IllegalArgumentException("XSignature:xmldsig namespace can't be null or empty");
		nameSpace = ns;
		// The registry is static and shared by all instances. Entries are added without duplicates
		// and never removed.
		if (!registeredNameSpaces.contains(ns))
			registeredNameSpaces.add(ns);
	}


	/**
	 * initialize signature generator with standard namespace
	 * http://www.w3.org/2000/01/xmldsig/
	 */
    public XSignature() {
        this(XMLDSIG_NAMESPACE);
    }

	/**
	 * initialize signature generator with specified namespace
	 */
	public XSignature(String xmldsigNamespace) {
		// Registering in the constructor means isXmldsig only knows these namespaces after at
		// least one XSignature has been built.
		if (xmldsigNamespace == null || xmldsigNamespace.length() == 0)
			throw new IllegalArgumentException("XSignature:xmldsig namespace can't be null or empty");
        nameSpace = xmldsigNamespace;
        if (!registeredNameSpaces.contains(xmldsigNamespace))
            registeredNameSpaces.add(xmldsigNamespace);
        if (!registeredNameSpaces.contains(XMLDSIG_NAMESPACE_KPK_PATCH))
            registeredNameSpaces.add(XMLDSIG_NAMESPACE_KPK_PATCH);
	}


	/**
	 *  check is namespace is registered with this library
	 *
	 *@param  nsuri  checking for
	 *@return        <code>true</code> - if this namespace uri is registered as a
	 * xmldsig namespace.
	 */
	public static boolean isXmldsig(String nsuri) {
		// Null is answered directly and is never looked up in the registry.
		if (nsuri == null)
			return false;
		return registeredNameSpaces.contains(nsuri);
	}


	/**
	 *  The writeEscapedAttribute method escapes the following characters to
	 * corresponding XML character entity references:<ul> <li> &lt; (XML) character: &amp;lt;
	 * <li> &amp; (XML) character: &amp;amp; <li> &#x9; (horizontal tab) character:
	 * &amp;#x9; <li> &#xA; (line feed) character: &amp;#xA; <li> &#xD; (line return)
	 * character: &amp;#xD; <li> &quot; (quotation mark) character: &amp;quot; </ul>
	 *
	 *@param  writer             Writer correct encoding of data for
	 *@param  string             String text to be serialize
	 *@exception  IOException
	 */
	static void writeEscapedAttribute(Writer writer, String string) throws IOException {
		// Tab, LF and CR become character references because literal ones would be normalized to
		// spaces when the attribute is parsed. '>' is written as is. A null string throws
		// NullPointerException.
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			if ('<' == ch)
				writer.write("&lt;");
			else if ('&' == ch)
				writer.write("&amp;");
			else if ('\t' == ch)
				writer.write("&#x9;");
			else if ('\n' == ch)
				writer.write("&#xA;");
			else if ('\r' == ch)
				writer.write("&#xD;");
			else if ('\"' == ch)
				writer.write("&quot;");
			else
				writer.write(ch);
		}
	}


	/**
	 *  The writeEscapedCharData method escapes the following characters to
	 * corresponding XML character entity references:<ul> <li> &lt; (XML) character: &amp;lt;
	 * <li> &amp; (XML) character: &amp;amp; <li> &gt; (XML) greater than character:
	 * &amp;gt; <li> &#xD; (line return) character: &amp;#xD; </ul>
	 *
	 *@param  writer             Writer to a serialization
	 *@param  string             String text to be serialize
	 *@exception  IOException
	 */
	static void writeEscapedCharData(Writer writer, String string) throws IOException {
		// Unlike attributes, tab and LF stay literal here. CR is still escaped so a parser does
		// not turn it into LF.
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			if ('<' == ch)
				writer.write("&lt;");
			else if ('&' == ch)
				writer.write("&amp;");
			else if ('>' == ch)
				writer.write("&gt;");
			else if ('\r' == ch)
				writer.write("&#xD;");
			else
				writer.write(ch);
		}
	}


	/**
	 *  Escape attribute character data
	 *
	 *@param  str  The text to be escaped
	 *@return      The escaped text
	 */
	static String escapeAttribute(String str) {
		// The buffer is created lazily. When nothing needs escaping, the same String instance is
		// returned and no copy is made.
		StringBuffer b = null;
		for (int i = 0;
				i < str.length();
				i++) {
			int c = str.charAt(i);
			// This set must stay in step with writeEscapedAttribute so both paths give the same
			// text.
			if ("<&\t\n\r\"".indexOf(c) >= 0) {
				if (b == null) {
					b = new StringBuffer(str.length() * 2);
					// On the first special character, the unescaped prefix is copied. For "a<b"
					// the buffer gets "a", then "&lt;", then "b", giving "a&lt;b".
					b.append(str.substring(0, i));
				}
				if ('<' == c)
					b.append("&lt;");
				else if ('&' == c)
					b.append("&amp;");
				else if ('\t' == c)
					b.append("&#x9;");
				else if ('\n' == c)
					b.append("&#xA;");
				else if ('\r' == c)
					b.append("&#xD;");
				else if ('\"' == c)
					b.append("&quot;");
			}
			else if (b != null) {
				b.append((char) c);
			}
		}
		return (b == null ? str : new String(b));
	}


	/**
	 *  Escape element character data
	 *
	 *@param  str  the text to be escaped
	 *@return      escaped text
	 */
	static String escapeCharData(String str) {
		StringBuffer b = null;
		for (int i = 0;
				i < str.length();
				i++) {
			int c = str.charAt(i);
			// This is the same set as writeEscapedCharData: '<', '&', '>' and CR.
			if ("<&>\r".indexOf(c) >= 0) {
				if (b == null) {
					b = new StringBuffer(str.length() * 2);
					b.append(str.substring(0, i));
				}
				if ('<' == c)
					b.append("&lt;");
				else if ('&' == c)
					b.append("&amp;");
				else if ('>' == c)
					b.append("&gt;");
				else if ('\r' == c)
					b.append("&#xD;");
			}
			else if (b != null) {
				b.append((char) c);
			}
		}
		return (b == null ? str : new String(b));
	}


	/**
	 *  sets a message digest algorithm to should be used by default for a new
	 * object reference.
	 *
	 *@param  digester  the default digester
	 */
	public void setDefaultDigestMethod(DigestMethod digester) {
		// Only references created after this call get the new digester. Earlier ones keep the one
		// they were given.
		defaultDigester = digester;
	}


	/**
	 *  The <code>createObjectReference</code> used create Signature reference to
	 * internal data object.
	 *
	 *@param  data raw data of the referenced object
	 *@param  uri  uri of the referenced object
	 *@return      The objectReference value
	 */
	public ObjectReference createObjectReference(byte[] data, String uri) {
		ObjectReference or = new General(data, uri);
		or.setDigestMethod(defaultDigester);
		return or;
	}


	/**
	 * Create reference based on a DOM data object, either embedded into the
	 * Signature or external.
	 */
	public ObjectReference createObjectReference(boolean embeded, Node node, String name) {
        ObjectReference or;
		if (embeded) {
            // Only the embedded name is URL-decoded, using the platform default encoding. The
            // external name is passed through unchanged.
            or = new EmbededDOMXML(node, URLDecoder.decode(name));
			or.setDigestMethod(defaultDigester);
		} else {
            // For external references the node must be a Document, or the cast throws
            // ClassCastException.
            or = new ExternalDOMXML((Document) node, name);
			or.setDigestMethod(defaultDigester);
		}
		return or;
	}


	/**
	 *  Create reference based on the supplied DOM data object. By this method user
	 * of API specifies place where DOM data object will be inserted to with in
	 * element Signature.
	 *
	 *@param  root          Node path used to select DOM data object
	 *@param  objectElement <ftc:Object> or <Object> as a template where a DOM
	 * data object to be inserted to.
	 *@return               The objectReference value
	 */
	public ObjectReference createObjectReference(Node root, Element objectElement) {
		ObjectReference or = new EmbededReferenceDOMXML(root, objectElement);
		or.setDigestMethod(defaultDigester);
		return or;
	}


	/**
	 * this object will be put to Signature as a <ftc:Object/> tag
	 */
	public void addObjectReference(ObjectReference obj) {
		// Null is rejected here, so sign never meets a null reference.
		if (obj == null) {
            throw new NullPointerException();
		}
		if (objects == null) {
			// TreeMap keeps references ordered by id, not by insertion. That order is used both in
			// SignedInfo and for the objects written after it. A second reference with an equal id
			// replaces the first, and ids must be mutually comparable.
			objects = new TreeMap();
		}
		objects.put(obj.getId(), obj);
	}


	/**
	 * removes all object references added so far
	 */
	public void removeAllObjectReferences() {
		// The map is kept but emptied. Calling sign before adding a reference again throws "No
		// Reference instances".
		if (objects != null) {
			objects.clear();
		}
	}


	/**
	 * Sets the canonicalization algorithm
	 */
	public void setCanonicalizer(Canonicalizer c11r) {
		this.c11r = c11r;
	}


	/**
	 * Sets the signatureMethod attribute of the XSignature object
	 */
	public void setSignatureMethod(SignatureMethod sigMethod) {
		signatureMethod = sigMethod;
	}


	/**
	 *  Sets the generator of the client's key information. Will
	 * be used to create <KeyInfo> tag.
	 *
	 *@param  keyGen  THe new keyInfoGenerator value
	 */
	public void setKeyInfoGenerator(KeyInfoGenerator keyGen) {
		this.keyGen = keyGen;
	}



	/**
	 *  Remove the key generator from future signings.  The previously supplied key
	 * is no longer included in the signature.
	 */
	public void removeKeyInfoGenerator() {
		keyGen = null;
	}


	/**
	 * The NodeFactory to produce reference output
	 */
	public void setNodeFactory(Document doc) {
		// This must be set before sign, which builds every element and text node from this
		// document.
		factory = doc;
	}


	/**
	 * creates a Signature element with an empty SignedInfo child and returns
	 * the SignedInfo element.
	 */
	protected Element createSignedInfo() {
		// This Signature element is only the parent of SignedInfo. Its xmlns is always
		// XMLDSIG_NAMESPACE, and sign never serializes it, writing its own start tag with
		// nameSpace instead.
		Element signature = factory.createElement("Signature");
		signature.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", XMLDSIG_NAMESPACE);
		Element signedInfo = factory.createElement("SignedInfo");
		signature.appendChild(signedInfo);
		return signedInfo;
	}


	/**
	 * Generate the signature and write the Signature element to the writer.
	 *
	 * @param pkey private key used to calculate signature value.
	 * @param writer receives the Signature element.
	 */
	public void sign(PrivateKey pkey, Writer writer) throws IOException, InvalidKeyException, SignatureException, TransformException {
		// The indentation text nodes are part of SignedInfo, so they are canonicalized and signed.
		// Changing them changes the signature value.
		Element signedInfo = createSignedInfo();
		signedInfo.appendChild(factory.createTextNode("\n    "));
		Element c14nMethod = factory.createElement("CanonicalizationMethod");
		// The algorithm checks run while SignedInfo is being built, so a missing canonicalizer or
		// method fails before any signing or writing.
		if (c11r == null)
			throw new RuntimeException
			("You must specify a CanonicalizationMethod in this implementation.");
		c14nMethod.setAttribute("Algorithm", c11r.getURI());
		signedInfo.appendChild(c14nMethod);
		signedInfo.appendChild(factory.createTextNode("\n    "));
		Element signatureMethodElement = factory.createElement("SignatureMethod");
		if (signatureMethod == null)
			throw new RuntimeException
			("You must specify a SignatureMethod.");
		signatureMethodElement.setAttribute("Algorithm", signatureMethod.getURI());
		signedInfo.appendChild(signatureMethodElement);
		signedInfo.appendChild(factory.createTextNode("\n    "));
		if (objects == null || objects.size() == 0)
			throw new RuntimeException("No Reference instances");
		Set keys = objects.keySet();
		Iterator iterator = keys.iterator();
		while (iterator.hasNext()) {
			Object key = iterator.next();
			ObjectReference ref = (ObjectReference) objects.get(key);
			Element refElement = ref.createObjectReferenceElement(factory);
			signedInfo.appendChild(refElement);
			// The last reference is followed by a two-space indent so the closing SignedInfo tag
			// lines up under Signature.
			if (!iterator.hasNext())
				signedInfo.appendChild(factory.createTextNode("\n  "));
			else
				// format
				signedInfo.appendChild(factory.createTextNode("\n    "));
		}
		// Calculate the signature on Canonicalization applied to SignedInfo
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The signature covers the canonical bytes of SignedInfo. The tree written below must be
		// this same tree.
		c11r.canonicalize(new Infoset(signedInfo), baos);
		baos.close();
		// initSign must come before update and sign.
		signatureMethod.initSign(pkey);
		signatureMethod.update(baos.toByteArray());
		byte[] signatureValue = signatureMethod.sign();
		writer.write("<Signature xmlns=\"");
		writer.write(nameSpace);
		writer.write("\">\n  ");
		// Only IOException propagates from serializing SignedInfo.
		try {
			new TreeTraversal(new ToXMLVisitor(writer)).traverse(signedInfo);
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		writer.write("\n");
		writer.write("  ");
		writer.write("<SignatureValue>");
		writer.write("\n    ");
		Base64.encode(signatureValue, 0, signatureValue.length, writer);
		writer.write("\n  ");
		writer.write("</SignatureValue>\n");
		// KeyInfo is optional and is written between SignatureValue and the objects.
		if (keyGen != null) {
			keyGen.write(writer);
		}
		// The second pass uses the same id order. External references appear only inside
		// SignedInfo and are not written here.
		keys = objects.keySet();
		iterator = keys.iterator();
		while (iterator.hasNext()) {
			Object key = iterator.next();
			ObjectReference objRef = (ObjectReference) objects.get(key);
			if (!objRef.isExternal()) {
				objRef.writeObject(writer);
			}
		}
 		writer.write("</Signature>\n");
	}
}
