package com.taltavia.tools.xdr;

import java.io.IOException;

import org.acplt.oncrpc.XdrAble;

/**
 * Supplies the XdrAble request for a given argument string.
 */
public interface XdrInfo {
    XdrAble getXdrRequest(String argument) throws IOException;
}
