/*
 * Holds the error count and the per-document tokens of one queue signing. With FIELD access, JAXB
 * binds the two fields directly, and the private no-argument constructor gives JAXB an instance to
 * fill.
 */
package cft.isd.sksj.signature;

import cft.isd.sksj.api.ISignedDataList;
import cft.isd.sksj.api.ISignedDataToken;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Results of signing a queue of documents.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SignedDataList implements ISignedDataList {

    private int numOfErrors;

    private SignedDataToken[] signedDataTokens;

    private SignedDataList() {
    }

    public SignedDataList(int numOfErrors, SignedDataToken[] signedDataTokens) {
        this.numOfErrors = numOfErrors;
        this.signedDataTokens = signedDataTokens;
    }

    @Override
    public int getNumOfErrors() {
        return numOfErrors;
    }

    @Override
    public ISignedDataToken[] getSignedDataTokens() {
        // Returns the stored array itself, so changes the caller makes to it show here too.
        return signedDataTokens;
    }
}
