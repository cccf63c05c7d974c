package cft.isd.sksj.api;

/**
 * The documents of a signed queue, in queue order, and how many of them failed.
 */
public interface ISignedDataList {

    int getNumOfErrors();

    ISignedDataToken[] getSignedDataTokens();
}
