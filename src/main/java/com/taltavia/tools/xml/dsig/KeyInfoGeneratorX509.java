/*
 * Writes a fixed-indentation KeyInfo block for one X.509 certificate, giving its subject name and
 * its base64-encoded encoded form.
 */
package com.taltavia.tools.xml.dsig;

import com.taltavia.tools.Base64;

import java.io.IOException;
import java.io.Writer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class KeyInfoGeneratorX509 implements KeyInfoGenerator{

	X509Certificate cert;

	public KeyInfoGeneratorX509(X509Certificate cert){
		this.cert = cert;
	}

	public void write(Writer writer)throws IOException{
		writer.write("  <KeyInfo>\n");
		writer.write("    <X509Data>\n");
		writer.write("      <X509SubjectName>");
		// The subject name may contain markup characters, so it goes through the shared escaping
		// routine.
		XSignature.writeEscapedCharData(writer,cert.getSubjectDN().getName());
		writer.write("</X509SubjectName>\n");
		writer.write("      <X509Certificate>\n");
		try{
			byte[] encoded = cert.getEncoded();
			Base64.encode(encoded, 0, encoded.length, writer);
		}catch(CertificateEncodingException cee){
			// Encoding failures are rethrown as IOException, so callers only need to handle write
			// errors.
			throw new IOException("KeyInfo.write(): "+cee);
		}
		writer.write("\n      </X509Certificate>\n");
		writer.write("    </X509Data>\n");
		writer.write("  </KeyInfo>\n");
	}
}
