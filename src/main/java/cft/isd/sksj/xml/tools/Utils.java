/*
 * Static helpers for the sksj XML signature code. They parse namespace-aware without external
 * entities or DTDs, serialize nodes, and make random bytes and timestamps. They recognize a
 * wrapped signed document by its Document root with a stan attribute, and pull out its main data,
 * XSL URI and detached reference. initSKS obtains an SKS provider suited to a signature method
 * URI. reInitSKS re-obtains a given provider when the current one differs, so a caller can return
 * to the provider it held before initSKS.
 */
package cft.isd.sksj.xml.tools;

import cft.isd.security.sks.ProviderFactory;
import cft.isd.security.sks.SKS;
import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.provider.SKSProvider;
import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.xml.signature.SignatureAlgorithms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

public final class Utils {

	private static SKSJLogger logger = new SKSJLogger(Utils.class);
	/**
	 * Configured once in the static block and shared by every parse, each of which makes its own
	 * DocumentBuilder.
	 */
	private static DocumentBuilderFactory dbFactory;
	/**
	 * Shared by every nodeToString call, each of which makes its own Transformer from it.
	 */
	private static TransformerFactory transFactory = TransformerFactory.newInstance();

	static {

		dbFactory = DocumentBuilderFactory.newInstance();

		// XMLSignatureHelper matches elements by namespace URI and local name, which stay null
		// without namespace awareness.
		dbFactory.setNamespaceAware(true);
		dbFactory.setValidating(false);

		// do not resolve external entities and DTDs while parsing
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// If a parser rejects one feature, the features after it are not set; the error is
			// only printed.
			e.printStackTrace();
		}
	}

	/**
	 * generates random data array
	 * 
	 * @param n
	 *            - length of array
	 * @return - byte[n], fill random data
	 */
	public static byte[] getRandom(int n) {

		byte[] random = new byte[n];
		// Uses a fresh SecureRandom per call; an n of 0 gives an empty array, and a negative n
		// throws NegativeArraySizeException.
		new SecureRandom().nextBytes(random);

		return random;
	}
	
	
	public static String makeFormatedDate() {

		// Prints day, month, year and time with unpadded milliseconds in the default time zone; 5
		// ms prints as .5, not .005.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S");
		return sdf.format(new Date());
	}
	
	public static String makeFormatedDate(Date date) {

		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S");
		return sdf.format(date);
	}

	

	public static String makeStanValue(String version){
		
		// Example: version "x" gives "v:sksj_x " followed by the makeFormatedDate text.
		return String.format("v:sksj_%s %s", version, makeFormatedDate());
	}
	
	public static Element makeWrapperDoc(Document d, String version){
		
		// Created without a namespace, so it matches the plain name "Document" tested by
		// signedDocument and oldTypeXMLSigDoc; XMLSignatureHelper.prepareMainData makes it the
		// root.
		Element r = d.createElementNS(null, "Document");
		r.setAttribute("stan", makeStanValue(version));
		return r;
	}
	
	public static boolean oldTypeXMLSigDoc(Element elem){
		
		// Signature is matched by qualified name at any depth, so prefixed ds:Signature elements
		// do not count; the root name test ignores case.
		return elem.getNodeName().equalsIgnoreCase("Document") && 
				elem.hasAttribute("stan") && elem.hasChildNodes() &&
				elem.getElementsByTagName("Signature").getLength() > 0;
	}

	/*
	 * Check certificate's validity
	 * 
	 * @return true if certificate's validity is ok, else - false
	 */
	
	public static boolean checkCertificateValidity(X509Certificate cert) {

		try {
			// Compares the validity period with the current time.
			cert.checkValidity();
		} catch (CertificateExpiredException | CertificateNotYetValidException ex) {
			return false;
		}
		return true;
	}

	public static String nodeToString(Node node) throws TransformerException {

		Source source = new DOMSource(node);

		StringWriter stringWriter = new StringWriter();
		Result result = new StreamResult(stringWriter);

		Transformer transformer = transFactory.newTransformer();
		// The output has no XML declaration, so it begins with the node's own markup.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(source, result);

		return stringWriter.toString();
	}
	
	public static Document stringToDocument(String doc) throws ParserConfigurationException, SAXException, IOException{
		
		// The string is given to the parser as UTF-8 bytes, and try-with-resources closes the
		// stream after parsing.
		try(InputStream is = new ByteArrayInputStream(doc.getBytes(Charset.forName("utf-8"))) ){
			
			DocumentBuilder db = dbFactory.newDocumentBuilder(); 		
			return db.parse(is);
		}
		
	}
	
	public static boolean signedDocument(Element elem){

		// Same test as oldTypeXMLSigDoc but without requiring a Signature, so a wrapped document
		// that is not yet signed also counts.
		return elem.getNodeName().equalsIgnoreCase("Document") && elem.hasAttribute("stan");
	}
	
	public static Element getMainData(Element elem) throws SKSJException{
		
		if(signedDocument(elem)){
			
			// Scans direct children only. A child that has attributes is taken as an element, and
			// one whose Id is "mainData" or "Res0", in any case, yields its first child.
			for(int i = 0; i < elem.getChildNodes().getLength(); i++){
				Node node = elem.getChildNodes().item(i);
				if(node.hasAttributes()){
					String str = ((Element) node).getAttribute("Id");
					if(str.equalsIgnoreCase("mainData") || str.equalsIgnoreCase("Res0")){
						
						// prepareMainData appends the former root into an empty Object, so the
						// data is that Object's first child.
						return (Element) node.getFirstChild();
					}
				}
			}
			// A wrapped document without such an Object is an error rather than being returned as
			// is.
			throw new SKSJException.NoDocumentException();
		} else {
			return elem;
		}
	}
	
	public static boolean isConfirmRequired(Element elem) throws SKSJException {
		
		boolean r;
		// An element that is not wrapped is its own main data.
		Element _e = getMainData(elem);

		String doc_type = (_e != null) ? _e.getAttribute("document_type") : null;
		// getAttribute returns "" for a missing attribute, so a missing type fails the same way as
		// any value other than "a" or "d".
		if (doc_type == null || !(doc_type.equals("a") || doc_type.equals("d"))) {
			throw new SKSJException.NoDocumentTypeException();
		} else {
			// Example: document_type "d" returns true, and "a" returns false.
			r = doc_type.equals("d"); // if "d" - required confirm
		}
		return r;
	}
	
	public static String getURI(Document document) throws SKSJException {


        String uri_str = null;

        // A signed document keeps the XSL URI in a signature property; an unsigned one keeps it in
        // a document-level xml-stylesheet processing instruction.
        boolean signed = signedDocument(document.getDocumentElement());
        if(signed){

            logger.debug("searching xsl uri in signed doc");
            Element props = null;
            NodeList nodes = document.getDocumentElement().getChildNodes();

            for(int i = 0; i < nodes.getLength(); i++) {
                logger.debug("node name = [%s]", nodes.item(i).getNodeName());
                if(nodes.item(i).getNodeName().equals("Signature")) {
                    logger.debug("found signature element");
                    // Takes only the first Signature child and, inside it, the first
                    // SignatureProperty at any depth, where prepareSignatureProps writes its
                    // values.
                    props = (Element)((Element) nodes.item(i)).getElementsByTagName("SignatureProperty").item(0);
                    break;
                }
            }
            // A signed document without signature properties is an unexpected error rather than a
            // document with no URI.
            if(props == null) {
                logger.error("not found element SignatureProperty");
                throw new SKSJException.UnexpectedErrorException();
            }
            nodes = props.getElementsByTagName("xsl_uri");

            if(nodes != null) {

                // No xsl_uri element means null, because prepareSignatureProps writes one only
                // when an XSL URI was given.
                if(nodes.getLength() == 0)
                    uri_str = null;
                else
                    uri_str = nodes.item(0).getTextContent();
            }

        } else {


            logger.debug("searching processing instructions");
            NodeList nodes = document.getChildNodes();
            logger.debug("processing instructions found [%d]", nodes.getLength());
            for(int i = 0; i < nodes.getLength(); i++) {

                try {
                    // Each top-level node is serialized only for the debug log; a transform
                    // failure is printed and does not stop the search.
                    String nd = Utils.nodeToString(nodes.item(i));
                    logger.debug("ProcessingInstruction node = [%s]", nd);
                } catch (TransformerException e) {
                    e.printStackTrace();
                }

                if (nodes.item(i) instanceof ProcessingInstruction
                        && nodes.item(i).getNodeName().equalsIgnoreCase("xml-stylesheet")) {

                    ProcessingInstruction pi = (ProcessingInstruction) nodes.item(i);

                    // Pseudo-attributes are split on single spaces. Example: data type="text/xsl"
                    // href="a.xsl" gives the token href="a.xsl", and a.xsl is the text between its
                    // first and last double quote. A later xml-stylesheet instruction overrides an
                    // earlier one.
                    String[] args = pi.getData().split(" ");
                    for(String arg: args) {
                        if(arg.startsWith("href")) {

                            uri_str = arg.substring(arg.indexOf("\"") + 1, arg.lastIndexOf("\""));
                            break;
                        }

                    }

                }
            }

        }
        logger.info("xsl uri = [%s]", uri_str);
        return uri_str;
    }

	/**
	 * Returns {URI, digest algorithm, digest value} for the first metaData manifest reference
	 * whose URI is not a fragment, or null when there is none.
	 */
	public static String[] getUriFromSignedXml(Element root) throws SKSJException{

	    logger.debug("searching reference uri in signed doc");

        NodeList nodes = root.getChildNodes();

        for(int i = 0; i < nodes.getLength(); i++){

            Node node = nodes.item(i);

            logger.debug("node name = [%s]", node.getNodeName());

            if(node.hasAttributes()){
                String str = ((Element) node).getAttribute("Id");
                if(str.equalsIgnoreCase("metaData")){
                    nodes = node.getChildNodes();
                    for(int j = 0; j < nodes.getLength(); j++){
                        node = nodes.item(j);
                        if(node.hasAttributes() && ((Element) node).hasAttribute("URI")){
                            str = ((Element) node).getAttribute("URI");
                            // References starting with "#", such as #mainData, point inside the
                            // document and are skipped.
                            if(!str.startsWith("#")){
                                String res[] = new String[3];
                                logger.debug("reference uri in signed doc = [%s]", str);
                                res[0] = str;

                                nodes = ((Element) node).getElementsByTagName("DigestMethod");
                                // A missing DigestMethod or DigestValue puts "" in its slot rather
                                // than null.
                                str = nodes.getLength() > 0 ? ((Element)nodes.item(0)).getAttribute("Algorithm") : "";
                                logger.debug("digest algorithm for uri in signed doc = [%s]", str);
                                res[1] = str;
                                nodes = ((Element) node).getElementsByTagName("DigestValue");
                                str = nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
                                // Removes whitespace that formatting left inside the base64 value,
                                // so the value can be compared as one token.
                                str = str.replaceAll("[\\n\\t\\r ]", "");

                                logger.debug("digest value for uri in signed doc = [%s]", str);
                                res[2] = str;
                                return res;
                            }

                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Selects the provider for the method through SignatureAlgorithms. It creates that provider
     * through ProviderFactory only when it differs from the current one. When nothing is selected,
     * or the selection is already current, the current provider is returned, and that may be null.
     */
    public static SKSProvider initSKS(String sigMethodURI) throws SKSException{


        logger.debug("0 initSKS for verify");

        SKS_PROVIDER p = SignatureAlgorithms.selectAppropriateProvider(sigMethodURI);
        logger.debug(">>> selectAppropriateProvider " + (p == null ? "p == NULL" : p.getName()));

        SKSProvider appProv = null;
        SKSProvider curProv = SKS.getCurrentProvider();

        // SKS_PROVIDER values are compared by identity.
        if (p != null && (curProv == null || p != curProv.getSKSInfo())) {

            appProv = ProviderFactory.getInstance(p);

            logger.debug("* initSKS for verify [%s]", p.getName());
        }

        logger.debug("1 initSKS");
        return appProv == null ? curProv : appProv;

    }

    public static void reInitSKS(SKSProvider currentProv) {

        logger.debug("0 reInitSKS for verify");

        try {

            SKSProvider actualProv = SKS.getCurrentProvider();

            // A null argument does nothing; otherwise the given provider is re-obtained only when
            // the current one differs or is absent.
            if (currentProv != null && (actualProv == null || currentProv.getSKSInfo() != actualProv.getSKSInfo())) {

                ProviderFactory.getInstance(currentProv.getSKSInfo());

                logger.debug("* reInitSKS for verify [%s]", currentProv.getSKSInfo().getName());
            }

            logger.debug("1 reInitSKS");
        } catch(Exception e) {
            // Any failure is printed and swallowed, so the caller continues with whatever provider
            // is current.
            e.printStackTrace();
        }

    }
}
