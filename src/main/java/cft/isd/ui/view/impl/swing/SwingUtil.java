/*
 * Parses colour strings such as "#ED1941", returning the given default when decoding fails for any
 * reason, including null.
 */
package cft.isd.ui.view.impl.swing;

import java.awt.Color;

public class SwingUtil {

    public static Color hex2rgb(String color, Color defaultColor) {
        try {
            return Color.decode(color);
        } catch (Throwable ex) {
            return defaultColor;
        }
    }

}
