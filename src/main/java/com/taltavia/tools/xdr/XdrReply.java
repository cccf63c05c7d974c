/*
 * Wraps an XDR-encoded reply with a one-byte status, SUCCESS or FAULT. encode emits the status
 * byte followed by the Base64 text of the XDR bytes. makeReply and the PKCS7 constructor parse
 * that layout back and validate the status through setStatus. As with XdrCall, a parsed reply
 * holds only bytes until init decodes them.
 */
package com.taltavia.tools.xdr;

import com.taltavia.tools.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;

import sun.security.pkcs.PKCS7;

public class XdrReply extends XdrData {

    private byte status;

    public static final byte SUCCESS = 0;
    public static final byte FAULT = 1;

    /**
     * The signed content uses the same layout encode produces. The Base64 part is decoded in the
     * super call, which Java requires to come first, so the status byte is checked only
     * afterwards.
     */
    public XdrReply(PKCS7 pkcs7) throws IOException {
        super(Base64.decode(new String(cutByte(pkcs7.getContentInfo().getContentBytes()))));
        setStatus(pkcs7.getContentInfo().getContentBytes()[0]);
    }

    /**
     * Drops the leading status byte and keeps the rest. For example, 5 input bytes give 4.
     */
    private static byte[] cutByte(byte[] encoded) {
        if (encoded == null || encoded.length < 1) {
            return null;
        }
        byte[] encodedXdr = new byte[encoded.length - 1];
        for (int i = 1; i < encoded.length; i++) {
            encodedXdr[i - 1] = encoded[i];
        }

        return encodedXdr;
    }

    public XdrReply(final XdrAble data, final byte status) throws IOException, OncRpcException {
        super(data);
        this.status = status;
    }

    /**
     * A zero length reads nothing, so the byte-array makeReply then returns null.
     */
    public static XdrReply makeReply(final InputStream is, final int length) throws IOException {
        return makeReply(read(is, length));
    }

    public byte[] encode() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(status);
        baos.write(Base64.encode(getBytes()).getBytes());
        return baos.toByteArray();
    }

    private void setStatus(byte status) throws IOException {
        if (status != SUCCESS && status != FAULT)
            throw new IOException("Wrong XdrReply status : " + status);
        this.status = status;
    }

    public XdrReply(final byte[] obj, final byte status) throws IOException {
        super(obj);
        setStatus(status);
    }

    public byte getStatus() {
        return status;
    }

    public static XdrReply makeReply(final byte[] encoded) throws IOException {
        // Null or empty input yields null instead of an exception, so callers must check the
        // result.
        if (encoded == null || encoded.length < 1) {
            return null;
        }
        byte[] encodedXdr = new byte[encoded.length - 1];
        byte _status = encoded[0];
        for (int i = 1; i < encoded.length; i++) {
            encodedXdr[i - 1] = encoded[i];
        }

        byte[] bytes = Base64.decode(new String(encodedXdr));
        return new XdrReply(bytes, _status);
    }


    /**
     * Returns the class version string.
     *
     * @return Version string.
     */
    public static String classVersion() {
        return "$Id: XdrReply.java,v 1.7 2006/05/25 04:29:09 devuser1 Exp $";
    }
}
