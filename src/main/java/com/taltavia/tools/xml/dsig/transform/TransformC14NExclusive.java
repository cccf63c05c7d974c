package com.taltavia.tools.xml.dsig.transform;

import com.taltavia.tools.xml.dsig.CanonicalizerExclOmitComments;
import com.taltavia.tools.xml.dsig.Infoset;
import com.taltavia.tools.xml.dsig.Transform;
import com.taltavia.tools.xml.dsig.TransformException;
import com.taltavia.tools.xml.dsig.TransformObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 *  Implements Exclusive Canonical XML with omitted comments
 */
public class TransformC14NExclusive extends Transform {
	/**
	 *  Define a unique algorithm ID for exclusive c14n
	 */
	public final static String URI = "http://www.w3.org/2001/10/xml-exc-c14n#";


	/**
	 *  Gets the uRI attribute of the TransformC14NExclusive object
	 *
	 *@return    The uRI value
	 */
	public String getURI() {
		return URI;
	}


	/**
	 *  Gets the type attribute of the TransformC14NExclusive object
	 *
	 *@return    The type value
	 */
	public String getType() {
		// Input is a DOM tree and output is octets.
		return "xml2bin";
	}


	/**
	 *  Gets the charset attribute of the TransformC14NExclusive object
	 *
	 *@return    The charset value
	 */
	public String getCharset() {
		return null;
	}


	/**
	 *  The <code>transform</code> C14NExclusive both as a standalone transform or
	 * prepocessor of one form another transfrom.
	 *
	 *@param  src                Transform object in onput and also receive result
	 *@exception  TransformException
	 */
	public void transform(TransformObject src) throws TransformException {
		// Only type 1 is accepted. The input is read with getDOM, and the content is replaced with
		// the canonical bytes.
		if (src.getType() != 1)
			throw new TransformException("Wrong TransformObject type.");
		// A new canonicalizer is made on each call, so no state is carried between transforms.
		CanonicalizerExclOmitComments c = new CanonicalizerExclOmitComments();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			c.canonicalize(new Infoset(src.getDOM()), baos);
			// set runs only after canonicalization finishes, so on IOException src keeps its
			// previous content.
			src.set(baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			throw new TransformException("can't transfrom object: " + e);
		}
	}
}
