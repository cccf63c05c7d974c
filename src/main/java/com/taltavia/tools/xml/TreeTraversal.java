/*
 * Walks a DOM subtree depth-first without recursion, calling a Visitor's type-specific pre method
 * when it enters each node and its post method when it leaves it. traverse moves by first-child,
 * next-sibling and parent links and stops at the start node, so the start node's siblings and
 * ancestors are not visited. Visitors steer the walk by throwing the two nested exceptions: one
 * skips a node's children, the other ends the whole walk. For <a><b/><c/></a> the calls run pre a,
 * pre b, post b, pre c, post c, post a.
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

/**
 * Traverse DOM tree.
 * Depth-first pre-order traversal.
 */
public class TreeTraversal {
  /**
   * Receives every call made by visitPre and visitPost; set once by the constructor.
   */
  Visitor visitor;

  public TreeTraversal(Visitor v) {visitor = v;}

  /**
   * A node gets its post call only after its whole subtree is done, from one of four post-call
   * sites below. An EndTraversalException from any visitor call is caught at the end and traverse
   * returns normally, with the post calls of still-open ancestors never made; any other exception
   * propagates.
   */
  public void traverse(Node startNode)throws Exception {
    Node nodeVisit, nodeNext;
    nodeVisit = startNode;
    nodeNext = null;
    try {
      while (nodeVisit != null) {

        // Visit this node; skipping its children if the visitor asks so
        try {
          // A ToNextSiblingTraversalException from the pre call leaves nodeNext null, so the node
          // is handled as a leaf: its children are skipped but it still gets its post call.
          visitPre(nodeVisit);
          nodeNext = nodeVisit.getFirstChild();
        } catch (ToNextSiblingTraversalException treeex) { nodeNext = null; }

        // Determine next node to visit
        if (nodeNext == null) { // Node (visited) has no children
          // A start node with no children, or whose children were skipped, ends the walk here; its
          // siblings are not followed.
          if (nodeVisit == startNode) { 
            try{ visitPost(nodeVisit); } catch (ToNextSiblingTraversalException e) {}
            break;
          }
          // A leaf with a following sibling is closed now and that sibling becomes the next node;
          // a ToNextSiblingTraversalException from a post call is ignored here and at the other
          // post-call sites.
          if ((nodeNext = nodeVisit.getNextSibling()) != null) {
            try { visitPost(nodeVisit); } catch (ToNextSiblingTraversalException treeex) {}
          }
        }

        // Climbs from a leaf with no next sibling, closing each node on the way, until an ancestor
        // with a next sibling is found, or the start node is reached, closed and the method
        // returns. If the parent chain ends without meeting the start node, nodeVisit becomes null
        // and the outer loop ends.
        while ( (nodeNext == null) && (nodeVisit != null) ) {
          nodeNext = nodeVisit.getParentNode();
          try { visitPost(nodeVisit); } catch (ToNextSiblingTraversalException treeex) {}
          nodeVisit = nodeNext;
          if (nodeVisit != null) {
            if (nodeVisit != startNode) {
              nodeNext = nodeVisit.getNextSibling();
              if (nodeNext != null) {
                try { visitPost(nodeVisit); } catch (ToNextSiblingTraversalException treeex) {}
              }
            } else {
              try { visitPost(nodeVisit); } catch (ToNextSiblingTraversalException treeex) {}
              return;
            }
          }
        }

        nodeVisit = nodeNext;
      }
    } catch (EndTraversalException e) {}
  }

  /**
   * Dispatches on getNodeType and casts to the matching DOM interface; a type outside the twelve
   * listed constants goes to visitUnknownPre.
   */
  private void visitPre(Node node)throws Exception {
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE: visitor.visitElementPre((Element)node); break;
      case Node.ATTRIBUTE_NODE: visitor.visitAttributePre((Attr)node); break;
      case Node.TEXT_NODE: visitor.visitTextPre((Text)node); break;
      case Node.CDATA_SECTION_NODE: visitor.visitCDATASectionPre((CDATASection)node); break;
      case Node.ENTITY_REFERENCE_NODE: visitor.visitEntityReferencePre((EntityReference)node); break;
      case Node.ENTITY_NODE: visitor.visitEntityPre((Entity)node); break;
      case Node.PROCESSING_INSTRUCTION_NODE: visitor.visitProcessingInstructionPre((ProcessingInstruction)node); break;
      case Node.COMMENT_NODE: visitor.visitCommentPre((Comment)node); break;
      case Node.DOCUMENT_NODE: visitor.visitDocumentPre((Document)node); break;
      // A document type node is always handled as childless: after its pre call the walk skips any
      // children it has.
      case Node.DOCUMENT_TYPE_NODE: visitor.visitDocumentTypePre((DocumentType)node); throw new ToNextSiblingTraversalException();
      case Node.DOCUMENT_FRAGMENT_NODE: visitor.visitDocumentFragmentPre((DocumentFragment)node); break;
      case Node.NOTATION_NODE: visitor.visitNotationPre((Notation)node); break;
      default:{ // probably never get here
        visitor.visitUnknownPre(node);
        break;
      }
    }
  }

  private void visitPost(Node node)throws Exception {
    switch(node.getNodeType()) {
      case Node.ELEMENT_NODE: visitor.visitElementPost((Element)node); break;
      case Node.ATTRIBUTE_NODE: visitor.visitAttributePost((Attr)node); break;
      case Node.TEXT_NODE: visitor.visitTextPost((Text)node); break;
      case Node.CDATA_SECTION_NODE: visitor.visitCDATASectionPost((CDATASection)node); break;
      case Node.ENTITY_REFERENCE_NODE: visitor.visitEntityReferencePost((EntityReference)node); break;
      case Node.ENTITY_NODE: visitor.visitEntityPost((Entity)node); break;
      case Node.PROCESSING_INSTRUCTION_NODE: visitor.visitProcessingInstructionPost((ProcessingInstruction)node); break;
      case Node.COMMENT_NODE: visitor.visitCommentPost((Comment)node); break;
      case Node.DOCUMENT_NODE: visitor.visitDocumentPost((Document)node); break;
      case Node.DOCUMENT_TYPE_NODE: visitor.visitDocumentTypePost((DocumentType)node); break;
      case Node.DOCUMENT_FRAGMENT_NODE: visitor.visitDocumentFragmentPost((DocumentFragment)node); break;
      case Node.NOTATION_NODE: visitor.visitNotationPost((Notation)node); break;
      default: {
        visitor.visitUnknownPost(node);
        break;
      }
    }
  }

  /**
   * Thrown from a pre method to skip the current node's children; thrown from a post method it is
   * swallowed.
   */
  public static class ToNextSiblingTraversalException extends Exception{
    public ToNextSiblingTraversalException(){
      super();
    }

    public ToNextSiblingTraversalException(String msg){
      super(msg);
    }
  }

  /**
   * Thrown from any visitor method to stop the walk; traverse catches it and returns without
   * error.
   */
  public static class EndTraversalException extends Exception{
    public EndTraversalException(){
      super();
    }

    public EndTraversalException(String msg){
      super(msg);
    }
  }
}
