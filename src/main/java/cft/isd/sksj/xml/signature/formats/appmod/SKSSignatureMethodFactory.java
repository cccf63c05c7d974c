/*
 * Maps an XML-DSig signature URI to an SKSSignatureMethod with the matching JCA algorithm name and
 * digest URI. Two RSA-SHA1 URIs and three GOST URIs are accepted. A null URI returns null, while
 * an unknown URI, a missing algorithm or a missing provider throws RuntimeException.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.SignatureMethodFactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Factory for creating an implementation of a  Signature Method
 */
public class SKSSignatureMethodFactory implements SignatureMethodFactory {
    public SignatureMethod getInstance(String uri) {
        if (uri == null)
            return null;

        try {
            // Both RSA-SHA1 URIs map to the same algorithm and digest URI, but the URI passed on
            // is the one requested, so getURI returns it unchanged.
            if ("http://www.w3.org/2000/01/xmldsig/rsa-sha1".equals(uri) ||
                    "http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(uri)) {
                return
                        new SKSSignatureMethod
                                (uri, "SHA1withRSA", "http://www.w3.org/2000/01/xmldsig/sha1", null);
            } else if ("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411".equals(uri)) {
                return new SKSSignatureMethod
                        (uri,
                                "GOST3411withGOST3410EL",
                                "http://www.w3.org/2001/04/xmldsig-more#gostr3411",
                                null);
            } else if ("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-256".equals(uri)) {
                return new SKSSignatureMethod
                        (uri,
                                "GOST3411_2012_256withGOST3410_2012_256",
                                "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256",
                                null);
            } else if ("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512".equals(uri)) {
                return new SKSSignatureMethod
                        (uri,
                                "GOST3411_2012_512withGOST3410_2012_512",
                                "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512",
                                null);
            } else {
                // Thrown inside the try block yet not caught there, because only the two checked
                // exceptions are handled.
                throw new RuntimeException("Not SignatureMethod for " + uri);
            }
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException("Internal Error: No algorithm for uri " + uri);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException("Internal Error: No provider for uri " + uri);
        }
    }
}
