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
 * implements W3C Canonicalization of Transform method. One of Transform the
 * XMLDSig URI to be used is <Transform
 * Algorithm="http://www.w3.org/TR/1999/WD-xml-c14n-19991115" and the output
 * produced as bytes. Where characters are coded by 2 byte code in Little
 * Endian: UTF-16LE charset without byte order mark
 */
public class UniW3CCanonicalizer extends Transform {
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
	 */
	public String getURI() {
		// This is the same URI as W3CCanonicalizer; only the output charset differs.
		return URI;
	}


	/**
	 *  Gets the type attribute of the c14n object
	 */
	public String getType() {
		return "xml2bin";
	}


	/**
	 *  Gets the charset attribute of the c14n object
	 */
	public String getCharset() {
		return null;
	}


	/**
	 *  The <code>transform</code> c14n both as a standalone and prepocessor one
	 * form another transfrom.
	 */
	public void transform(TransformObject src) throws TransformException {
		Node node = src.getDOM();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// "UnicodeLittle" is UTF-16 little endian with a 2-byte byte order mark, which is why
			// the first two bytes are dropped below.
			Writer wr = new OutputStreamWriter(baos, "UnicodeLittle");
			if (c11rv == null)
				c11rv = new CanonicalizerVisitor(wr);
			else
				c11rv.setWriter(wr);
			new TreeTraversal(c11rv).traverse(node);
			// Closing flushes the encoder. Without it, baos may miss buffered characters.
			wr.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Internal Error: " + e);
		}
		// drop the 2-byte byte order mark written by the encoder
		byte[] buf = baos.toByteArray();
		// For "<a/>" the 4 characters give 2 + 8 = 10 bytes, and 8 are kept.
		byte[] buf2 = new byte[buf.length - 2];
		System.arraycopy(buf, 2, buf2, 0, buf2.length);
		src.set(buf2);
	}
}
