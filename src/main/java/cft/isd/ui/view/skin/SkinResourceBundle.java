/*
 * Looks up resources in the img/ folder relative to this class's package, returning either the
 * decoded image or its URL as a string.
 */
package cft.isd.ui.view.skin;

import java.awt.Image;

import javax.imageio.ImageIO;

public class SkinResourceBundle {

	public static Image getImage(String name) {
		try {
			return ImageIO.read(SkinResourceBundle.class.getResource("img/"
					+ name));
		} catch (Throwable e) {
			// A missing resource or unreadable image ends here, so callers get null instead of an
			// exception.
			return null;
		}
	}

	public static String getImageURL(String name) {
		try {
			return SkinResourceBundle.class.getResource("img/" + name)
					.toExternalForm();
		} catch (Throwable e) {
			return null;
		}
	}

}
