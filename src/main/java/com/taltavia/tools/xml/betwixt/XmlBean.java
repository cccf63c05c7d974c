/*
 * Declares one contract: implementers report their qualified name as a string.
 */
package com.taltavia.tools.xml.betwixt;

public interface XmlBean {
    public String getQualifiedName();
}
