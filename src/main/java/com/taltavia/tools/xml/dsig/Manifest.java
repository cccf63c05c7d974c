/*
 * Builds and verifies signature Manifest elements. To sign, Manifest(String id) starts an empty
 * manifest and addObjectReference collects child references. createObjectReferenceElement or
 * writeObject then builds the Manifest element from them and caches it in objectElement. To
 * verify, the DOM constructor inflates zlib-transformed Object elements and recomputes each
 * internal Reference's digest over the canonical form of its Object. It compares that digest with
 * the stated DigestValue, records matched objects in objectHash and passes external references to
 * ExtInf. The digest algorithm of the last verified reference is kept in digAlg.
 */
package com.taltavia.tools.xml.dsig;

import com.taltavia.tools.Base64;
import com.taltavia.tools.config.MacroConfig;
import com.taltavia.tools.udt.DOMUtil;
import com.taltavia.tools.utils.XmlUtils;
import com.taltavia.tools.xml.dsig.transform.W3CCanonicalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * This extension is needed for XSignature. It enables some functionality from
 * DSIG (like adding external references)
 * 
 */
public class Manifest extends ObjectReference {
    /**
     * Cached Manifest element; once it is set, getManifestElement returns copies of it and never
     * rebuilds it, so references added afterwards do not appear.
     */
    Element objectElement;
    /**
     * Document used by writeObject to build the Manifest element when none is cached; it is set
     * through setNodeFactory.
     */
    Document factory;
    /**
     * Short name, "MD5" or "SHA", of the digest algorithm of the last reference checked by the DOM
     * constructor; it stays null for manifests built for signing.
     */
    private String digAlg;

    // manifest or object in DOM
    protected Element elData = null;
    // extInf collection of all checked external links
    private ExtInf extInf;
    // checked objects collection
    private Map objectHash = new TreeMap();

    /**
     * Child references in the order added; null until the first addObjectReference call, which
     * must happen before the element is built.
     */
    protected Vector objects;

    public Element getManifestElement(Document doc) throws TransformException {
        if (objectElement != null) {
            // A deep import copies the cached element into doc, so the cached element itself stays
            // with the document it was built in.
            Node node = doc.importNode(objectElement, true);
            return (Element) node;
        }
        Element tmp = doc.createElement("Manifest");

        tmp.setAttribute("Id", id);

        for (int i = 0; i < objects.size(); i++) {
            ObjectReference ref = (ObjectReference) objects.elementAt(i);
            Element refElement = ref.createObjectReferenceElement(doc);
            tmp.appendChild(refElement);
            // Whitespace between references is a newline plus four spaces; after the last one it
            // is a newline plus two spaces, so the closing tag lines up.
            tmp
                    .appendChild(i == objects.size() - 1 ? doc
                            .createTextNode("\n  ")
                            : doc.createTextNode("\n    "));
        }

        objectElement = tmp;

        return objectElement;
    }

    /**
     * Constructor from DOM Tree
     */

    public Manifest(Element el, MacroConfig config) throws SignatureException {
        // MD5 digests are rejected unless the three-argument constructor is called with allowMD5
        // set to true.
        this(el, config, false);
    }

    public Manifest(Element el, MacroConfig config, boolean allowMD5)
            throws SignatureException {
        if (syslog.isDebugEnabled()) {
            syslog.debug("::Manifest <- el=" + DOMUtil.toString(el));
        }
        if (el == null) {
            throw new IllegalArgumentException("::Manifest:No data");
        }
        // getElementsByTagName searches only descendants, so el must contain the Manifest element;
        // only the first match is used.
        NodeList mList = el.getElementsByTagName("Manifest");

        if (mList.getLength() == 0) {
            throw new IllegalArgumentException("::Manifest:No Manifest element");
        }

        Node manifest = mList.item(0);
        elData = el;

        // Objects are looked up anywhere under el by qualified name; the prefixed form dsig:Object
        // is tried only when no unprefixed Object exists.
        NodeList objects = el.getElementsByTagName("Object");
        if (objects.getLength() == 0) {
            objects = el.getElementsByTagName("dsig:Object");
        }

        // col keeps the positions of the Object list, with the zlib-transformed entries replaced
        // by their inflated elements.
        Collection col = transform(objects, manifest);
        Iterator it = col.iterator();
        // detailed information by each <Reference>
        NodeList referenses = ((Element) manifest)
                .getElementsByTagName("Reference");
        // collection of all external references
        extInf = new ExtInf(config);
        for (int i = 0; i < referenses.getLength(); i++) {
            Node ref = referenses.item(i);
            // step one - gets Object
            String attrREF = ((Element) ref).getAttribute("IDREF");
            String attrURI = ((Element) ref).getAttribute("URI");
            String attr = null;
            // DOM returns an empty string for a missing attribute, so the length checks detect
            // absence; when both attributes are set, IDREF wins.
            if (attrREF != null && attrREF.length() != 0) {
                attr = attrREF;
            } else if (attrURI != null && attrURI.length() != 0) {
                attr = attrURI;
            }

            if (attr == null) {
                throw new SignatureException(
                        "Manifest's Reference contains no valid IDREF or URI");
            }
            // if internal reference
            if (attrURI == null || attrURI.length() == 0
                    || attrURI.startsWith("#")) {
                boolean checked = false;
                String error = null;
                it = col.iterator();
                Element o = null;
                while (it.hasNext()) {
                    o = (Element) it.next();
                    // Matching accepts either a bare Id or one with a leading '#', so URI="#o1"
                    // matches Id="o1".
                    if (attr.equals(o.getAttribute("Id"))
                            || attr.equals("#" + o.getAttribute("Id"))) { // referenced object
                        byte[] digValue = Base64.decode(DOMUtil.getValue(
                                (Element) ref, "DigestValue"));
                        // Search digest method
                        NodeList listDigMethod = ((Element) ref)
                                .getElementsByTagName("DigestMethod");

                        if (listDigMethod.getLength() == 0) {
                            throw new SignatureException(
                                    "No 'DigestMethod' in manifest's reference.");
                        }
                        // Only the first DigestMethod under the Reference is considered.
                        Element xmlDigMethod = (Element) listDigMethod.item(0);
                        String dgstMtd = xmlDigMethod.getAttribute("Algorithm");

                        if (dgstMtd
                                .equals("http://www.w3.org/2000/01/xmldsig/md5")) {
                            if (!allowMD5)
                                throw new SignatureException(
                                        "It's deny to use MD5 algorithm to calculate object's digest");
                            else {
                                syslog
                                        .warn("You need to deny MD-5 digest algorithm for input documents on your server as soon as possible because MD-5 is weak now!!!");
                            }
                        }
                        DigestMethod dig = DigestMethod.getInstance(dgstMtd);
                        if (dig == null) {
                            throw new SignatureException(
                                    "Unknown digest algorithm in manifest's reference.");
                        }
                        // remember the digest algorithm of the last checked reference
                        digAlg = translateXmlDSIGDgstAlg(dgstMtd);
                        // o may be the inflated element from transform, so a zlib-transformed
                        // object is digested in its decompressed form, not its base64 text.
                        dig.write(getCanonic(o));
                        byte[] newDigestValue = dig.getDigest();

                        // The decoded DigestValue is compared byte for byte with the computed
                        // digest.
                        if (Arrays.equals(digValue, newDigestValue))
                            checked = true;
                        else
                            error = "Digest value: [" + new String(digValue)
                                    + "] not equals with expect digest value["
                                    + new String(newDigestValue) + "]";
                        // Only the first Object with a matching Id is checked; later ones with the
                        // same Id are ignored.
                        break;
                    }
                }
                // checked stays false both when no Object matched, in which case error is still
                // null, and when the digests differ.
                if (!checked) {
                    throw new SignatureException("Reference's verification"
                            + " with Id='" + attr + "' failed. Detail: ["
                            + error + "]");
                }
                // Keys are the reference value as written, for example "#o1" or "o1", so the same
                // object can appear under both; the TreeMap keeps keys sorted and a repeated key
                // replaces the earlier entry.
                objectHash.put(attr, o);
            } else // if external links
            {
                // External references are not digested here; their checking is left to ExtInf.
                extInf.addReference((Element) ref);
            }
        }
        syslog.debug("::Manifest ->.");
    }

    public void init(Document doc, Element[] objs, String digAlg) {
        // TODO Реализовать инициализацию
    }

    public void verify(Element[] objs) {
        // TODO Реализовать проверку ссылок по DigestValue
    }

    /**
     * Base64-decodes the element's text, zlib-inflates it and wraps the result in a dsig:Object
     * element with the same Id. It then parses the wrapped text into a new Document and returns
     * that document's root, leaving the original element untouched.
     */
    private Node trans(Node nod) throws SignatureException {
        try {
            String data = DOMUtil.getStringValue((Element) nod);
            data = data.trim();
            byte[] d = Base64.decode(data);
            if (syslog.isDebugEnabled()) {
                syslog.debug("::trans:Data length = " + d.length);
            }
            if (syslog.isDebugEnabled()) {
                syslog.debug("::trans:Data (base64)=[" + Base64.encode(d)
                        + "]");
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(d);
            // InflaterInputStream expects zlib-wrapped deflate data, not raw deflate or gzip.
            InflaterInputStream iis = new InflaterInputStream(bais);

            // All inflated bytes are read, in chunks of at most 16000 bytes.
            byte[] buf = new byte[16000];
            ByteArrayOutputStream inflated = new ByteArrayOutputStream();
            // a single read may return only part of the inflated data
            int n;
            // The loop ends when read returns -1 at the end of the inflated stream.
            while ((n = iis.read(buf, 0, buf.length)) > 0) {
                inflated.write(buf, 0, n);
            }
            iis.close();
            // trim drops leading and trailing characters up to U+0020.
            String line = (new String(inflated.toByteArray())).trim();
            // The Id is escaped because it sits inside a double-quoted attribute; xmlns="" puts
            // unprefixed inflated content in no namespace.
            line = "<dsig:Object Id=\"" + escapeAttribute(((Element) nod).getAttribute("Id"))
                    + "\" xmlns=\"\" xmlns:dsig=" + "\""
                    + "http://www.w3.org/2000/01/xmldsig" + "\">" + line + "</dsig:Object>"
                    + "\n";
            if (syslog.isDebugEnabled()) {
                syslog.debug("Manifest::trans:DataToParse [" + line + "]");
            }
            Document document;
            try {
                DocumentBuilder builder = XmlUtils.getBuilder();
                InputSource src = new InputSource(new StringReader(line));
                // Any parse failure leads to a SignatureException with no message, through the
                // SAXException handler.
                document = builder.parse(src);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                throw new SAXException(e.getMessage());
            }

            // The returned element belongs to the newly parsed document and is never inserted into
            // the original tree.
            return document.getDocumentElement();
        } catch (SAXException e) {
            e.printStackTrace();
            throw new SignatureException();
        } catch (IOException e) {
            e.printStackTrace();
            throw new SignatureException();
        }
    }

    /**
     * Escapes the five XML special characters; for example, a"b becomes a&quot;b.
     */
    private static String escapeAttribute(String value) {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the Object elements in document order, with each zlib-transformed one replaced by
     * its inflated form. A Reference is paired with the Object whose Id its URI names.
     */
    private Collection transform(NodeList obj, Node man)
            throws SignatureException {
        // The nodes are copied into a Vector so that individual entries can be replaced without
        // touching the live NodeList.
        Vector answer = new Vector();
        for (int i = 0; i < obj.getLength(); i++) {
            answer.add(i, obj.item(i));
        }

        NodeList refList = ((Element) man).getElementsByTagName("Reference");
        if (refList.getLength() == 0) {
            return answer;
        }
        for (int i = 0; i < refList.getLength(); i++) {
            Element ref = (Element) refList.item(i);
            // Only the first Transforms element counts; its Transform children are matched by
            // exact name, so Transforms itself is not picked up.
            NodeList transList = ref.getElementsByTagName("Transforms");
            if (transList.getLength() == 0) {
                continue;
            }
            Element trans = (Element) transList.item(0);
            transList = trans.getElementsByTagName("Transform");
            if (transList.getLength() == 0) {
                continue;
            }
            // Each algorithm must be either the zlib transform or the 1999 c14n draft; any other
            // algorithm fails the whole manifest, even on an external reference.
            for (int j = 0; j < transList.getLength(); j++) {
                String attr = ((Element) transList.item(j))
                        .getAttribute("Algorithm");
                if (attr.equals("http://www.ftc.ru/xmldsig#zlib")) {
                    Element rf = (Element) refList.item(i);
                    String refAttr = rf.getAttribute("URI");
                    // Inflation happens only for '#'-style URIs; a reference that uses only IDREF
                    // never has its object inflated.
                    if (refAttr.startsWith("#")) {
                        String target = refAttr.substring(1);
                        for (int k = 0; k < obj.getLength(); k++) {
                            if (target.equals(((Element) obj.item(k)).getAttribute("Id"))) {
                                Node node = trans(obj.item(k));
                                // Inserting at k and then removing k+1 replaces the entry in
                                // place, so the indices in answer stay aligned with obj. Because
                                // trans always reads the original obj item, two references to the
                                // same object both inflate the original.
                                answer.add(k, node);
                                answer.remove(k + 1);
                                break;
                            }
                        }
                    }
                } else if (!attr
                        .equals("http://www.w3.org/TR/1999/WD-xml-c14n-19991115")) {
                    throw new SignatureException("Invalid transform:" + attr);
                }
            }
        }
        return answer;
    }

    /**
     * Looks for CanonicalizationMethod inside the Object element itself and uses its Algorithm;
     * when there is none, it falls back to the W3C canonicalizer.
     */
    private byte[] getCanonic(Element el) {
        try {
            Element tmp = el;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            NodeList nl = el
                    .getElementsByTagName("CanonicalizationMethod");
            if (nl == null || nl.getLength() == 0) {
                CanonicalizerW3C c11r = new CanonicalizerW3C();
                c11r.canonicalize(new Infoset(tmp), baos);
                baos.close();
                return baos.toByteArray();
            }

            Element canonicalizer = (Element) nl.item(0);
            String alg = canonicalizer.getAttribute("Algorithm");
            Canonicalizer cr = Canonicalizer.getInstance(alg);
            cr.canonicalize(new Infoset(tmp), baos);
            baos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            // Canonicalization I/O errors surface as an unchecked RuntimeException, not as a
            // SignatureException.
            throw new RuntimeException(
                    "Unable to canonicalize data while XMLSignature creating.");
        }
    }

    /**
     * Constructor for Manifest.
     * 
     * @param id
     *            the Id of the Manifest
     */
    public Manifest(String id) {
        this.id = id;
        // Because uri is the empty string, not null, isExternal() returns true for a manifest
        // built this way.
        uri = "";
    }

    /**
     * Adds a object refernce instance to this object
     * 
     * @param obj
     *            the object refernce instance to be added
     */
    public void addObjectReference(ObjectReference obj) {
        if (obj == null)
            throw new NullPointerException();
        if (objects == null)
            objects = new Vector();
        objects.addElement(obj);
    }

    /**
     * Write the object refernced by this
     * 
     * @exception IOException
     *                if an write error occured
     */
    protected void writeObject(Writer writer) throws IOException {
        // Building the element lazily needs a factory from setNodeFactory; only an element already
        // cached by createObjectReferenceElement avoids that.
        if (objectElement == null) {
            try {
                objectElement = getManifestElement(factory);
            } catch (TransformException ex) {
                ex.printStackTrace();
                throw new RuntimeException(
                        "Manifest::writeObject:Can't create element:" + ex);
            }
        }
        if (objects == null || objects.size() == 0)
            throw new RuntimeException("No Reference instances");
        // The Object elements of internal children are written before the Manifest element;
        // external children are skipped because they have no embedded data.
        for (int i = 0; i < objects.size(); i++) {
            ObjectReference ref = (ObjectReference) objects
                    .elementAt(i);
            if (!ref.isExternal()) {
                ref.writeObject(writer);
            }
        }
        writer.write("  ");
        try {
            DOMUtil.write(writer, objectElement);
        } catch (Exception ex1) {
            // A serialization failure is logged and reported to the caller.
            syslog.error(ex1);
            throw new IOException("Manifest::writeObject:Can't write element:" + ex1);
        }
        writer.write("\n");
    }

    protected Element createObjectReferenceElement(Document factory)
            throws TransformException {
        // If an element is already cached, this replaces it with a copy imported into factory.
        objectElement = getManifestElement(factory);
        TransformObject to = new TransformObject(objectElement);
        if (transforms != null) {
            for (int i = 0; i < transforms.size(); i++) {
                Transform trans = (Transform) transforms
                        .elementAt(i);
                // Transforms run in the order they were added, each working on the same
                // TransformObject.
                trans.transform(to);
            }
        }

        byte[] data = to.getOctets();
        // Null octets mean no transform produced bytes, for example because none was added, so
        // canonicalization is supplied.
        if (data == null) {
            Transform trans = new W3CCanonicalizer();
            // The canonicalizer is added before the Reference skeleton is built, so it is listed
            // under Transforms. It also stays in transforms for later calls.
            addTransform(trans);
            trans.transform(to);
            data = to.getOctets();
        }

        Element or = super.createObjectReferenceElement(factory);
        or.setAttribute("IDREF", id);

        Element digestValue = factory.createElement("DigestValue");
        digestValue.setAttribute("Encoding",
                "http://www.w3.org/2000/01/xmldsig/base64");

        // The shared digester is reset so that only the manifest's bytes are digested.
        digester.reset();
        digester.write(data);
        byte[] digest = digester.getDigest();

        digestValue.appendChild(factory.createTextNode("\n        "
                + Base64.encode(digest) + "\n      "));

        or.appendChild(digestValue);
        or.appendChild(factory.createTextNode("\n    "));

        return or;
    }

    public void setNodeFactory(Document factory) {
        this.factory = factory;
    }

    public void write(Writer writer) throws IOException {
        writeObject(writer);
    }

    /**
     * ExtInf Class must keep all analytic information about external
     * references fill it during Manifest creation.
     * 
     * @return ExtInf
     * @uml.property name="extInf"
     */
    public ExtInf getExtInf() {
        return extInf;
    }

    /**
     * Getter of the property <tt>objectHash</tt>
     * 
     * @return Returns the objectHash.
     * @uml.property name="objectHash"
     */
    public Map getObjectHash() {
        return objectHash;
    }

    /**
     * Getter of the property <tt>objects</tt>
     * 
     * @return Returns the objects.
     * @uml.property name="objects"
     */
    public Vector getObjects() {
        return objects;
    }

    /**
     * Gets the digAlg.
     * 
     * @return the digAlg
     */
    public String getDigestAlg() {
        return digAlg;
    }

    /**
     * Any URI other than the MD5 one, including an unknown one, maps to "SHA".
     */
    public static String translateXmlDSIGDgstAlg(String algUri) {
        // weak algorithm
        return algUri.equals("http://www.w3.org/2000/01/xmldsig/md5") ? "MD5"
                :
                // strong algorithm
                "SHA";
    }
}
