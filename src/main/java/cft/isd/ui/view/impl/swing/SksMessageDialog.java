/*
 * Message dialog that shows a read-only block of text inside the content panel, using the shared
 * font and colours with 20-pixel margins. The text is kept in message and copied into the text
 * area when the components are built.
 */
package cft.isd.ui.view.impl.swing;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Dialogue with the ability to set text
 * <p>
 * Warning dangerous code. Be very accurate
 */
public class SksMessageDialog extends SksMainDialog {

	protected String message;

	public SksMessageDialog(final String message, final int messageType, final int optionType) {
		this(message, null, messageType, optionType, null);
	}

	public SksMessageDialog(final String message, final String title, final int messageType, final int optionType) {
		this(message, title, messageType, optionType, null);
	}

	/**
	 * Icon and buttons come from the parent constructor; title and message are set afterwards.
	 */
	public SksMessageDialog(final String message, final String title, final int messageType, final int optionType, @Nullable final Object[] options) {
		super(messageType, optionType, options);

		setTitle(title);
		setMessage(message);
	}

	/**
	 * Only stores the string; it is read when initComponents creates the text area.
	 */
	public void setMessage(final String message) {
		this.message = message;
	}

	/**
	 * Code in this class and in SksMainDialog calls super.getContentPanel(), so their layouts
	 * still reach the inherited panel.
	 */
	@Override
	public JPanel getContentPanel() {
		// Dangerous code
		return null;
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		final JTextArea textArea = new JTextArea();
		// No border, no editing and the content panel's colours make the text area read as plain
		// dialog text.
		textArea.setBorder(BorderFactory.createEmptyBorder());
		textArea.setEditable(false);
		textArea.setText(message);

		textArea.setFont(DLG_CONTENT_FONT);
		textArea.setBackground(DLG_CONTENT_BACKGROUND);
		textArea.setForeground(DLG_CONTENT_FOREGROUND);

		final int textAreaMargin = 20;

		final GroupLayout contentLayout = new GroupLayout(super.getContentPanel());
		super.getContentPanel().setLayout(contentLayout);
		contentLayout.setHorizontalGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(contentLayout.createSequentialGroup()
						.addGroup(
								contentLayout.createSequentialGroup()
										.addGap(textAreaMargin)
										.addComponent(textArea)
										.addGap(textAreaMargin)
						))
				.addGap(0, 0, Short.MAX_VALUE)
		);
		contentLayout.setVerticalGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.CENTER, contentLayout.createSequentialGroup()
						.addGap(textAreaMargin)
						.addComponent(textArea)
						.addGap(textAreaMargin))
				.addGap(0, 0, Short.MAX_VALUE)
		);
	}
}
