/*
 * Base message dialog that turns a numeric message type into a title icon, and a numeric option
 * type into the visible footer buttons, their labels and the Enter default. It then gives the
 * content panel a shared font and colours. The constructors chain down to the (messageType,
 * optionType, options) one, and the titled ones set the title afterwards.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.view.skin.SkinResourceBundle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

import org.jetbrains.annotations.Nullable;

/**
 * SKSMainDialog
 * <p>
 * MAIN dialog
 */
public class SksMainDialog extends OptionDialog {

	protected static final Font DLG_CONTENT_FONT = new Font("Arial", Font.PLAIN, 12);
	protected static final Color DLG_CONTENT_BACKGROUND = new Color(0xf0f0f0);
	protected static final Color DLG_CONTENT_FOREGROUND = new Color(0x454545);

	public SksMainDialog(final int messageType, final int optionType) {
		this(messageType, optionType, null);
	}

	public SksMainDialog(final int messageType, final int optionType, @Nullable final Object[] options) {
		setIcon(messageType);
		setOptions(optionType, options);
	}

	public SksMainDialog(String title, final int messageType, final int optionType) {
		this(title, messageType, optionType, null);
	}

	public SksMainDialog(final String title, final int messageType, final int optionType, @Nullable final Object[] options) {
		this(messageType, optionType, options);
		setTitle(title);
	}

	/**
	 * 48 gives the warning icon, 64 information and 32 question; any other type clears the title
	 * icon.
	 */
	protected void setIcon(final int messageType) {
		Image iconTitle;
		switch (messageType) {
			case 48:
				iconTitle = SkinResourceBundle.getImage("icon-warning.png");
				break;
			case 64:
				iconTitle = SkinResourceBundle.getImage("icon-information.png");
				break;
			case 32:
				iconTitle = SkinResourceBundle.getImage("icon-question.png");
				break;
			default:
				iconTitle = null;
				break;
		}
		setTitleIcon(iconTitle);
	}

	// Button ids: 1 = OK, 2 = Cancel, 4 = Retry
	protected void setOptions(final int optionType, @Nullable final Object[] options) {
		// Type 0 leaves only OK, type 1 OK and Cancel, and type 5 Retry and Cancel with Enter
		// mapped to Retry; other types keep all three.
		switch (optionType) {
			case 0:
				hideButton(4);
				hideButton(2);
				break;
			case 1:
				hideButton(4);
				break;
			case 5:
				hideButton(1);
				setDefButton(4);
				break;
			default:
				break;
		}
		// Labels follow button order per type: for type 1, {"Sign", "Cancel"} renames OK and
		// Cancel, while the default case reads OK, Retry, Cancel. Null or absent entries keep the
		// current text, and type 0 reads only the first entry.
		if (options == null || options.length == 0) return;
		switch (optionType) {
			case 0:
				if (options[0] != null)
					setButtonText(1, "" + options[0]);
				break;
			case 1:
				if (options[0] != null)
					setButtonText(1, "" + options[0]);
				if (options.length > 1 && options[1] != null)
					setButtonText(2, "" + options[1]);
				break;
			case 5:
				if (options[0] != null)
					setButtonText(4, "" + options[0]);
				if (options.length > 1 && options[1] != null)
					setButtonText(2, "" + options[1]);
				break;
			default:
				if (options[0] != null)
					setButtonText(1, "" + options[0]);
				if (options.length > 1 && options[1] != null)
					setButtonText(4, "" + options[1]);
				if (options.length > 2 && options[2] != null)
					setButtonText(2, "" + options[2]);
				break;
		}
	}

	@Override
	protected void initComponents() {
		// The parent builds the layout first; the styling then goes on the same panel that
		// subclasses fill.
		super.initComponents();
		super.getContentPanel().setFont(DLG_CONTENT_FONT);
		super.getContentPanel().setBackground(DLG_CONTENT_BACKGROUND);
		super.getContentPanel().setForeground(DLG_CONTENT_FOREGROUND);
	}

}
