/*
 * Declares a pre and a post callback for each DOM node type that TreeTraversal distinguishes, plus
 * one pair for unrecognized types. TreeTraversal casts the node to the parameter type, calls the
 * pre method on entering it and the post method once all its descendants are finished.
 */
package com.taltavia.tools.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public interface Visitor {
  /**
   * Throwing TreeTraversal.ToNextSiblingTraversalException from a pre method skips the node's
   * children, and TreeTraversal.EndTraversalException from any method ends the walk; the throws
   * clause permits both.
   */
  void visitElementPre(Element e)throws Exception;
  void visitElementPost(Element e)throws Exception;
  /**
   * Attributes are not DOM children of elements, so TreeTraversal reaches this only when an Attr
   * is the start node.
   */
  void visitAttributePre(Attr a)throws Exception;
  void visitAttributePost(Attr a)throws Exception;
  void visitTextPre(Text e)throws Exception;
  void visitTextPost(Text e)throws Exception;
  void visitCDATASectionPre(CDATASection e)throws Exception;
  void visitCDATASectionPost(CDATASection e)throws Exception;
  void visitEntityReferencePre(EntityReference e)throws Exception;
  void visitEntityReferencePost(EntityReference e)throws Exception;
  void visitEntityPre(Entity e)throws Exception;
  void visitEntityPost(Entity e)throws Exception;
  void visitProcessingInstructionPre(ProcessingInstruction e)throws Exception;
  void visitProcessingInstructionPost(ProcessingInstruction e)throws Exception;
  void visitCommentPre(Comment e)throws Exception;
  void visitCommentPost(Comment e)throws Exception;
  void visitDocumentPre(Document e)throws Exception;
  void visitDocumentPost(Document e)throws Exception;
  /**
   * TreeTraversal never visits the children of a document type node, whatever this method does.
   */
  void visitDocumentTypePre(DocumentType e)throws Exception;
  void visitDocumentTypePost(DocumentType e)throws Exception;
  void visitDocumentFragmentPre(DocumentFragment e)throws Exception;
  void visitDocumentFragmentPost(DocumentFragment e)throws Exception;
  void visitNotationPre(Notation e)throws Exception;
  void visitNotationPost(Notation e)throws Exception;
  /**
   * Receives nodes whose type matches none of the other callbacks.
   */
  void visitUnknownPre(Node n)throws Exception;
  void visitUnknownPost(Node n)throws Exception;
}
