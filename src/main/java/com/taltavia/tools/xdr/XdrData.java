/*
 * Base class holding one XDR payload both as an XdrAble and as its encoded bytes. Built from an
 * XdrAble, it encodes immediately; built from raw bytes, xdrAble stays null until init decodes the
 * bytes into a caller-supplied skeleton. Strings are encoded and decoded with the charset from the
 * xdrCharset setting, which defaults to UTF8. Subclasses add their own wire framing in encode and
 * use read to pull a fixed number of bytes from a stream.
 */
package com.taltavia.tools.xdr;

import com.taltavia.tools.Base64;
import com.taltavia.tools.Cfg;
import com.taltavia.tools.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrBufferDecodingStream;

public abstract class XdrData {

    protected XdrAble xdrAble;
    protected byte[] xdrBytes;

    protected final String enc = Cfg.getProperty("xdrCharset", "UTF8");

    protected XdrData(final XdrAble data) throws IOException, OncRpcException {
        xdrAble = data;
        // 1024 is only the initial capacity of the underlying ByteArrayOutputStream, so larger
        // payloads still encode.
        XdrArrayEncodingStream xdrStream = new XdrArrayEncodingStream(1024);
        if (StringUtils.isNotEmpty(enc)) xdrStream.setCharacterEncoding(enc);
        xdrStream.beginEncoding(null, 0);
        xdrAble.xdrEncode(xdrStream);
        xdrStream.endEncoding();
        xdrStream.close();
        xdrBytes = xdrStream.getXdrData();
    }

    protected XdrData(final byte[] obj) {
        xdrBytes = obj;
    }

    /**
     * Returns the Base64 text of the XDR bytes as bytes in the platform default charset, without
     * any subclass framing.
     */
    public byte[] encodeXdrAble() {
        return Base64.encode(xdrBytes).getBytes();
    }

    public abstract byte[] encode() throws IOException;

    public XdrAble getXdrAble() {
        return xdrAble;
    }

    public byte[] getBytes() {
        return xdrBytes;
    }

    public void init(XdrAble skeleton) throws IOException, OncRpcException {
        // An instance without bytes leaves the skeleton untouched and keeps its current xdrAble.
        if (xdrBytes == null) return;
        XdrBufferDecodingStream ds = new XdrBufferDecodingStream(xdrBytes);
        if (StringUtils.isNotEmpty(enc)) ds.setCharacterEncoding(enc);
        ds.beginDecoding();
        skeleton.xdrDecode(ds);
        ds.endDecoding();
        // After this, getXdrAble returns the filled-in skeleton.
        xdrAble = skeleton;
    }

    /**
     * Loops until exactly length bytes arrive. For example, 10000 bytes come in reads of at most
     * 4096, 4096 and 1808. A zero or negative length returns an empty array.
     */
    protected static byte[] read(final InputStream is, int length) throws IOException {
        byte[] data = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(0, Math.min(length, data.length)));

        int i = 0;
        while (length > 0) {
            i = is.read(data, 0, Math.min(data.length, length));
            if (i < 0) {
                throw new EOFException("Unexpected end of stream, " + length + " bytes missing");
            }
            baos.write(data, 0, i);
            length -= i;
        }
        baos.flush();
        baos.close();
        return baos.toByteArray();
    }

    /**
     * Returns the class version string.
     *
     * @return Version string.
     */
    public static String classVersion() {
        return "$Id: XdrData.java,v 1.9 2009/05/14 03:26:57 devuser3 Exp $";
    }

    public String toString() {
        return new StringBuffer()
                .append("XdrData{")
                .append("xdrAble=").append(xdrAble)
                .append(", bytes=").append(xdrBytes != null ? Base64.encode(xdrBytes) : "null")
                .append("}")
                .toString();
    }

}
