package com.taltavia.tools.xml.dsig;

import com.taltavia.tools.xml.sax.SAXEventProducer;

import org.w3c.dom.Node;

/**
 * Describes infosets for signing or verification.
 * 
 * Could be DOM node or SAX event producer.
 * 
 * This is part of some intermediate contract between application and hash and XML Canonicalization algorithms.
 * 
 * @see com.taltavia.tools.xml.dsig.Canonicalizer#canonicalize(Infoset,OutputStream)
 */
public class Infoset {

	final static int T_DOM = 0;
	final static int T_SAX = 1;

	/**
	 * Either T_DOM or T_SAX. Only the matching field, node or eventProducer, is set; the other
	 * stays null.
	 */
	int type;

	Node node;

	SAXEventProducer eventProducer;

	/**
	 * Constructor for Infoset.
	 * 
	 * @param node
	 *            Node of the DOM tree
	 */
	public Infoset(Node node) {
		type = T_DOM;
		this.node = node;
	}

	/**
	 * Constructor for Infoset.
	 * 
	 * @param ep
	 *            SAXEventProducer
	 */
	public Infoset(SAXEventProducer ep) {
		type = T_SAX;
		eventProducer = ep;
	}

	/**
	 * Is this DOM.
	 * 
	 * @return boolean true if this is DOM infoset
	 */
	public boolean isDOM() {
		// When this is false, getNode returns null and getSAX holds the data.
		return type == T_DOM;
	}

	/**
	 * Gets the node.
	 * 
	 * @return Node
	 */
	public Node getNode() {
		return node;
	}

	/**
	 * Gets the event producer.
	 * 
	 * @return SAXEventProducer
	 */
	public SAXEventProducer getSAX() {
		return eventProducer;
	}

}
