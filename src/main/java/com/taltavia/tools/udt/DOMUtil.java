/*
 * Static helpers for reading W3C DOM trees. They collect text content, resolve a namespace prefix
 * by walking up the ancestors' xmlns attributes, and step through children and siblings. Entity
 * reference nodes are treated as transparent: their children are visited in place of the
 * reference. getFirstChildElement is built on getFirstChild2 and getNextSibling2. getValue and
 * getChildElementsByTagName match only direct children by node name. Serialization is handed to
 * XmlUtils.
 */
package com.taltavia.tools.udt;

import com.taltavia.tools.Syslog;
import com.taltavia.tools.utils.XmlUtils;

import java.io.Writer;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMUtil {


    public DOMUtil() {
	super();
    }

    public static final String S_XMLNS =
	"xmlns";

    /**
     * Returned by getNamespaceForPrefix for the reserved "xml" prefix, which never needs a
     * declaration.
     */
    public static final String S_XMLNAMESPACEURI =
	"http://www.w3.org/XML/1998/namespace"; 

  // returns the string value of the element
  public static String getStringValue( Element elem ) {
    StringBuffer buf = new StringBuffer() ;
    // Recursion appends text in document order. Attributes, comments and processing instructions
    // add nothing, because the switch has no case for them.
    getStringValue0( elem, buf ) ;
    return new String(buf) ;
  }

  // collects text and CDATA content, descending into elements and entity references
  private static void getStringValue0( Node n, StringBuffer buf ) {
    switch ( n.getNodeType() ) {
    case Node.ELEMENT_NODE:
    case Node.ENTITY_REFERENCE_NODE:
      {
	Node ch ;
	ch = n.getFirstChild() ;
	for ( ; ch!=null ; ch = ch.getNextSibling() ) {
	  getStringValue0( ch, buf ) ;
	}

	break ;
      }

    case Node.TEXT_NODE:
    case Node.CDATA_SECTION_NODE:
      {
	buf.append( n.getNodeValue() ) ;
	break ;
      }
    }
  }

  public static String getNamespace( Element el ) {
   String name = el.getNodeName();
   int index = name.indexOf(':');
   // An index of 0 or below means there is no colon, or a leading one, and the default namespace
   // is used. For example, "soap:Body" looks up "soap" and "Body" looks up "". An empty resolved
   // URI becomes null, so an undeclared prefix and xmlns="" both give null.
   String prefix = index <= 0 ? "" : name.substring(0, index);
   String uri = getNamespaceForPrefix(prefix, el);
   if( uri == null || uri.length() == 0 ) {
       uri = null;
   }
    return uri;
  }


  public static String getNamespaceForPrefix(String prefix, Node current) {

    if( prefix.equals("xml"))
      return DOMUtil.S_XMLNAMESPACEURI;

    // For the "xmlns" prefix the method returns the string "xmlns" itself, not a URI.
    if( prefix.equals("xmlns") )
      return prefix;

    // The default namespace is declared by a bare xmlns attribute, and a named prefix by
    // xmlns:prefix.
    String attributeName = prefix.length() == 0 ? "xmlns" :
                         "xmlns:" + prefix;

    Node  attr;
    int   type;
    Node element = current;

    do {
      // Nodes with no attributes skip the lookup. Otherwise the node is treated as an Element to
      // read the declaration.
      attr = (element.getAttributes().getLength() == 0) ? null :
        ((Element)element).getAttributeNode(attributeName);
      if( attr != null ) {
        return attr.getNodeValue();
      }
    
      do {

        // The climb passes over entity reference ancestors, so a declaration on the element
        // enclosing the reference still applies.
        element = element.getParentNode();
        if( element == null ) {
         // Reaching the top without a declaration gives "" (no namespace) for the default prefix
         // but null for a named one. The same split applies below when a non-element ancestor such
         // as the Document is reached.
         return attributeName.equals("xmlns") ? "" : null;
        }

        type = element.getNodeType();

      } while( type == Node.ENTITY_REFERENCE_NODE ); 

      if( type != Node.ELEMENT_NODE ) {
      	  return attributeName.equals("xmlns") ? "" : null;
      }


    } while( element != null );

    return null;
  }

  
  public static String getLocalPart( Element el ) {
    String name = el.getNodeName();
    int index = name.indexOf(':');
    // Names without a colon are returned as they are. Otherwise the text after the first colon is
    // returned, interned, so "soap:Body" gives "Body".
    return index < 0 ? name : name.substring(index + 1).intern(); 
  }

  // ignore entity references
  public static Node getPreviousSibling2( Node node ) {
    Node ret;

    ret = node.getPreviousSibling() ;
    if( ret != null ) {

      // If the previous sibling is an entity reference, the loop descends to its last child,
      // repeatedly. An empty reference is skipped by recursing from it.
      while(true) {
        int type = ret.getNodeType();
        if( type != Node.ENTITY_REFERENCE_NODE )
          break;
        Node last = ret.getLastChild();
        if( last == null ) {
          ret = getPreviousSibling2( ret ); 
          return ret;
        }
         ret = last;
      }

      return ret;
    }

    Node parent = node.getParentNode();
    if( parent == null ) {
      return null;
    } 

     // With no previous sibling, a node inside an entity reference continues from the reference's
     // own previous sibling. Any other parent means the node is first, so the result is null.
     ret = (parent.getNodeType() == Node.ENTITY_REFERENCE_NODE) ? 
			 getPreviousSibling2( parent ) :
			 null;

    return ret;
  }

  // ignore entity references
  public static Node getNextSibling2( Node node ) {
    Node ret;
    ret = node.getNextSibling();
    if( ret!=null ) {
 
      // Mirrors getPreviousSibling2, descending through entity references via their first
      // children.
      while(true) {
        int type = ret.getNodeType();
        if( type != Node.ENTITY_REFERENCE_NODE )
          break;
        Node first = ret.getFirstChild();
        if( first == null ) {
          ret = getNextSibling2( ret );
          return ret;
        }
        
        ret = first;
      }

      return ret;
    }

    Node parent = node.getParentNode();
    if( parent == null )
      return null;

    ret = ( parent.getNodeType()==Node.ENTITY_REFERENCE_NODE ) ?
				 getNextSibling2( parent ) :
				 null;

    return ret;
  }

  // first child, descending into entity references
  public static Node getFirstChild2( Node node ) {
    for( Node ret = node.getFirstChild(); ret!=null ;) {

      switch( ret.getNodeType() ) {
        case Node.ENTITY_REFERENCE_NODE:
          Node first = ret.getFirstChild();
          if( first == null ) {
            // An empty entity reference is skipped to whatever follows it, which may be null.
            ret = getNextSibling2( ret );
            return ret; 
          }
          ret = first;
	  break;

	default:
	  return ret;
      }
    }

    return null;
  }

  // last child, descending into entity references; empty entity references are skipped
 public static Node getLastWithoutReference( Node node ) {

   Node ret = node.getLastChild(); 

   while( ret!=null && ret.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
	Node last = ret.getLastChild() ;
	if( last == null ) {
	   // An empty trailing reference is replaced by the node before it. The loop then stops
	   // without examining that node further.
	   ret = getPreviousSibling2( ret ) ;
	   break;
	 }

	 ret = last ;

    }

    return ret ;
  }



    public static String getLocalPart(Node node) {
	 String name = node.getNodeName();
	 int index = name.indexOf(':');
	 return index < 0 ? name : name.substring(index + 1).intern(); 
    }

    public static String toString(Node node) {
      return XmlUtils.nodeToStringMemoryOptimized(node);
    }

    /**
     * Finds the first direct child whose node name equals tagName and concatenates the trimmed,
     * non-blank values of that child's own children. For example, children "  ab \n" and "cd" give
     * "abcd". Element children have null values and are skipped. The result is null on no match,
     * no text, or any exception, which is logged.
     */
    public static String getValue(Element e, String tagName) {
	String s = null;
	try {
	    if(e == null || tagName == null)
		return null;

	    NodeList nodes = null;
	    NodeList elements = e.getChildNodes();
	    Node node = null;
	    for (int i = 0; i < elements.getLength(); i++) {
		if (tagName.equals(elements.item(i).getNodeName())) {
		    node = elements.item(i);
		    break;
		}
	    }
	    
	    if(node != null)
		nodes = node.getChildNodes();
	    if(nodes == null)
		return null;

	    for (int i = 0; i < nodes.getLength(); i++) {
		String tmp = nodes.item(i).getNodeValue();
		if (tmp != null) {
		    tmp = tmp.trim();
		    if (!"".equals(tmp) && !"\r".equals(tmp))
			s = (s == null) ? tmp : s+tmp;
		}
	    }
	} catch(Exception ex) {
	    Syslog.err("DOMUtil::getValue: "+ex);
	    ex.printStackTrace();
	    s = null;
	    return s;
	}

	return s;
    }

    public static void write(Writer writer, Node node) throws TransformerException {
      XmlUtils.write( writer, node );
    }

    public static Node getFirstChildElement( Node node ) {
	// Uses the entity-transparent navigation, so an element inside an entity reference counts as a
	// child. The result is null when there is no element child.
	for (Node ch = getFirstChild2(node); ch != null; ch = getNextSibling2( ch ) ) {
	    if ( ch.getNodeType() == Node.ELEMENT_NODE )
		return ch;
	}
	return null;
    }

    /**
     * Only direct children are checked, and entity references are not entered. The names must
     * match as written, prefix included. The result is an empty list when nothing matches, and
     * null only for null arguments.
     */
    public static NodeList getChildElementsByTagName( Element e, String tagName ) {
	NodeListImpl nodes = null;
	Node node = null;
	if(e == null || tagName == null)
	    return null;

	nodes = new NodeListImpl();
	NodeList elements = e.getChildNodes();
	for (int i = 0; i < elements.getLength(); i++) {
	    if (tagName.equals(elements.item(i).getNodeName())) {
		node = elements.item(i);
		nodes.add(node);
	    }
	}

	return nodes;
    }
}
