/*
 * Dialog frame that stacks a content panel above a footer of OK, Cancel and Retry buttons, and
 * routes footer clicks and the Enter key to onOk, onCancel and onRetry. Buttons are addressed by
 * the ids 1, 2 and 4. hideButton, lockButton and setButtonText pass each call to the matching
 * FooterPanel method and ignore any other id. The OK hidden and locked flags and the
 * default-button id are kept here so the Enter handler can decide what to fire.
 */
package cft.isd.ui.view.impl.swing;

import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

class OptionDialog extends GeneralDialog {

	protected JPanel newContentPanel = new JPanel();

	protected FooterPanel footerPanel = new FooterPanel();

	public OptionDialog() {
		super();
	}

	// Button ids: 1 = OK, 2 = Cancel, 4 = Retry
	private int defButton = 1;

	/**
	 * Mirrors the OK button's lock state so Enter skips onOk while it is locked; only
	 * lockButton(1, ...) changes it.
	 */
	private boolean okLocked = false;

	/**
	 * Set once OK is hidden; nothing here clears it, so Enter never fires onOk afterwards.
	 */
	private boolean okHidden = false;

	public void hideButton(final int id) {
		switch (id) {
			case 1:
				footerPanel.hideOkButton(true); okHidden = true; break;
			case 2:
				footerPanel.hideCancelButton(true); break;
			case 4:
				footerPanel.hideRetryButton(true); break;
			default:
				break;
		}
	}

	public void setButtonText(final int id, final String text) {
		switch (id) {
			case 1:
				footerPanel.setTextOkButton(text); break;
			case 2:
				footerPanel.setTextCancelButton(text); break;
			case 4:
				footerPanel.setTextRetryButton(text); break;
			default:
				break;
		}
	}

	public void lockButton(final int id, final boolean lock) {
		switch (id) {
			case 1:
				footerPanel.lockOkButton(lock); okLocked = lock; break;
			case 2:
				footerPanel.lockCancelButton(lock); break;
			case 4:
				footerPanel.lockRetryButton(lock); break;
			default:
				break;
		}
	}

	/**
	 * Any int is stored; ids other than 2 and 4 make Enter behave as OK.
	 */
	public void setDefButton(final int id) {
		defButton = id;
	}

	@Override
	public JPanel getContentPanel() {
		return newContentPanel;
	}

	@Override
	protected void initEvents() {
		super.initEvents();
		// WHEN_IN_FOCUSED_WINDOW makes Enter work wherever focus sits in the dialog. Only the OK
		// path checks the hidden and locked flags; Cancel and Retry fire whatever their state.
		dialog.getRootPane().registerKeyboardAction(e -> {
			switch (defButton) {
				case 1:
					if (!okLocked && !okHidden) onOk(); break;
				case 2:
					onCancel(); break;
				case 4:
					onRetry(); break;
				default:
					if (!okLocked && !okHidden) onOk(); break;
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		footerPanel.setActionHandler(new FooterPanel.ActionHandler() {
			@Override
			public void okClicked() {
				onOk();
			}

			@Override
			public void retryClicked() {
				onRetry();
			}

			@Override
			public void cancelClicked() {
				onCancel();
			}
		});
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		// The outer panel holds newContentPanel above footerPanel; subclasses fill
		// newContentPanel, which getContentPanel() returns.
		final GroupLayout mainPanelLayout = new GroupLayout(contentPanel);
		contentPanel.setLayout(mainPanelLayout);
		mainPanelLayout.setHorizontalGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(newContentPanel)
				.addComponent(footerPanel)
		);
		mainPanelLayout.setVerticalGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						mainPanelLayout.createSequentialGroup()
								.addComponent(newContentPanel)
								.addComponent(footerPanel)
				)
		);
	}
}
