/*
 * Builds and writes an XML signature in the 2000/09 xmldsig namespace. `createObjectReference`
 * wraps bytes or DOM nodes as references with the default digest method, an exclusive C14N
 * transform and this namespace. `sign` assembles a `SignedInfo` DOM from the canonicalization
 * method, the signature method and each registered reference, canonicalizes it, and signs those
 * bytes. It then writes the `Signature` element and, after it, every non-external referenced
 * object. The work relies on inherited state (`factory`, `c11r`, `signatureMethod`, `objects`,
 * `defaultDigester`, `keyGen`, `syslog`), which is why `sign` is synchronized.
 */
package com.taltavia.tools.xml.dsig;

import com.taltavia.tools.Base64;
import com.taltavia.tools.xml.ToXMLVisitor;
import com.taltavia.tools.xml.TreeTraversal;
import com.taltavia.tools.xml.dsig.transform.TransformC14NExclusive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>Класс для подписи xml документа и формирования обычной или присоединенной подписи.</p>
 */

public class XMLSignature200009 extends XSignature {

    //--------------------------------------------------------------------
    //
    //  Constants
    //
    //--------------------------------------------------------------------
 
  public static final String XMLDSIG_NAMESPACE_200009  =  "http://www.w3.org/2000/09/xmldsig#";

    /**
     * The superclass receives the namespace URI.
     */
    public XMLSignature200009() {
        super(XMLDSIG_NAMESPACE_200009);
    }
 
    /**
     * The `Signature` parent gets `xmlns` as a plain attribute, and `SignedInfo` is created with
     * the namespace argument "xmldsig". Only the `SignedInfo` child is returned, and `sign`
     * serialises only that subtree.
     */
    protected Element createSignedInfo() {
        Element signature = factory.createElement("Signature");
        signature.setAttribute("xmlns", XMLDSIG_NAMESPACE_200009);
        Element signedInfo = factory.createElementNS("xmldsig", "SignedInfo");
        signature.appendChild(signedInfo);
        return signedInfo;
    }

    /**
     * The reference is over raw bytes named by `uri`, configured with the same defaults as the DOM
     * variant.
     */
    public ObjectReference createObjectReference(byte[] octets, String uri) {
        CustomObjectReference reference = new CustomObjectReference.General(octets, uri);
        reference.setDigestMethod(defaultDigester);
        reference.setDefaultTransformer(new TransformC14NExclusive());

        reference.setDefaultXmldsigNamespace(XMLDSIG_NAMESPACE_200009);
        
        return reference;
    }
    
    /**
     * There are three cases. Enveloping references get the name URL-decoded, for example "a%20b"
     * becomes "a b". A document node is used as is. Any other node is replaced by its owner
     * document, so the reference is built over the whole document.
     */
    public ObjectReference createObjectReference(boolean isEnveloping, Node node, String name) {
        
        CustomObjectReference reference = null;
        if (isEnveloping) {
            reference = new CustomObjectReference.EmbededDOMXML(node, URLDecoder.decode(name));
        } else if (node.getNodeType() == Node.DOCUMENT_NODE) {
            reference = new CustomObjectReference.ExternalDOMXML((Document) node, name);
        } else {
            reference = new CustomObjectReference.ExternalDOMXML(node.getOwnerDocument(), name);
        }
        reference.setDigestMethod(defaultDigester);
        reference.setDefaultTransformer(new TransformC14NExclusive());

        reference.setDefaultXmldsigNamespace(XMLDSIG_NAMESPACE_200009);

        return reference;
    }
    
    /**
     * Missing `c11r`, `signatureMethod` or references throw `RuntimeException`. All three checks
     * happen before anything reaches `writer`, so a failure leaves the output untouched.
     */
    public synchronized void sign(PrivateKey signPrivateKey, Writer writer) throws IOException, InvalidKeyException, SignatureException, TransformException {
        Element signedInfo = createSignedInfo();

        // Construct the CanonicalizationMethod
        signedInfo.appendChild(factory.createTextNode("\n    "));
        Element canonicalizationMethod = factory.createElement("CanonicalizationMethod");

        if (c11r == null) {
            throw new RuntimeException("You must specify a CanonicalizationMethod in this implementation.");
        }
        canonicalizationMethod.setAttribute("Algorithm", c11r.getURI());
        signedInfo.appendChild(canonicalizationMethod);

        // Construct the SignatureMethod
        signedInfo.appendChild(factory.createTextNode("\n    "));
        Element signatureMethodElement = factory.createElement("SignatureMethod");
  
        if (signatureMethod == null) {
            throw new RuntimeException("You must specify a SignatureMethod.");
        }
        signatureMethodElement.setAttribute("Algorithm", signatureMethod.getURI());
        signedInfo.appendChild(signatureMethodElement);

        // Construct the Reference element
        signedInfo.appendChild(factory.createTextNode("\n    "));
        // A null or empty reference map is rejected, since there would be nothing to sign.
        if ((objects == null) || (objects.size() == 0)) {
            throw new RuntimeException("No Reference instances");
        }
        final Set keys  = objects.keySet();

        // This loop and the one that writes objects walk the same key set.
        for (Iterator iterator = keys.iterator() ; iterator.hasNext() ; ) {
            Object key = iterator.next();
            CustomObjectReference objectReference = (CustomObjectReference) objects.get(key);
            // Add to the SignedReference

            Element referenceElement = objectReference.createObjectReferenceElement(factory);
            // Each reference except the last is followed by "\n    "; the last gets "\n  ", so the
            // closing tag sits two spaces in.
            signedInfo.appendChild(referenceElement);
            // DOM has problems reformatting lines, so I have to do it myself.
            signedInfo.appendChild(iterator.hasNext() ? factory.createTextNode("\n    ") : factory.createTextNode("\n  "));
        }
  
        // The signature covers these canonical bytes of `SignedInfo`, not the text written later;
        // the debug log decodes them as UTF-8.
        ByteArrayOutputStream sign = new ByteArrayOutputStream();
        c11r.canonicalize(new Infoset(signedInfo), sign);

        if (syslog.isDebugEnabled())
            syslog.debug("sign:Canonical data = [" + new String(sign.toByteArray(), "UTF8") + "]");

        // `initSign` runs on every call, so each signature starts from a fresh engine state.
        signatureMethod.initSign(signPrivateKey);
        signatureMethod.update(sign.toByteArray());
        byte[] signatureValue = signatureMethod.sign();
        
        // The `Signature` start tag is written by hand; the wrapper element from
        // `createSignedInfo` is never serialized.
        writer.write("<Signature xmlns=\"");
        writer.write(XMLDSIG_NAMESPACE_200009);
        writer.write("\">\n  ");

        // An `IOException` from the visitor is rethrown unchanged; any other exception is wrapped
        // in an `IOException` with the cause kept.
        try {
            new TreeTraversal(new ToXMLVisitor(writer)).traverse(signedInfo);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw (IOException) new IOException("Cannot serialize SignedInfo: " + e).initCause(e);
        }

        writer.write("\n");
        writer.write("  <SignatureValue>\n    ");
        // The raw signature bytes are Base64-encoded straight into the writer.
        Base64.encode(signatureValue, 0, signatureValue.length, writer);
        writer.write("\n  </SignatureValue>\n");
        
        // Key information is written only when a key generator is set.
        if (keyGen != null) {
            keyGen.write(writer);
        }
        writer.write("</Signature>\n");
        
        // Embedded objects are written after `</Signature>`, so they follow the signature rather
        // than nest inside it; external ones are not written.
        for (Iterator iterator = keys.iterator() ; iterator.hasNext() ; ) {
            Object key = iterator.next();
            CustomObjectReference objectReference = (CustomObjectReference) objects.get(key);
            if (! objectReference.isExternal()) {
                objectReference.writeObject(writer);
            }
        }
    }
}
