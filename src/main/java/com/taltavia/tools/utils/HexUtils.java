package com.taltavia.tools.utils;

import com.taltavia.tools.exceptions.DecoderException;

import org.apache.commons.codec.binary.Hex;

/**
 * Hexadecimal text of bytes and back, on the Hex of commons-codec, with the tools' own
 * DecoderException.
 */
public class HexUtils {

    /** Two lower-case hex digits a byte. */
    public static char[] encodeHex(byte[] data) {
        return Hex.encodeHex(data);
    }

    /**
     * @throws DecoderException on an odd count of characters or a character that is no hex digit
     */
    public static byte[] decodeHex(char[] data) throws DecoderException {
        try {
            return Hex.decodeHex(data);
        } catch (org.apache.commons.codec.DecoderException e) {
            throw new DecoderException(e.getMessage());
        }
    }
}
