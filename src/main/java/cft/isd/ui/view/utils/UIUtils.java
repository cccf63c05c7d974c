package cft.isd.ui.view.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;

/**
 * Text forms of dates and bytes for the view. A null argument gives null.
 */
public class UIUtils {

    public static String makeShortDate(Date date) {
        return date == null ? null : new SimpleDateFormat("dd.MM.yyyy").format(date);
    }

    public static String makeFormattedDate(Date date) {
        return date == null ? null : new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date);
    }

    /**
     * Upper-case hex with no separators, e.g. {0x0a, 0xff} gives "0AFF".
     */
    public static String encodeHex(byte[] bytes) {
        return bytes == null ? null : HexFormat.of().withUpperCase().formatHex(bytes);
    }

    public static boolean isWinOS() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
