/*
 * Keeps the title background and foreground values as static strings shared by every caller,
 * starting from fixed defaults, so a getter never returns null.
 */
package cft.isd.ui.view.skin;

import cft.isd.ui.view.api.SkinEditor;

public class SkinManager implements SkinEditor {

	private static String titleBackgroundColor = "#ED1941";
	private static String titleForegroundColor = "#EFEFEF";

	public static String getTitleBackground() {
		return titleBackgroundColor;
	}

	public static void setTitleBackground(String title) {
		// A null argument leaves the current value unchanged instead of clearing it.
		if (title != null) {
			titleBackgroundColor = title;
		}
	}

	public static String getTitleForeground() {
		return titleForegroundColor;
	}

	public static void setTitleForeground(String title) {
		if (title != null) {
			titleForegroundColor = title;
		}
	}
}
