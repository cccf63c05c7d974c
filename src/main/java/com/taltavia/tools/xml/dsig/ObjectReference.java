/*
 * Holds the state of one signed object reference: an optional URI, an Id, an optional Type, an
 * ordered list of transforms and a digest method. A non-null URI marks the reference as external.
 * createObjectReferenceElement builds the common Reference skeleton, a Transforms element followed
 * by a DigestMethod element. Subclasses extend that skeleton with their URI or IDREF and a
 * DigestValue, and implement writeObject to emit the referenced content.
 */
package com.taltavia.tools.xml.dsig;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ObjectReference {
    protected final Logger syslog = Logger.getLogger(this.getClass());

    /**
     * Null until the first addTransform call; while it is null, no Transforms element is produced.
     */
    protected Vector transforms;

    protected String uri;

    protected String id;

    protected String type;

    /**
     * Must be set through setDigestMethod before a Reference is built, because its URI is written
     * into DigestMethod.
     */
    protected DigestMethod digester;

    protected ObjectReference() {
        this.uri = null;
        this.id = null;
    }

    /**
     * Any non-null URI, even an empty one, makes isExternal() return true.
     */
    protected ObjectReference(String uri) {
        this.uri = uri;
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

    public void addTransform(Transform transformer) {
        if (transforms == null)
            transforms = new Vector();
        transforms.addElement(transformer);
    }

    public void setDigestMethod(DigestMethod digester) {
        this.digester = digester;
    }

    protected DigestMethod getDigestMethod() {
        return digester;
    }

    // This one is good for internal references,
    // but for external should be overriden by implementor.
    protected Element createObjectReferenceElement(Document factory)
            throws TransformException {
        Element or = factory.createElement("Reference");

        or.appendChild(factory.createTextNode("\n      "));

        // A Transforms element is produced only after at least one addTransform call; each
        // transform is preceded by a newline and indentation, in the order added.
        if (transforms != null) {
            Element transformsElement = factory.createElement("Transforms");
            for (int i = 0; i < transforms.size(); i++) {
                Transform transform = (Transform) transforms
                        .elementAt(i);
                Element transformElement = transform
                        .createTransformElement(factory);

                transformsElement.appendChild(factory
                        .createTextNode("\n        "));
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

    /**
     * Writes the referenced content as document text; implementations may refuse to do so for
     * external references.
     */
    protected abstract void writeObject(Writer writer) throws IOException;

    /**
     * Getter of the property <tt>id</tt>
     * 
     * @return Returns the id.
     * @uml.property name="id"
     */
    public String getId() {
        return id;
    }
}
