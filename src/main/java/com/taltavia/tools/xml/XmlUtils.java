/*
 * Static helpers for reading a DOM: fetching elements by tag name and index, counting them,
 * extracting the first non-blank value under an element, following a delimited path of tag names,
 * logging node types, and serializing a node to a string. Lookups use getElementsByTagName, which
 * searches all descendants in document order, not only direct children. Read failures are logged
 * and turned into null results.
 */
package com.taltavia.tools.xml;

import com.taltavia.tools.AppErr;
import com.taltavia.tools.Syslog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {

  /**
   * Returns the idx-th descendant of the root element named tagName, counting from 0; the root
   * itself is not counted, and an out-of-range idx gives null.
   */
  public static Element getElement(Document doc, String tagName, int idx) {
    Element result = null;
    NodeList rows;
    rows = doc.getDocumentElement().getElementsByTagName(tagName);
    result = (Element) rows.item(idx);
    return result;
  }

  /**
   * Same as getElement but searches below inNode.
   */
  public static Element getSubElement(Element inNode, String tagName, int idx) {
    Element result = null;
    NodeList rows;
    rows = inNode.getElementsByTagName(tagName);
    result = (Element) rows.item(idx);
    return result;
  }

  /**
   * Counts descendants of the root named tagName, so valid idx values for getElement run from 0 to
   * this count minus one.
   */
  public static int getSize(Document doc, String tagName) {
    int result = 0;
    NodeList rows;
    rows = doc.getDocumentElement().getElementsByTagName(tagName);
    result = rows.getLength();
    return result;
  }

  /**
   * Takes the first descendant named tag and returns the trimmed value of its first child whose
   * value is neither null nor blank; element children have null values and are skipped, while
   * comment or CDATA children count. Example: <port> 8080 </port> gives "8080"; no such element or
   * value gives null.
   */
  public static String getValue(Element e, String tag) {
    try {
      NodeList elements = e.getElementsByTagName(tag);

      NodeList nodes = null;
      Node node = elements.item(0);
      if (node != null)
        nodes = node.getChildNodes();

      if (nodes != null)
        for (int i = 0; i < nodes.getLength(); i++) {
          if (nodes.item(i).getNodeValue() == null)
            continue;
          String s = nodes.item(i).getNodeValue().trim();
          if (!s.equals(""))
            if (!s.equals("\r"))
              return s;
        }
    }
    catch (Exception ex) {
      Syslog.err("XmlUtils::getValue:" + ex);
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Level is split on any of the characters in LevelDelim, and each token descends to the first
   * descendant with that name. Example: Level "db/host" with "/" reads the first host inside the
   * first db. A missing intermediate step raises a NullPointerException that is logged and yields
   * null; an empty Level reads e itself.
   */
  public static String getLevelValue(Element e, String Level, String LevelDelim) {
    try {
      StringTokenizer st = new StringTokenizer(Level, LevelDelim);
      Element node = e;
      NodeList elements;
      while (st.hasMoreTokens()) { // handle hierarchy structure
        String nextTag = st.nextToken();
        elements = node.getElementsByTagName(nextTag);
        node = (Element) elements.item(0);
      }
      NodeList nodes = null;
      if (node != null)
        nodes = node.getChildNodes();
      if (nodes != null)
        for (int i = 0; i < nodes.getLength(); i++) {
          if (nodes.item(i).getNodeValue() == null)
            continue;
          String s = nodes.item(i).getNodeValue().trim();
          if (!s.equals(""))
            if (!s.equals("\r"))
              return s;
        }
    }
    catch (Exception ex) {
      Syslog.err("XmlUtils::getLevelValue:" + ex);
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Walks Level like getLevelValue and returns the element reached, or null when the last step is
   * missing or an earlier one fails.
   */
  public static Element getLevelElement(Element e, String Level, String LevelDelim) {
    try {
      StringTokenizer st = new StringTokenizer(Level, LevelDelim);
      Element node = e;
      NodeList elements;
      while (st.hasMoreTokens()) { // handle hierarchy structure
        String nextTag = st.nextToken();
        elements = node.getElementsByTagName(nextTag);
        node = (Element) elements.item(0);
      }
      return node;
    }
    catch (Exception ex) {
      Syslog.err("XmlUtils::getLevelElement:" + ex);
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Logs, for each node, whether it is an Element, then its numeric type and its value.
   */
  public static void printNodeTypes(NodeList rows) {
    Syslog.msg("\tenumerating NodeList (of Elements):");
    Syslog.msg("\tClass\tNT\tNV");
    for(int ri = 0; ri < rows.getLength(); ri++) {
      Node n = rows.item(ri);
        if(n instanceof Element)
          Syslog.msg("\tElement");
        else
          Syslog.msg("\tNode");
        Syslog.msg("\t" + n.getNodeType() + "\t" + n.getNodeValue());
    }
    Syslog.msg("\n");
  }
    
  /**
   * Serializes node by running a ToXMLVisitor over it with TreeTraversal into an in-memory UTF-8
   * buffer; any failure is handed to AppErr and null is returned.
   */
  public static String toXMLString(Node node){
    String result = null;
    try{
    
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Writer writer = new OutputStreamWriter(baos, "UTF8");
  
      TreeTraversal t = new TreeTraversal(new ToXMLVisitor(writer));
      t.traverse(node);  
      // Closing flushes characters still buffered in the OutputStreamWriter; reading the bytes
      // before this would lose them.
      writer.close();
  
      result = new String(baos.toByteArray(), "UTF8");
    }catch(Exception e){
      new AppErr(e, "XmlUtils::toXMLString ERROR!");
    }
    return result;
  }

}
