package com.taltavia.tools.xdr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * XDR encoder that writes into a growable in-memory array. getXdrData returns a copy of everything
 * written so far.
 */
public class XdrArrayEncodingStream extends XdrEncodingStream {

    /**
     * Array of four bytes, used by xdrEncodeOpaque() for padding.
     */
    private static final byte[] paddingZeros = {0, 0, 0, 0};
    private ByteArrayOutputStream byteArray;

    public XdrArrayEncodingStream(int bufferSize) {
        super();
        // The size is only the initial capacity. It must be a non-negative multiple of four
        // because XDR works in four-byte units.
        if (((bufferSize & 0x03) != 0) || (bufferSize < 0)) {
            throw new IllegalArgumentException("size of buffer must be a multiple of four and must not be negative");
        }
        byteArray = new ByteArrayOutputStream(bufferSize);
    }

    public XdrArrayEncodingStream(byte[] buffer) {
        super();
        if ((buffer.length & 0x03) != 0) {
            throw new IllegalArgumentException("size of buffer must be a multiple of four");
        }
        byteArray = new ByteArrayOutputStream(buffer.length);
    }

    public int getXdrLength() {
        return byteArray.size();
    }

    public byte[] getXdrData() {
        return byteArray.toByteArray();
    }

    public void endEncoding() throws OncRpcException, IOException {
        byteArray.flush();
    }

    public void close() throws OncRpcException, IOException {
        byteArray.close();
    }

    /**
     * Big-endian order, as XDR requires: 0x01020304 is written as 01 02 03 04.
     */
    public void xdrEncodeInt(int value) throws OncRpcException, IOException {
        byteArray.write((byte) (value >>> 24));
        byteArray.write((byte) (value >>> 16));
        byteArray.write((byte) (value >>> 8));
        byteArray.write((byte) value);
    }

    /**
     * XDR encode an opaque object, padded with zeros to a multiple of four bytes.
     *
     * @param value  the opaque object to encode.
     * @param offset start offset in the value array.
     * @param length number of bytes to encode.
     * @throws OncRpcException if an ONC/RPC error occurs.
     * @throws IOException     if an I/O error occurs.
     */
    public void xdrEncodeOpaque(byte[] value, int offset, int length) throws OncRpcException, IOException {
        int valueCount = length;

        // First find out how many padding bytes will be needed
        int padding = (4 - (valueCount & 3)) & 3; // only padding of 0..3 allowed

        // Only the bytes and the padding are written, with no length prefix. If offset plus length
        // runs past the array, arraycopy throws before anything is written.
        byte[] desinationArray = new byte[length];
        System.arraycopy(value, offset, desinationArray, 0, length);

        byteArray.write(desinationArray);

        if (padding != 0) { // pad
            byte[] addon = new byte[padding];
            System.arraycopy(paddingZeros, 0, addon, 0, padding);
            byteArray.write(addon);
        }
    }


    /**
     * Returns the class version string.
     *
     * @return Version string.
     */
    public static String classVersion() {
        return "$Id: XdrArrayEncodingStream.java,v 1.2 2005/06/16 04:41:18 devuser1 Exp $";
    }

}
