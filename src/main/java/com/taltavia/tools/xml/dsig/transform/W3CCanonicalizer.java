package com.taltavia.tools.xml.dsig.transform;

import com.taltavia.tools.xml.CanonicalizerVisitor;
import com.taltavia.tools.xml.TreeTraversal;
import com.taltavia.tools.xml.dsig.Transform;
import com.taltavia.tools.xml.dsig.TransformException;
import com.taltavia.tools.xml.dsig.TransformObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Node;

/**
 *  implements W3C Canonicalization of Transform method. One of Transform the
 * XMLDSig URI to be used is <Transform
 * Algorithm="http://www.w3.org/TR/1999/WD-xml-c14n-19991115" and the output
 * produced as bytes in UTF-8 charset
 */
public class W3CCanonicalizer extends Transform {
	/**
	 *  Define a unique algorithm ID for c14n
	 */
	public final static String URI = "http://www.w3.org/TR/1999/WD-xml-c14n-19991115";
	/**
	 * The visitor is created once and then pointed at a new writer on every call, so one instance
	 * must not transform concurrently.
	 */
	CanonicalizerVisitor c11rv;


	/**
	 *  Gets the uRI attribute of the c14n object
	 *
	 *@return    The uRI value
	 */
	public String getURI() {
		return URI;
	}


	/**
	 *  Gets the type attribute of the c14n object
	 *
	 *@return    The type value
	 */
	public String getType() {
		return "xml2bin";
	}


	/**
	 *  Gets the charset attribute of the c14n object
	 *
	 *@return    The charset value
	 */
	public String getCharset() {
		return null;
	}


	/**
	 *  The <code>transform</code> c14n both as a standalone and prepocessor one
	 * form another transfrom.
	 *
	 *@param  src                Transform object in onput and also receive result
	 *@exception  TransformException
	 */
	public void transform(TransformObject src) throws TransformException {
		Node node = src.getDOM();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// "UTF8" is the Java name for UTF-8, which writes no byte order mark, so the bytes are
			// used unchanged.
			Writer wr = new OutputStreamWriter(baos, "UTF8");
			if (c11rv == null)
				c11rv = new CanonicalizerVisitor(wr);
			else
				c11rv.setWriter(wr);
			new TreeTraversal(c11rv).traverse(node);
			// Closing flushes the encoder. Without it, baos may miss buffered characters.
			wr.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Failures surface as RuntimeException, not TransformException.
			throw new RuntimeException("Internal Error: " + e);
		}
		src.set(baos.toByteArray());
	}
}
