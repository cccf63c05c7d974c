package com.taltavia.tools.xml.dsig.transform;

import com.taltavia.tools.xml.dsig.Transform;
import com.taltavia.tools.xml.dsig.TransformException;
import com.taltavia.tools.xml.dsig.TransformObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 *  apply ZLIB transforms as described in RFC1950.
 */
public class Ztransform extends Transform {
	/**
	 *  Define a unique algorithm ID for the zlib transform
	 */
	public final static String URI = "http://www.ftc.ru/xmldsig#zlib";


	/**
	 *  Gets the uRI attribute of the Ztransform object
	 *
	 *@return    The uRI value
	 */
	public String getURI() {
		return URI;
	}


	/**
	 *  Gets the type attribute of the Ztransform object
	 *
	 *@return    The type value
	 */
	public String getType() {
		// Input and output are both octets.
		return "bin2bin";
	}


	/**
	 *  Gets the charset attribute of the Ztransform object
	 *
	 *@return    The charset value
	 */
	public String getCharset() {
		return null;
	}


	/**
	 *  The <code>transform</code> Zlib
	 *
	 *@param  src                The transform source
	 *@exception  TransformException
	 */
	public void transform(TransformObject src) throws TransformException {
		// Only type 0 is accepted. The input is read with getOctets.
		if (src.getType() != 0)
			throw new TransformException("Ztransform::transform:Wrong TransformObject type.");
		try {
			byte[] buf = src.getOctets();
			byte[] dbuf = new byte[4096];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			// The default Deflater writes the zlib header and Adler-32 trailer of RFC 1950, not
			// raw deflate data.
			DeflaterOutputStream dos = new DeflaterOutputStream(baos);
			for (int i = 0; (i = bais.read(dbuf, 0, dbuf.length)) != -1; ) {
				dos.write(dbuf, 0, i);
			}
			// Without finish, the trailer and the last compressed block would be missing from
			// baos.
			dos.finish();
			dos.close();
			// set runs last, so if any step fails src keeps its previous content.
			src.set(baos.toByteArray());
		} catch (Exception e) {
			// Every failure is reported as a TransformException.
			throw new TransformException("ZTransform : exception :" + e);
		}
	}
}
