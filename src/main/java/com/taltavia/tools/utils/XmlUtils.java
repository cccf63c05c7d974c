/*
 * Static helpers that parse bytes into DOM trees, build schema-validating parsers, serialize DOM
 * nodes to streams, writers and strings, and map beans to and from XML with Betwixt. A shared
 * namespace-aware, non-validating factory with external entities turned off backs getBuilder and
 * the byte parsers, while getValidator builds and caches one Xerces factory per schema path. Every
 * serializer goes through write, which omits the XML declaration; node2bytes and the string
 * helpers build on it. The bean methods read a per-thread NameMapper, so setNameMapper must be
 * called on the same thread before them. Small lookups pull elements and text out of parsed trees.
 */
package com.taltavia.tools.utils;

import com.taltavia.tools.udt.DOMUtil;
import com.taltavia.tools.udt.DataHolder;

import java.beans.IntrospectionException;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.betwixt.io.BeanReader;
import org.apache.commons.betwixt.io.BeanWriter;
import org.apache.commons.betwixt.strategy.NameMapper;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlUtils {

	/**
	 * Configured once in the static block; each parse and each getBuilder call takes a fresh
	 * DocumentBuilder from it, so no builder is shared between calls.
	 */
	private static DocumentBuilderFactory dbFactory;
	/**
	 * Each write call asks it for a new Transformer, so no Transformer instance is shared between
	 * calls.
	 */
	private static TransformerFactory tFactory = TransformerFactory
			.newInstance();
	/**
	 * Holds the NameMapper for the current thread only; a mapper set on one thread does not reach
	 * bean calls on another.
	 */
	private static ThreadLocal nameMappers = new ThreadLocal();
	/**
	 * Validating factories keyed by the schema path string exactly as passed, so one schema
	 * reached through two different strings is compiled twice.
	 */
	private static Map factories = Collections.synchronizedMap(new Hashtable());
	/**
	 * Created lazily inside getValidator while the factories lock is held, then reused for every
	 * later schema.
	 */
	private static SchemaFactory schemaFactory;

	static {
		dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setNamespaceAware(true);
		dbFactory.setValidating(false);
		// external entities are not resolved
		try {
			// Disabling external general and parameter entities stops the parser from reading
			// files or URLs named in a DOCTYPE; if the implementation rejects a feature, the error
			// is only printed and the factory is used as it is.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new builder each time, so a caller may set an error handler or entity resolver on
	 * it without affecting anyone else.
	 */
	public static DocumentBuilder getBuilder()
			throws ParserConfigurationException {
		return dbFactory.newDocumentBuilder();
	}

	/**
	 * Uses the strict handler, so any validation error or fatal error aborts parsing, while
	 * warnings are ignored.
	 */
	public static DocumentBuilder getValidator(String schemaPath)
			throws ParserConfigurationException, SAXException {
		return getValidator(schemaPath, new ErrorHandlerImpl());
	}

	/**
	 * Double-checked lookup: the unlocked get serves the cached case, and the second get under the
	 * lock keeps two threads from compiling the same schema at once.
	 */
	public static DocumentBuilder getValidator(String schemaPath, ErrorHandler errorHandler)
			throws ParserConfigurationException, SAXException {
		DocumentBuilderFactory factory;
		if ((factory = (DocumentBuilderFactory) factories.get(schemaPath)) == null) {
			synchronized (factories) {
				if ((factory = (DocumentBuilderFactory) factories
						.get(schemaPath)) == null) {
					factory = DocumentBuilderFactory.newInstance();
					// The cast and feature calls below need the Xerces implementation, so any
					// other JAXP factory found at runtime is rejected with
					// ParserConfigurationException.
					if (!(factory instanceof DocumentBuilderFactoryImpl))
						throw new ParserConfigurationException(
								"Unsupported DocumentBuilderFactory -  "
										+ factory.getClass());
					DocumentBuilderFactoryImpl factoryImpl = (DocumentBuilderFactoryImpl) factory;
					factoryImpl.setNamespaceAware(true);
					// The attached Schema does the validation, so DTD validation stays off.
					factoryImpl.setValidating(false);
					factoryImpl.setFeature(
							"http://xml.org/sax/features/namespaces", true);
					factoryImpl.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factoryImpl.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					// schemaPath is used as a system ID, so it must be a path or URI the schema
					// factory can open; relative includes and imports inside the schema resolve
					// against it.
					Source source = new StreamSource(schemaPath);
					if (schemaFactory == null) {
						schemaFactory = SchemaFactory
								.newInstance("http://www.w3.org/2001/XMLSchema");
					}
					// If newSchema throws for an unreadable or invalid schema, nothing is cached
					// and the next call with that path tries again.
					factoryImpl.setSchema(schemaFactory
							.newSchema(new Source[] { source }));
					factories.put(schemaPath, factory);
				}
			}
		}
		DocumentBuilder result = factory.newDocumentBuilder();
		// With a null handler the builder keeps the parser's default error behaviour rather than
		// the strict ErrorHandlerImpl.
		if (errorHandler != null)
			result.setErrorHandler(errorHandler);
		return result;
	}

	/**
	 * Parsing from a byte stream lets the parser detect the encoding from the XML declaration or
	 * byte order mark instead of the platform charset.
	 */
	public static Document bytes2document(byte[] xml)
			throws ParserConfigurationException, SAXException, IOException {
		InputSource src = new InputSource();
		src.setByteStream(new ByteArrayInputStream(xml));
		return dbFactory.newDocumentBuilder().parse(src);
	}

	public static Element bytes2Element(byte[] xml)
			throws ParserConfigurationException, SAXException, IOException {
		return bytes2document(xml).getDocumentElement();
	}

	/**
	 * The returned root is created in doc but never appended to it, so it comes back without a
	 * parent, wrapping the element that holder.toXML returns.
	 */
	public static Element holder2Element(DataHolder holder,
			String rootElementName) throws ParserConfigurationException {
		Document doc = dbFactory.newDocumentBuilder().newDocument();
		Element rootHolderElement = holder.toXML(doc);
		Element root = doc.createElement(rootElementName);
		root.appendChild(rootHolderElement);
		return root;
	}

	/**
	 * Affects only later bean2writer and reader2bean calls on the calling thread; passing null
	 * clears it, since both methods skip a null mapper.
	 */
	public static void setNameMapper(NameMapper mapper) {
		nameMappers.set(mapper);
	}

	/**
	 * Returns null both for a null node and for a failed transform, so callers cannot tell the two
	 * apart.
	 */
	public static byte[] node2bytes(Node node) {
		if (node == null)
			return null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			write(baos, node);

			return baos.toByteArray();
		} catch (TransformerException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Identity transform with no stylesheet: the node is copied as is, minus the XML declaration;
	 * the caller owns os and closes it.
	 */
	public static void write(OutputStream os, Node node)
			throws TransformerException {
		Transformer transformer = tFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(node), new StreamResult(os));
	}

	/**
	 * Same as the stream version but emits characters, so the output encoding setting plays no
	 * part.
	 */
	public static void write(Writer writer, Node node)
			throws TransformerException {
		Transformer transformer = tFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(node), new StreamResult(writer));
	}

	/**
	 * A null node throws, but any failure during serialization is printed and null is returned.
	 */
	public static String nodeToString(Node node) {
		String str = null;
		if (node == null) {
			throw new IllegalArgumentException("DOMUtil::toString:Empty node");
		}

		try {
			StringWriter sw = new StringWriter();
			BufferedWriter writer = new BufferedWriter(sw, 256 * 1024);
			write(writer, node);
			// The flush is needed before toString, otherwise up to 256 KiB still held in the
			// BufferedWriter would be missing from the result.
			writer.flush();
			writer.close();
			str = sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return str;
	}

	/**
	 * Serializes twice: the first pass into SizeCalcWriter only counts characters, and that count
	 * presizes the StringWriter; a node that serializes to 1,000 characters gets a buffer of
	 * capacity 1,000 that the second pass fills without growing.
	 */
	public static String nodeToStringMemoryOptimized(Node node) {
		String str = null;
		if (node == null) {
			throw new IllegalArgumentException("DOMUtil::toString:Empty node");
		}

		try {
			SizeCalcWriter cw = new SizeCalcWriter();
			write(cw, node);
			StringWriter writer = new StringWriter(cw.getSize());
			write(writer, node);
			writer.flush();
			writer.close();
			str = writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return str;
	}

	/**
	 * A null bean writes nothing. The root element is named after the bean's short class name, the
	 * same name reader2bean registers, so output read back with the same useAttributes maps onto
	 * the same class; setMapIDs(false) keeps Betwixt from adding id and idref attributes.
	 */
	public static void bean2writer(Object bean, Writer writer,
			boolean useAttributes) throws IOException, SAXException,
			IntrospectionException {
		if (bean == null)
			return;
		BeanWriter beanWriter = new BeanWriter(writer);
		beanWriter.getXMLIntrospector().getConfiguration()
				.setAttributesForPrimitives(useAttributes);
		if (nameMappers.get() != null)
			beanWriter
					.getXMLIntrospector()
					.getConfiguration()
					.setElementNameMapper((NameMapper) nameMappers.get());
		beanWriter.getBindingConfiguration().setMapIDs(false);
		beanWriter.enablePrettyPrint();
		beanWriter.write(ClassUtils.getShortClassName(bean.getClass()), bean);
	}

	/**
	 * Defaults wrapCollections to true, so collection properties are expected inside a wrapping
	 * element.
	 */
	public static Object reader2bean(Class clazz, Reader reader,
			boolean useAttributes) throws IntrospectionException, IOException,
			SAXException {
		return reader2bean(clazz, reader, useAttributes, true);
	}

	/**
	 * Mirrors bean2writer's setup, including the thread's NameMapper and disabled ID mapping.
	 * Returns null for a null reader; otherwise parse returns the object built for the root
	 * element registered under the class's short name.
	 */
	public static Object reader2bean(Class clazz, Reader reader,
			boolean useAttributes, boolean wrapCollections)
			throws IntrospectionException, IOException, SAXException {
		if (reader == null)
			return null;
		BeanReader beanReader = new BeanReader();
		beanReader.getXMLIntrospector().getConfiguration()
				.setAttributesForPrimitives(useAttributes);
		beanReader.getXMLIntrospector().getConfiguration()
				.setWrapCollectionsInElement(wrapCollections);
		if (nameMappers.get() != null) {
			beanReader
					.getXMLIntrospector()
					.getConfiguration()
					.setElementNameMapper((NameMapper) nameMappers.get());
		}
		beanReader.getBindingConfiguration().setMapIDs(false);
		beanReader.registerBeanClass(ClassUtils.getShortClassName(clazz), clazz);
		return beanReader.parse(reader);
	}

	/**
	 * Plain bean of two string properties, each with a getter and setter pair.
	 */
	static class Pair {
		private String Sqwe1;
		private String Sqwe2;

		public String getSqwe1() {
			return Sqwe1;
		}

		public void setSqwe1(String sqwe1) {
			Sqwe1 = sqwe1;
		}

		public String getSqwe2() {
			return Sqwe2;
		}

		public void setSqwe2(String sqwe2) {
			Sqwe2 = sqwe2;
		}
	}

	/**
	 * Writer that only counts the characters written to it.
	 */
	public static class SizeCalcWriter extends Writer {
		/**
		 * Running character total, never reset, so one instance measures a single serialization.
		 */
		private int chars = 0;

		public void write(int c) throws IOException {
			synchronized (lock) {
				chars++;
			}
		}

		public void write(char cbuf[]) throws IOException {
			synchronized (lock) {
				chars += cbuf.length;
			}
		}

		public void write(String str) throws IOException {
			synchronized (lock) {
				chars += str.length();
			}
		}

		public void write(String str, int off, int len) throws IOException {
			synchronized (lock) {
				// Adds len, or only the characters left after off when len runs past the end: for
				// a 10-character string, off 7 and len 5 give i = 3, and 3 is added.
				int i = str.length() - off;
				chars += (i - len) < 0 ? i : len;
			}
		}

		public void write(char cbuf[], int off, int len) throws IOException {
			synchronized (lock) {
				int i = cbuf.length - off;
				chars += (i - len) < 0 ? i : len;
			}
		}

		/**
		 * Nothing is buffered, so flush and close do nothing and getSize still works after close.
		 */
		public void flush() throws IOException {
		}

		public void close() throws IOException {
		}

		public int getSize() {
			return chars;
		}
	}

	/**
	 * Parses a sample signed document, then replaces it with an empty one holding a detached a/b/c
	 * tree plus a newline text node under b; nothing is printed or returned.
	 */
	public static void main(String[] args) throws Exception {
		String s = "<Document stan=\"1221624565367\"><ds:Object xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"Res0\"><a>sfl\nsf</a></ds:Object><ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">\n<ds:SignedInfo>\n<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>\n<ds:SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\"/>\n<ds:Reference Id=\"http://test.com\" Type=\"http://www.w3.org/2000/09/xmldsig#Object\" URI=\"#Res0\">\n<ds:Transforms>\n<ds:Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments\"/>\n</ds:Transforms>\n<ds:DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"/>\n<ds:DigestValue>JNI40UW9EfL+krEXPQuOaiAY+FU=</ds:DigestValue>\n</ds:Reference>\n<ds:Reference Id=\"http://test.com\" Type=\"http://www.w3.org/2000/09/xmldsig#Object\" URI=\"#Res1\">\n<ds:Transforms>\n<ds:Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments\"/>\n</ds:Transforms>\n<ds:DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"/>\n<ds:DigestValue>WTEV4ETHQurRcEdOLQQW1a2a+uA=</ds:DigestValue>\n</ds:Reference>\n</ds:SignedInfo>\n<ds:SignatureValue>\nT2WFAPhGouX3qZ/PR1oGL5XxgPpCXrNXyLCStmH+sxsH2bxAfy0020HZpk7IdZKgHGlKrhuwpP+k\n787cJSo91LGpLnLuD5wYdoccwj61zaoPJ3RA3+xNoM6kq/FK3w8C2F03uS+BMgt7HaB7WEiwWbNt\nxhatDDXQx/yCMkIc6LE=\n</ds:SignatureValue>\n<ds:KeyInfo>\n<ds:X509Data>\n<ds:X509Certificate>\nMIIC2jCCAkOgAwIBAgICANswDQYJKoZIhvcNAQEEBQAwPjELMAkGA1UEBhMCUlUxDDAKBgNVBAoT\nA0ZUQzEMMAoGA1UECxMDQ0FzMRMwEQYDVQQDEwpDbGFzcyAzIENBMB4XDTA4MDUwNzA2MTYwOVoX\nDTA5MDUwNzA2MTYwOVowUjELMAkGA1UEBhMCUlUxDzANBgNVBAcTBlRhbWJvdjEMMAoGA1UEChMD\nY2Z0MQwwCgYDVQQLEwNmdGMxFjAUBgNVBAMTDTMgY2xhc3MgYWRtaW4wgZ8wDQYJKoZIhvcNAQEB\nBQADgY0AMIGJAoGBAMY+Ji640iPvbUXBdzkobhI8bgP+1/yf12ZOz16QbOsnV1xPvG9a1d/zm9/b\ntFkqif0KN1s0Z7iyVKgQTx6JetIPPK8PtU6a3InGrCMXif4nu34Nk7/YG4NxLmaJifABZzxxOKEg\n7RkhXzF/OmSAsnQqXFWkAsYvqQzmD/l7CRBBAgMBAAGjgdIwgc8wCQYDVR0TBAIwADARBglghkgB\nhvhCAQEEBAMCBaAwCwYDVR0PBAQDAgXgMCgGCWCGSAGG+EIBDQQbFhlGVEMgR2VuZXJhdGVkIENl\ncnRpZmljYXRlMB0GA1UdDgQWBBSR0OS2V7IbGGCqs9S5gLRo9vEy4zBZBgNVHSMEUjBQoUukSTBH\nMQswCQYDVQQGEwJSVTEMMAoGA1UECxMDQ0FzMQwwCgYDVQQKEwNGVEMxHDAaBgNVBAMTE1RFU1Qg\nU3VuZHJ5IFJvb3QgQ0GCAQMwDQYJKoZIhvcNAQEEBQADgYEAhF5RhFa90rQCO3zg+0M70f3Rqksq\nVKfS/3QNpBIMy1SFgKQv5N1lFei+YrYuLLcPUBDY7IZFWsj1Bzb+0wuZTd2KUmy3jodvpvsADToJ\nMJMU5GOTku8JSYGFu+GxilsvvYhJY8pMknI23PUds7gcb3fmysfxKVUcfVONKI00MGE=\n</ds:X509Certificate>\n</ds:X509Data>\n</ds:KeyInfo>\n<ds:Object Id=\"Res1\"><SignatureProperties><SignatureProperty Target=\"TimeStamp\"><randomstamp>QDW1bG//wBYnfTqytDJ5fQ==</randomstamp><date>2008-09-17</date><time>11:09:25:367</time></SignatureProperty></SignatureProperties></ds:Object>\n</ds:Signature></Document>";
		Document doc = bytes2document(s.getBytes());
		doc = getBuilder().newDocument();
		Element a = doc.createElement("a");
		Element b = doc.createElement("b");
		Element c = doc.createElement("c");
		a.appendChild(b); b.appendChild(c);
		
		Document d = b.getOwnerDocument();
		b.appendChild(d.createTextNode("\n"));

	}

	/**
	 * Получение элемента tagName с номером index среди потомков корневого элемента.
	 */
	public static Element getElement(Document doc, String tagName, int index) {
		// getElementsByTagName matches every descendant in document order, not only direct
		// children; item returns null for an out-of-range index, and that null is passed back.
		NodeList rows = doc.getDocumentElement().getElementsByTagName(tagName);
		return (Element) rows.item(index);
	}

	/**
	 * Получение текста первого дочернего элемента tagName; пустые текстовые узлы пропускаются.
	 */
	public static String getValue(Element e, String tagName) {
		try {
			if (e == null || tagName == null) {
				return null;
			}

			Node node = null;
			NodeList elements = e.getChildNodes();
			for (int i = 0; i < elements.getLength(); i++) {
				// Compares the full node name, so a prefixed element such as ds:x needs the prefix
				// in tagName; only the first match is used.
				if (tagName.equals(elements.item(i).getNodeName())) {
					node = elements.item(i);
					break;
				}
			}

			NodeList nodes = null;
			if (node != null) {
				nodes = node.getChildNodes();
			}

			if (nodes != null) {
				String s = null;

				for (int i = 0; i < nodes.getLength(); i++) {
					Node tmpNode = nodes.item(i);

					// Element children have a null value and are skipped; text values are trimmed
					// and joined without separators, so <v> a <b/>b </v> gives "ab".
					String tmp = tmpNode.getNodeValue();
					if (tmp != null) {
						tmp = tmp.trim(); 
					}

					if (tmp != null && !"".equals(tmp) && !"\r".equals(tmp)) {
						s = s == null ? tmp : s + tmp;
					}
				}

				return s;
			}

			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Walks the children through DOMUtil's getFirstChild2 and getNextSibling2 and returns the
	 * first node of element type, or null when there is none.
	 */
	public static Node getFirstChildElement(Node node) {
		for (Node ch = DOMUtil.getFirstChild2(node); ch != null; ch = DOMUtil.getNextSibling2(ch))
			if (ch.getNodeType() == Node.ELEMENT_NODE)
				return ch;
		return null;
	}

	/**
	 * Returns a constant identification string.
	 */
	public static String classVersion() {
		return "$Id: XmlUtils.java,v 1.19 2011/08/23 05:24:11 jdoe Exp $";
	}

	/**
	 * Warnings are dropped; errors, which include schema validation failures, and fatal errors are
	 * rethrown, so parsing stops at the first one.
	 */
	private static class ErrorHandlerImpl implements ErrorHandler {
		public void warning(SAXParseException saxParseException)
				throws SAXException {
		}

		public void error(SAXParseException saxParseException)
				throws SAXException {
			throw saxParseException;
		}

		public void fatalError(SAXParseException saxParseException)
				throws SAXException {
			throw saxParseException;
		}
	}
}
