package com.taltavia.tools.xml.dsig.transform;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 *  Compresses and decompresses files in zlib (deflate) format.
 */
public class Zlib {

	/**
	 * Package-private constructor: all methods are static.
	 */
	Zlib() { }

	/**
	 *  <code>zip</code> is used to zip (using the DeflaterOutputStream) fName to
	 * zipName
	 *
	 *@param  fName        String
	 *@param  zipName      String
	 *@exception  IOException
	 */
	public static void zip(String fName, String zipName) throws IOException {
		byte[] buf = new byte[4096];
		FileInputStream fis = new FileInputStream(fName);
		try {
			FileOutputStream fos = new FileOutputStream(zipName);
			try {
				DeflaterOutputStream d = new DeflaterOutputStream(fos);
				// Only the i bytes returned by each read are written, because the last read is usually
				// shorter than the buffer.
				for (int i = 0; (i = fis.read(buf, 0, buf.length)) != -1; ) {
					d.write(buf, 0, i);
				}
				fis.close();
				// finish writes the remaining compressed data and the zlib trailer. close also closes fos.
				d.finish();
				d.close();
			} finally {
				fos.close();
			}
		} finally {
			fis.close();
		}
	}


	/**
	 *  <code>unzip</code> is used to unzip zipName to fName
	 *
	 *@param  zipName      String
	 *@param  fName        String
	 *@exception  IOException
	 */
	public static void unzip(String zipName, String fName) throws IOException {
		byte[] buf = new byte[4096];
		FileInputStream fis = new FileInputStream(zipName);
		try {
			FileOutputStream fos = new FileOutputStream(fName);
			try {
				InflaterInputStream iis = new InflaterInputStream(fis);
				// The loop ends when the inflater reports the end of the compressed stream.
				for (int i = 0; (i = iis.read(buf, 0, buf.length)) != -1; ) {
					fos.write(buf, 0, i);
				}
				// Closing the inflater stream also closes fis.
				iis.close();
				fos.flush();
				fos.close();
			} finally {
				fos.close();
			}
		} finally {
			fis.close();
		}
	}
}
