package cft.isd.tools.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Base64;

/**
 * Utils for convert types.
 */
public class ByteUtils {

    /**
     * Convert String format to byte C string format.
     *
     * @param s - string.
     * @return - byte C string.
     * @throws IOException
     */
    public static byte[] string2cbytes(String s) throws IOException {
        // Null input gives null, not a lone terminator.
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Uses the platform default charset. "ab" becomes {0x61, 0x62, 0}.
        baos.write(s.getBytes());
        baos.write(0);
        return baos.toByteArray();
    }

    /**
     * Build a zero-terminated byte array prefixed with the given byte.
     *
     * @param b     - first byte
     * @param value - array
     * @return byte array
     * @throws IOException
     */
    public static byte[] bytes2cbytes(int b, byte[] value) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Only the low 8 bits of b are written. bytes2cbytes(0x31, {9}) gives {0x31, 9, 0}.
        baos.write(b);
        baos.write(value);
        baos.write(0);
        return baos.toByteArray();
    }

    /**
     * Convert char array to byte C string format.
     *
     * @param ca - char array.
     * @return - byte C string.
     * @throws IOException
     */
    public static byte[] charray2cbytes(char[] ca) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStreamWriter w = new OutputStreamWriter(baos);
        w.append(new String(ca));
        // Flush before writing the terminator, otherwise buffered chars would land after the zero.
        w.flush();
        w.close();
        baos.write(0);
        return baos.toByteArray();
    }

    /**
     * Split a signer DN into the native part and the FTCGPKS part, separated by a zero byte.
     *
     * @param dn - signer DN
     * @return String array { native, ftcgpks}
     */
    public static String[] parseFTCGPKSignerDN(byte[] dn) {
        if (dn == null) {
            // Null input yields the literal text "null" in both parts, not an exception.
            return new String[]{"null", "null"};
        }
        int i;
        // Stops at the first zero byte; everything after it, further zeros included, goes into the
        // second part.
        for (i = 0; i < dn.length && dn[i] != 0; i++)
            ;
        // A DN without any zero byte is rejected. A zero in the last position gives an empty
        // second part.
        if (i == dn.length) {
            throw new IllegalArgumentException("DN has not valid format");
        }

        String[] ret = new String[2];

        byte[] _dn = new byte[i];
        System.arraycopy(dn, 0, _dn, 0, _dn.length);
        ret[0] = new String(_dn);

        _dn = new byte[dn.length - (i + 1)];
        System.arraycopy(dn, i + 1, _dn, 0, _dn.length);
        ret[1] = new String(_dn);
        return ret;
    }

    /**
     * Convert byte array to Base64 and add a new line after each 76 characters
     *
     * @param data - byte array.
     * @return string Base64
     */
    public static String getPrintableSignValue(byte[] data) {

        String EOL = System.getProperty("line.separator");
        int CHUNK_LEN = 76;

        StringBuilder builder = new StringBuilder();
        String b64enc = new String(Base64.getEncoder().encode(data));
        // Example: 100 bytes encode to 136 chars, giving lines of 76 and 60, each followed by the
        // separator. Empty data gives "".
        for (int i = 0; i < b64enc.length(); i += CHUNK_LEN) {
            builder.append(b64enc.substring(i, i + (b64enc.length() - i > CHUNK_LEN ? CHUNK_LEN : b64enc.length() - i))).append(EOL);
        }
        return builder.toString();
    }

}
