package cft.isd.sksj.api;

/**
 * One signed document: its error code (0 when signed) and the signed document.
 */
public interface ISignedDataToken {

    int getError();

    boolean isDisplayable();

    String getSignedData();
}
