/*
 * One document's signing result. JAXB reads and writes its three fields directly because access is
 * FIELD, and the private no-argument constructor serves unmarshalling.
 */
package cft.isd.sksj.signature;

import cft.isd.sksj.api.ISignedDataToken;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Result of signing one document: error 0 and the signed document, or the error code and null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SignedDataToken implements ISignedDataToken {

    /**
     * SKSJXmlSignature.signSingle treats any nonzero value here, or a null signedData, as failure.
     */
    private int error;

    private boolean displayable;

    private String signedData;

    private SignedDataToken() {
    }

    public SignedDataToken(int error, boolean displayable, String signedData) {
        this.error = error;
        this.displayable = displayable;
        this.signedData = signedData;
    }

    @Override
    public int getError() {
        return error;
    }

    @Override
    public boolean isDisplayable() {
        return displayable;
    }

    @Override
    public String getSignedData() {
        return signedData;
    }
}
