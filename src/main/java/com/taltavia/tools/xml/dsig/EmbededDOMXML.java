/*
 * Builds a signature reference to a DOM node carried inside the signed document. On first use the
 * node is wrapped in a dsig:Object element with an Id. On every call the transforms run over that
 * wrapper in list order, with a W3C canonicalizer as the fallback when no octets result. The
 * octets are then hashed by the inherited digester into a base64 DigestValue under the
 * superclass's reference element. writeObject prints the same cached wrapper, so
 * createObjectReferenceElement must run first.
 */
package com.taltavia.tools.xml.dsig;

import com.taltavia.tools.Base64;
import com.taltavia.tools.udt.DOMUtil;
import com.taltavia.tools.xml.dsig.transform.W3CCanonicalizer;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * EmbeddedDOMXML
 *
 */

public class EmbededDOMXML extends ObjectReference {
    
    private Logger syslog = Logger.getLogger(getClass());
    
    /**
     * The node to embed. When it is a whole Document, its root element is what gets moved into the
     * wrapper.
     */
    Node resource;

    /**
     * The dsig:Object wrapper, built lazily and cached, so repeated calls reuse it and writeObject
     * has something to print.
     */
    Element objectElement;

    /**
     *  @param id  ссылка на объект в соответствии в XML-DSIG
     */
    public EmbededDOMXML(Node node, String id) {
        this.resource = node;
        setId(id);
        objectElement = null;
    }

    public Element createObjectReferenceElement(Document factory)
            throws TransformException {
        if (objectElement == null) {

            if (syslog.isDebugEnabled()) {
                syslog.debug("Construct an Object Element.");
                syslog.debug("Node type of factory is document: " + (resource.getNodeType() == Node.DOCUMENT_NODE ? "yes." : "no."));
            }
            
            // Construct an Object Element.
            Document factory4obj = resource.getNodeType() == Node.DOCUMENT_NODE ? (Document) resource
                    : resource.getOwnerDocument();

            // The wrapper is created by the resource's own document, not by factory, so the
            // appendChild below stays within one document.
            objectElement = factory4obj.createElement("dsig:Object");
            objectElement.setAttribute("xmlns:dsig", "http://www.w3.org/2000/01/xmldsig/");
            objectElement.setAttribute("xmlns", "");
            objectElement.setAttribute("Id", id);
            if (type != null)
                objectElement.setAttribute("Type", type);
            // Вставляем resource объект в элемент objectElement для его
            // трансформации
            // и вычисления дайджеста.
            try {
                // appendChild moves the node out of its current parent. A DOMException is only
                // logged, which leaves the wrapper empty, and the digest is then taken over the
                // bare wrapper.
                objectElement.appendChild(resource.getNodeType() == Node.DOCUMENT_NODE
                        ? ((Document) resource).getDocumentElement() : resource);
            } catch (DOMException e) {
                if (syslog.isDebugEnabled()) {
                    syslog.debug("DOMException: "+ e.getMessage(), e);
                }
            }
            
            if (syslog.isDebugEnabled()) {
                syslog.debug("Created ObjectElement: " 
                        + DOMUtil.toString(objectElement));
            }
        }

        // Transform, Digest
        TransformObject to = new TransformObject(objectElement);

        // Выполнить трансформации, трансформации должны выполняется в
        // порядке добавления их в TransformList
        if (transforms != null) {
            // Every transform acts on the same TransformObject in insertion order, so each one
            // sees the state the previous one left.
            for (int i = 0; i < transforms.size(); i++) {
                Transform trans = (Transform) transforms.elementAt(i);
                trans.transform(to);
            }
        }

        // Null octets mean no transform serialized the wrapper. The default canonicalizer is then
        // applied and also registered through addTransform, so a later call runs it in the loop
        // and skips this branch.
        byte[] data = to.getOctets();
        // Если трансформации не проводились, идёт дополнительное
        // канонизация объекта.
        if (data == null) {
            // Для объекта НЕ задано ни одной Transform !

            // Ставим по умолчанию каноническое преобразование.
            Transform trans = new W3CCanonicalizer();
            addTransform(trans);
            trans.transform(to);
            data = to.getOctets();

            if (syslog.isDebugEnabled()) {
                String t;
                try {
                    t = new String(data, "UTF8");
                } catch (java.io.UnsupportedEncodingException e) {
                    t = new String(data);
                }
                syslog.debug("Data after transformation: "  + (data != null ? t : "NULL"));
            }
        } else if (syslog.isDebugEnabled()) {
            String t;
            try {
                t = new String(data, "UTF8");
            } catch (java.io.UnsupportedEncodingException e) {
                t = new String(data);
            }
            syslog.debug("data after transform: " + t);
        }

        // Initialize Object Reference Element
        Element or = super.createObjectReferenceElement(factory);
        // IDREF points at the wrapper's Id, because the object lives in this document rather than
        // at a URI.
        or.setAttribute("IDREF", id);
        // Создание элемента <DigestValue> В результате получается, что-то
        // вроде:
        //    <DigestValue Encoding="http://www.w3.org/2000/01/xmldsig/base64">
        //         ffc3H5a5ja97/X17q67Qg3NssFM=
        //    </DigestValue>
        Element digestValue = factory.createElement("DigestValue");
        digestValue.setAttribute("Encoding",
                "http://www.w3.org/2000/01/xmldsig/base64");

        // Вычисление дайджеста (DigestValue), для данного контекстного
        // объекта.
        digester.reset();

        if (syslog.isDebugEnabled()) {
            String t;
            try {
                t = new String(data, "UTF8");
            } catch (java.io.UnsupportedEncodingException e) {
                t = new String(data);
            }
            syslog.debug("Data before digest: " + (data != null ? t : "NULL"));
        }

        // Only the transformed octets are hashed; the reset just above keeps bytes from earlier
        // calls out of this digest.
        digester.write(data);
        byte[] digest = digester.getDigest();

        // set Digest value
        digestValue.appendChild(factory.createTextNode("\n        "
                + Base64.encode(digest) + "\n      "));

        // set reference element on DigestValue
        or.appendChild(digestValue);
        // The text nodes only indent the serialized output, so the base64 value in DigestValue is
        // surrounded by whitespace.
        or.appendChild(factory.createTextNode("\n    "));

        if (syslog.isDebugEnabled()) {
            syslog.debug("ObjectElement value is: " + DOMUtil.toString(objectElement));
            syslog.debug("ObjectReference value is: " + DOMUtil.toString(or));
        }
        
        return or;
    }

    /**
     * Writes the cached wrapper after a two-space indent. A serialization error is printed and
     * swallowed, which leaves only the indent and the newline.
     */
    protected void writeObject(java.io.Writer writer) throws java.io.IOException {
        writer.write("  ");
        try {
            com.taltavia.tools.udt.DOMUtil.write(writer, objectElement);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        writer.write("\n");
    }

    public static String classVersion() {
        return "$Id: EmbededDOMXML.java,v 1.2 2008/09/03 09:27:22 budnikov Exp $";
    }
}
