/*
 * Produces a signature Reference for one block of bytes. The reference is either external, named
 * by a URI and digested as raw bytes, or internal, embedded as a base64 Object element and
 * referenced by IDREF. createObjectReferenceElement takes the Reference skeleton from
 * ObjectReference and adds the URI or IDREF attribute and a base64 DigestValue. writeObject emits
 * the embedded Object text. For internal data the digest is taken over the same text that
 * writeObject0 writes, so the two must stay in step.
 */
package com.taltavia.tools.xml.dsig;

import com.taltavia.tools.Base64;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class General extends ObjectReference {
	private Logger syslog = Logger.getLogger(this.getClass());
    /**
     * Raw payload bytes: external references digest them as they are, and internal ones embed them
     * base64-encoded.
     */
    byte[] data;

    /**
     * With no URI, isExternal() is false, so setId must be called first; the Id becomes both the
     * Object Id and the Reference IDREF.
     */
    public General(byte[] data) {
        this.data = data;
    }

    public General(byte[] data, String uri) {
        super(uri);
        this.data = data;
    }

    public Element createObjectReferenceElement(Document factory)
            throws TransformException {
        // The parent builds Transforms and DigestMethod and calls digester.getURI(), so
        // setDigestMethod must have been called.
        Element or = super.createObjectReferenceElement(factory);

        if (isExternal()) {
            or.setAttribute("URI", uri);
        } else {
            or.setAttribute("IDREF", id);
        }

        Element digestValue = factory.createElement("DigestValue");
        digestValue.setAttribute("Encoding",
                "http://www.w3.org/2000/01/xmldsig/base64");

        // Clears any bytes left in the shared digester from an earlier digest.
        digester.reset();

        // Calculate digest over the object data
        byte[] digest;
        if (isExternal()) {
        	if (syslog.isDebugEnabled()) {
				String t; 
				try {
					t = new String(data, "UTF8");		
				} catch (UnsupportedEncodingException e) {
					t = new String(data);
				}
				syslog.debug("non digest data: "+t);
			}
        	
        	
            digester.write(data);
            digest = digester.getDigest();
            
            if (syslog.isDebugEnabled()) {
				String t;
				try {
					t = new String(digest, "UTF8");		
				} catch (UnsupportedEncodingException e) {
					t = new String(digest);
				}
				syslog.debug("digest data: "+t);
			}
            
        } else {
            try {
                // Encode the object as UTF-8 straight into the digester.
                Writer wr = new OutputStreamWriter(digester, "UTF8");

                // The digest covers exactly what writeObject0 produces, without the two spaces and
                // the newline that writeObject adds around it.
                writeObject0(wr);

                // Closing flushes characters still buffered in the encoder into the digester;
                // without it the digest could miss the end of the object.
                wr.close();
            } catch (UnsupportedEncodingException uee) {
                throw new RuntimeException("`UTF8' is not supported.");
            } catch (IOException ioe) {
                // ignored, the digest is taken from what was written
            }
            digest = digester.getDigest();
        }

        digestValue.appendChild(factory.createTextNode("\n        "
                + Base64.encode(digest) + "\n      "));

        or.appendChild(digestValue);
        or.appendChild(factory.createTextNode("\n    "));

        return or;
    }

    private void writeObject0(Writer writer) throws IOException {
        writer.write("<Object Encoding='");
        writer.write("http://www.w3.org/2000/01/xmldsig/base64");
        writer.write("' Id='");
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

    protected void writeObject(Writer writer) throws IOException {
        // External data has no Object element in the document, so there is nothing to write.
        if (isExternal()) {
            throw new RuntimeException("Internal Error");
        }

        writer.write("  ");
        writeObject0(writer);
        writer.write("\n");
    }

    public static String classVersion() {
        return "$Id: General.java,v 1.2 2008/09/03 09:27:22 jdoe Exp $";
    }
}
