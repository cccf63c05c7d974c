/*
 * Stand-in for the SAX parser of IBM's XML parser for Java, which no registry serves: the Xerces
 * SAX parser under the old name (SAX1 Parser and SAX2 XMLReader alike).
 */
package com.ibm.xml.parsers;

public class SAXParser extends org.apache.xerces.parsers.SAXParser {
}
