/*
 * Writes a signature's KeyInfo block as text to a Writer.
 */
package com.taltavia.tools.xml.dsig;

import java.io.IOException;
import java.io.Writer;

public interface KeyInfoGenerator{
	void write(Writer writer)throws IOException;
}
