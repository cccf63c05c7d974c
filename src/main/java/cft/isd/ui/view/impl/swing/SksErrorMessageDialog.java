/*
 * Message dialog with the localised ERROR title, warning icon and only the OK button.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;

public class SksErrorMessageDialog extends SksMessageDialog {

	public SksErrorMessageDialog(final String message) {
		super(message, SksLanguage.getBundle().getString("ERROR"), 48, 0, null);
	}

}
