package cft.isd.ui.view.impl.javafx;

import javafx.scene.paint.Color;

class JavaFxUtil {

    /**
     * A null or malformed colour gives defaultColor.
     */
    static Color hex2rgb(String color, String defaultColor) {
        try {
            return Color.web(color);
        } catch (Throwable ex) {
            return Color.web(defaultColor);
        }
    }
}
