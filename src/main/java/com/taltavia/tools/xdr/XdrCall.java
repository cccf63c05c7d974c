/*
 * Wraps an XDR-encoded request together with its RpcInfo and converts it to and from a byte form.
 * encode writes the program, version and procedure as three 8-byte big-endian longs, followed by
 * the Base64 text of the XDR bytes, and makeCall parses that same layout back. A parsed call holds
 * only raw bytes, so callers pass a skeleton to XdrData.init to rebuild the XdrAble.
 */
package com.taltavia.tools.xdr;

import com.taltavia.tools.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;

public class XdrCall extends XdrData {
    private RpcInfo rpcInfo;

    public XdrCall(final XdrAble data, final RpcInfo info) throws IOException, OncRpcException {
        super(data);
        rpcInfo = info;
    }

    /**
     * The header written here is always 24 bytes, and makeCall relies on that fixed size to find
     * where the Base64 text starts.
     */
    public byte[] encode() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(baos);
        o.writeLong(getProgram());
        o.writeLong(getVersion());
        o.writeLong(getProcedure());
        o.write(Base64.encode(getBytes()).getBytes());
        return baos.toByteArray();
    }

    protected XdrCall(final byte[] obj, final RpcInfo info) {
        super(obj);
        // Rejects a null info because the program, version and procedure getters dereference it.
        if (info == null) throw new IllegalArgumentException("RpcInfo is null");
        this.rpcInfo = info;
    }

    public static XdrCall makeCall(final byte[] encoded) throws IOException {
        // 24 bytes is three longs of 8 bytes each, in the order encode writes them.
        byte[] rpcInfo = new byte[24];

        if (encoded == null || encoded.length < rpcInfo.length) {
            throw new IOException("Encoded XdrCall is too short");
        }

        for (int j = 0; j < rpcInfo.length; j++) {
            rpcInfo[j] = encoded[j];
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(rpcInfo);
        DataInputStream s = new DataInputStream(bais);

        long program = s.readLong();
        long version = s.readLong();
        long procedure = s.readLong();

        // Everything after the header is treated as Base64 text, turned into a String with the
        // platform default charset. An input of exactly 24 bytes leaves an empty remainder.
        byte[] xdrAbleEncodedBytes = new byte[encoded.length - 24];
        for (int j = 0; j < xdrAbleEncodedBytes.length; j++) {
            xdrAbleEncodedBytes[j] = encoded[j + 24];
        }

        // expects base64 encoded data
        byte[] decoded = Base64.decode(new String(xdrAbleEncodedBytes));
        return new XdrCall(decoded, new RpcInfo(program, version, procedure));
    }

    /**
     * Reads exactly length bytes from the stream first, and fails with EOFException if the stream
     * ends early.
     */
    public static XdrCall makeCall(final InputStream is, final int length) throws IOException {
        return makeCall(read(is, length));
    }

    public long getProgram() {
        return rpcInfo.getProgram();
    }

    public long getVersion() {
        return rpcInfo.getVersion();
    }

    public long getProcedure() {
        return rpcInfo.getProcedure();
    }


    /**
     * Returns the class version string.
     *
     * @return Version string.
     */
    public static String classVersion() {
        return "$Id: XdrCall.java,v 1.6 2007/06/06 09:50:40 devuser2 Exp $";
    }
}
