package com.taltavia.tools.xml.dsig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 Used to generate unique ID
 */
public class IDGenerator {
	int counter = 0;
	String base;

	/**
	 * Constructor for IDGenerator.
	 * 
	 * @param base
	 *            the base from which the ID is generated
	 */
	public IDGenerator(String base) {
		this.base = base;
	}

	/**
	 * Generates a unique ID String.
	 * 
	 * @return returns a unique ID String
	 */
	public String generate() {
		return base + counter++;
	}

	/**
	 * Generates a unique ID String.
	 * 
	 * @return returns a unique ID String
	 */
	public synchronized String generate(Element elem) {
		Document doc = elem.getOwnerDocument();
		String id = base + counter++;
		// Skips ids already used in the element's document; getElementById only sees attributes
		// typed as ID. Example: base "o" with counter 3 gives "o3".
		while (doc.getElementById(id) != null) {
			id = base + counter++;
		}
		return id;
	}
}
