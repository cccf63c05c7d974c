/*
 * Describes data to be signed and builds the XML-DSig Reference element for it: each subclass
 * supplies the bytes to digest and the URI attribute, while the base class adds the Transforms and
 * DigestMethod children. General handles raw bytes, either embedded as a base64 Object element or
 * named by an external URI; EmbededDOMXML wraps a DOM node in a dsig:Object element;
 * ExternalDOMXML digests the first Body element of a document; File digests an input stream. A
 * digest method, and for the DOM cases a default transform, must be set before
 * createObjectReferenceElement runs, and EmbededDOMXML's writeObject works only after that call.
 */
package com.taltavia.tools.xml.dsig;

import com.taltavia.tools.Base64;
import com.taltavia.tools.udt.DOMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class CustomObjectReference extends ObjectReference {
    /**
     * Used only by the DOM subclasses: the namespace is declared on the generated dsig:Object
     * wrapper, and the default transform is applied when the listed transforms yield no octets.
     */
    String defaultxmldsigNamespace;
    Transform defaultTransfromer;
    /**
     * Child references whose Object elements writeObjectElement writes out, in insertion order.
     */
    Vector objects = new Vector();

    /**
     * A non-null uri marks the reference as external; isExternal tests exactly this.
     */
    protected CustomObjectReference(String uri) {
        this.uri = uri;
        this.id = null;
    }

    /**
     * With no uri the reference is internal, so subclasses point to it by its id.
     */
    protected CustomObjectReference() {
        this.uri = null;
        this.id = null;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isExternal() {
        return uri != null;
    }

     /**
      * The transforms list is created on the first add and applied in the order added; while it
      * stays null no Transforms element is emitted.
      */
     public void addTransform(Transform transformer) {
        if (transforms == null) {
            transforms = new Vector();
        }
        transforms.addElement(transformer);
    }

    public void setDigestMethod(DigestMethod digester) {
        this.digester = digester;
    }

    protected DigestMethod getDigestMethod() {
        return digester;
    }

    public void addObjectReference(CustomObjectReference obj) {
        objects.add(obj);
    }

    /**
     * Throws if no child references were added; each child writes its own Object element and one
     * newline ends the block. A File child, or an external General child, throws RuntimeException
     * from its writeObject, so only internal ones belong here.
     */
    public void writeObjectElement(Writer writer) throws IOException {
        // Write all objects
        if (objects == null || objects.size() == 0) throw (new RuntimeException("No Reference instances"));
        for (int i=0; i<objects.size(); i++) {
            ObjectReference orObj = (ObjectReference)objects.elementAt(i);
            orObj.writeObject(writer);
        }
        writer.write("\n");
    }

    /**
     * Builds the shared skeleton: whitespace text nodes indent the output, a Transforms element
     * appears only when transforms exist, then a DigestMethod carrying the digester's URI.
     * digester must be set first, or the getURI call throws NullPointerException. Subclasses then
     * add the URI attribute and DigestValue.
     */
    protected org.w3c.dom.Element createObjectReferenceElement(Document factory) throws TransformException {
        // Default implementation
        Element or = factory.createElement("Reference");
        or.appendChild(factory.createTextNode("\n      "));
        // Make Transforms
        if (transforms != null) {
            Element transformsElement = factory.createElement("Transforms");
            for (int i=0; i < transforms.size(); i++) {
                Transform transform = (Transform) transforms.elementAt(i);
                Element transformElement = transform.createTransformElement(factory);
                // Each transform goes on its own indented line; the text node appended after the
                // loop puts the closing tag back at the outer indent.
                transformsElement.appendChild(factory.createTextNode("\n        "));
                transformsElement.appendChild(transformElement);
            }
            transformsElement.appendChild(factory.createTextNode("\n      "));
            or.appendChild(transformsElement);
            or.appendChild(factory.createTextNode("\n      "));
        }
        Element digestMethod = factory.createElement("DigestMethod");
        digestMethod.setAttribute("Algorithm", digester.getURI());
        or.appendChild(digestMethod);

        or.appendChild(factory.createTextNode("\n      "));
        return or;
    }

    public String getId() {
        return id;
    }

    public void setDefaultTransformer(Transform transform) {
        defaultTransfromer = transform;
    }

    public void setDefaultXmldsigNamespace(String xmldsig) {
        defaultxmldsigNamespace = xmldsig;
    }


    // Implementation for general Object, base64-encoded
    static class General extends CustomObjectReference {
        /**
         * The raw bytes; for an internal reference they are base64-encoded into the Object body,
         * for an external one digested directly.
         */
        byte[] data;
        public General(byte[] data, String uri) {
            super(uri);
            this.data = data;
        }

        public General(byte[] data) {
            this.data = data;
        }

        public org.w3c.dom.Element createObjectReferenceElement(Document factory) throws TransformException {
            //not need transforms
            // setAttribute must be by uri
            Element or = super.createObjectReferenceElement(factory);

            // External references carry the given URI verbatim; internal ones point to the Object
            // element by fragment, e.g. id "obj1" gives URI "#obj1".
            if (isExternal())
                or.setAttribute("URI", uri);
            else {
                or.setAttribute("URI", "#"+id);
            }

            Element digestValue = factory.createElement("DigestValue");
            digestValue.setAttribute("Encoding", "http://www.w3.org/2000/01/xmldsig/base64");

            byte [] digest;

            // The digester may be shared across references, so earlier input is cleared before
            // this digest starts.
            digester.reset();
            // External data is digested as raw bytes, while internal data is digested as the UTF-8
            // text of the whole Object element that writeObject0 produces, so the digest covers
            // exactly what writeObject emits minus its surrounding whitespace.
            if (isExternal()) {
                digester.write(data);
                digest = digester.getDigest();
            } else {
                // Obtain octet-stream
                try {
                    Writer wr = new OutputStreamWriter(digester, "UTF8");
                    writeObject0(wr);
                    // Closing flushes the encoder's buffered characters into the digester; without
                    // it getDigest could miss the tail of the element.
                    wr.close();
                } catch(UnsupportedEncodingException uee) {
                    throw new RuntimeException("`UTF8' is not supported."); // Internal error
                } catch(IOException ioe) {}
                digest = digester.getDigest();
            }

            // The base64 digest is wrapped in newline and indent text so it sits on its own line
            // inside DigestValue.
            digestValue.appendChild(factory.createTextNode("\n        "+Base64.encode(digest)+"\n      "));
            or.appendChild(digestValue);

            or.appendChild(factory.createTextNode("\n    "));
            return or;
        }

        /**
         * Writes the Object element with single-quoted attributes, adding Type only when set; id
         * must be non-null, since writing a null string throws.
         */
        private void writeObject0(Writer writer) throws IOException {
            writer.write("<Object Encoding='http://www.w3.org/2000/01/xmldsig/base64' Id='");
            writer.write(id);
            writer.write("'");
            if (type != null) {
                writer.write(" Type='");
                writer.write(type);
                writer.write("'");
            }
            writer.write(">\n    ");
            Base64.encode(data, 0, data.length, writer);
            writer.write("\n  </Object>");
        }

        /**
         * Only internal objects can be written inline; an external one throws RuntimeException.
         */
        protected void writeObject(Writer writer) throws IOException {
            if (isExternal())
                throw (new RuntimeException("Internal Error"));
            writer.write("  ");
            writeObject0(writer);
            writer.write("\n");
        }

    }

    // Implementation for embedded DOM XML Object
    static class EmbededDOMXML extends CustomObjectReference {
        Node resource;
        Element objectElement;

        /**
         * Uses the no-uri constructor, so this reference is always internal and addressed by its
         * id.
         */
        public EmbededDOMXML(org.w3c.dom.Node node, String id) {
            this.resource = node;
            this.setId(id);
            objectElement = null;
        }

        public Element createObjectReferenceElement(Document factory) throws TransformException {
            // ATTENTION: Expect that xml block for specific doc
            if (objectElement == null) {
                // The wrapper is built once and cached, so the resource is moved under it only on
                // the first call; it is created in the resource's own document rather than in
                // factory, so appendChild can adopt the resource without importing it.
                Document factory4obj;
                if (resource.getNodeType() == resource.DOCUMENT_NODE) {
                    factory4obj = (Document)resource;
                }
                else
                    factory4obj = resource.getOwnerDocument();
                objectElement = factory4obj.createElement("dsig:Object");
                objectElement.setAttribute("xmlns:dsig", defaultxmldsigNamespace);
                // An empty xmlns resets the default namespace inside the wrapper, so unprefixed
                // content does not inherit one from the surrounding document.
                objectElement.setAttribute("xmlns", "");
                objectElement.setAttribute("Id", id);
                if (type != null) {
                    objectElement.setAttribute("Type", type);
                }

                // appendChild moves the resource, or the root element of a document, under the
                // wrapper, detaching it from any previous parent.
                objectElement.appendChild(resource.getNodeType() == Node.DOCUMENT_NODE
                        ? ((Document) resource).getDocumentElement() : resource);

            }
            // Transforms run in list order over a TransformObject holding the wrapper; the bytes
            // to digest are whatever octets it holds at the end.
            TransformObject to = new TransformObject(objectElement);
            if (transforms != null) {
                for (int i=0; i < transforms.size(); i++) {
                    Transform trans = (Transform) transforms.elementAt(i);
                    trans.transform(to);
                }
            }
            byte[] data = to.getOctets();
            // If the listed transforms leave no octets, for example when none were added, the
            // default transform runs and is also appended to transforms so the Reference lists it;
            // defaultTransfromer must be set or this throws. Because addTransform records it, a
            // repeat call runs it inside the loop instead.
            if (data == null) {
                Transform trans = defaultTransfromer;
                addTransform(trans);
                trans.transform(to);
                data = to.getOctets();
            }

            // Built after the default transform may have been added, so the Transforms element
            // matches what was actually applied.
            Element or = super.createObjectReferenceElement(factory);
            // The fragment id matches the Id attribute on the wrapper, e.g. id "body1" gives
            // "#body1".
            or.setAttribute("URI", "#"+id);

            Element digestValue;
            byte[] digest;
            digestValue = factory.createElement("DigestValue");
            digestValue.setAttribute("Encoding", "http://www.w3.org/2000/01/xmldsig/base64");

            digester.reset();
            digester.write(data);
            digest = digester.getDigest();
            digestValue.appendChild(factory.createTextNode("\n        "+Base64.encode(digest)+"\n      "));
            or.appendChild(digestValue);

            or.appendChild(factory.createTextNode("\n    "));
            return or;
        }

        protected void writeObject(Writer writer) throws IOException {
            writer.write("  ");
            try {
                // objectElement stays null until createObjectReferenceElement has run, so that
                // must happen first. Serialization errors are rethrown as IOException.
                DOMUtil.write(writer, objectElement);
            } catch(Exception ex) {
                throw new IOException("Can't write object:" + ex);
            }
            writer.write("\n");
        }

    }

    // Implementation for external DOM XML Object
    static class ExternalDOMXML extends CustomObjectReference {
        Document resource;
        Element objectElement;

        /**
         * The uri names the target fragment, not an external location; it becomes "#uri" in the
         * Reference.
         */
        public ExternalDOMXML(Document doc, String uri) {
            super(uri);
            this.resource = doc;
        }

        public Element createObjectReferenceElement(Document factory) throws TransformException {
            if (objectElement == null) {
                Document factory4obj;
                if (resource.getNodeType() == Node.DOCUMENT_NODE) {
                    factory4obj = resource;
                }
                else
                    factory4obj = resource.getOwnerDocument();
                // getElementsByTagNameNS with "*" matches any namespace, so e.g. soap:Body
                // qualifies; only the first match is used, and if none exists objectElement stays
                // null and is looked up again on the next call.
                objectElement = (Element)factory4obj.getElementsByTagNameNS("*", "Body").item(0);
            }

            TransformObject to = new TransformObject(objectElement);
            if (transforms != null) {
                for (int i=0; i < transforms.size(); i++) {
                    Transform trans = (Transform) transforms.elementAt(i);
                    trans.transform(to);
                }
            }
            // As in EmbededDOMXML, missing octets trigger the default transform, which is then
            // recorded in the transforms list.
            byte[] data = to.getOctets();
            if (data == null) {
                Transform trans = defaultTransfromer;
                addTransform(trans);
                trans.transform(to);
                data = to.getOctets();
            }

            Element or = super.createObjectReferenceElement(factory);
            // Unlike the other subclasses, the URI attribute is "#" plus the uri given to the
            // constructor, e.g. "body" gives "#body".
            or.setAttribute("URI", "#"+uri);

            Element digestValue;
            byte[] digest;
            digestValue = factory.createElement("DigestValue");
            digestValue.setAttribute("Encoding", "http://www.w3.org/2000/01/xmldsig/base64");

            digester.reset();
            digester.write(data);
            digest = digester.getDigest();
            digestValue.appendChild(factory.createTextNode("\n        "+Base64.encode(digest)+"\n      "));
            or.appendChild(digestValue);

            or.appendChild(factory.createTextNode("\n    "));
            return or;
        }

        /**
         * Writes the cached Body element after two spaces, with no trailing newline, so
         * createObjectReferenceElement must have run first to set objectElement.
         */
        protected void writeObject(Writer writer) throws IOException {
            writer.write("  ");
            try {
                DOMUtil.write(writer, objectElement);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    // Implementation for an external Object read from a stream
    public static class File extends CustomObjectReference {
        /**
         * Read to its end in 16384-byte chunks by createObjectReferenceElement; this class never
         * closes it.
         */
        InputStream fis;
        public File(InputStream is, String uri) {
            super(uri);
            this.fis = is;
        }

        public Element createObjectReferenceElement(Document factory) throws TransformException {
            //not need transforms

            Element or = super.createObjectReferenceElement(factory);

            // The uri is used verbatim, with no "#" prefix.
            or.setAttribute("URI", uri);

            Element digestValue = factory.createElement("DigestValue");
            digestValue.setAttribute("Encoding", "http://www.w3.org/2000/01/xmldsig/base64");

            digester.reset();
            int i = 0;
            byte[] data = new byte[16384];
            try {
                // Each read may return fewer than 16384 bytes, so only the count returned is
                // digested; -1 ends the loop.
                while ((i = fis.read(data)) != -1) {
                    digester.write(data, 0, i);
                }
            } catch (IOException ex) {
                // Read failures surface as TransformException, the only checked exception this
                // method declares.
                throw (new TransformException("Can't read data from file:"+ex));
            }
            byte[] digest = digester.getDigest();

            digestValue.appendChild(factory.createTextNode("\n        "+Base64.encode(digest)+"\n      "));
            or.appendChild(digestValue);

            or.appendChild(factory.createTextNode("\n    "));
            return or;
        }

        /**
         * File data is never embedded, so putting a File in writeObjectElement's list makes that
         * call throw.
         */
        protected void writeObject(Writer writer) throws IOException {
            throw new RuntimeException("Impossible write object:Internal Error");
        }
    }
}
