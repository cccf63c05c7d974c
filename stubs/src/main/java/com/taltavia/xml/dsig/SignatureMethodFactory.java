/*
 * Stand-in for the maker's separate com.taltavia.xml.dsig library, written from its callers in
 * cft.isd.sksj (SKSSignatureMethodFactory, AppmodSignatureImpl).
 */
package com.taltavia.xml.dsig;

/**
 * Gives the implementation of an XML-DSig signature method URI.
 */
public interface SignatureMethodFactory {

    SignatureMethod getInstance(String uri);
}
