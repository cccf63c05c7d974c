/*
 * Minimal NodeList backed by a Vector and filled with add. An index outside 0..getLength()-1
 * throws ArrayIndexOutOfBoundsException from the Vector.
 */
package com.taltavia.tools.udt;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class NodeListImpl implements NodeList {
    private Vector v = new Vector();

    public void add(Node node) {
	v.add(node);
    }

    public Node item(int index) {
	return (Node)v.get(index);
    }

    public int getLength() {
	return v.size();
    }
}
