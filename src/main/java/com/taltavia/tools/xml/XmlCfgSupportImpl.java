/*
 * Resolves configuration keys from a Properties object, falling back to XPath lookups in an XML
 * tree that loadProp1 parses and stores in the same Properties under the key "_domTree". loadProp1
 * must run first for XPath keys to resolve; a value found by XPath is written back as a plain
 * property, so later lookups of the same key skip the XPath step.
 */
package com.taltavia.tools.xml;

import com.taltavia.tools.CfgSupport;
import com.taltavia.tools.Syslog;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlCfgSupportImpl implements CfgSupport {
  
  /**
   * Returns null for null arguments, an absent tree, no match, a matched node without a value such
   * as an element, or any exception, which is logged as a warning. Example: with no property
   * "/cfg/port/text()", that path is evaluated with the root element as context node, and a
   * matched value "8080" is stored under that key and returned.
   */
  public String getValue1(Properties p, String path) {
    if (p==null || path==null)
      return null;

    String value = p.getProperty(path);
    if (value != null)
      return value;

    try {
      Node domTree = (Node)p.get("_domTree");
      if (domTree == null)
        return null;
      Node node = XPathAPI.selectSingleNode(domTree, path);
      if (node == null)
        return null;
      value = node.getNodeValue();
      if (value == null)
        return null;
      // Add value to the properties and return it...
      p.setProperty(path, value);
      return value;
    }
    catch (Exception ex) {
      Syslog.wrn("XmlCfgSupport::getValue:" + ex);
    }
    
    return null;
  }

  public void loadProp1(Properties prop, String fname){
    if (fname==null)
      throw new IllegalArgumentException("Invalid cfg file name (NULL).");
    if (prop==null)
      throw new IllegalArgumentException("Invalid propeties (NULL).");

    // Names not ending in ".xml" are ignored; a parse failure logs an error and terminates the JVM
    // with status -1. The root element, not the Document, is what gets stored.
    if (fname.toLowerCase().trim().endsWith(".xml") ){
      try{
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
        factory.setValidating(false);
        factory.setNamespaceAware(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new File(fname));
        prop.put("_domTree", document.getDocumentElement());
      }catch(Exception e){
        Syslog.err("Can't parse XML config file:"+e);
        System.exit(-1);
      } 
    }
  }
}
