/*
 * Confirmation dialog that shows documents awaiting a signature one at a time, with an HTML view,
 * an attachment box, a warning line and a footer paginator for switching documents. Document 0 is
 * loaded while the components are built; after that, each paginator change loads the document at
 * the new page.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.DocumentInfo;
import cft.isd.ui.view.skin.SkinResourceBundle;

import java.awt.Image;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

class SignatureConfirmDialog extends DocumentInfoHolder {

	private DocumentInfo[] documentsHandle;

	SignatureConfirmDialog(final DocumentInfo[] documentInfos) {
		super(
				SksLanguage.getBundle().getString("TITLE_SIG_CONFIRM"),
				0,
				1,
				new String[]{SksLanguage.getBundle().getString("SIGN"), SksLanguage.getBundle().getString("CANCEL")}
		);
		documentsHandle = documentInfos;
	}

	/**
	 * Returns null for a missing array or an index outside it, e.g. page 3 of two documents.
	 */
	private DocumentInfo getDocInfo(final int num) {
		return (documentsHandle == null || documentsHandle.length <= num || num < 0) ? null : documentsHandle[num];
	}

	@Override
	protected void initEvents() {
		super.initEvents();
		// Without documents the footer paginator is left unconfigured.
		if (documentsHandle == null) return;
		footerPanel.setPaginaterCount(documentsHandle.length);
		// Paginator pages are zero-based, so they match array indices directly.
		footerPanel.setPaginaterActionHandler(() -> loadSceneContent(getDocInfo(footerPanel.getPaginaterCurrentNumber())));
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		final JLabel alertText = new JLabel(SksLanguage.getBundle().getString("SIGN_DOC_ALERT_MSG"));
		final Image alertIcon = SkinResourceBundle.getImage("icon-exclamation.png");
		// The skin icon is scaled to 32 by 32 pixels; if the image is absent the label has no
		// icon.
		alertText.setIcon(alertIcon == null ? null : new ImageIcon(alertIcon.getScaledInstance(32, 32, Image.SCALE_SMOOTH)));
		alertText.setFont(DLG_CONTENT_FONT);
		alertText.setForeground(DLG_CONTENT_FOREGROUND);
		final GroupLayout contentLayout = new GroupLayout(super.getContentPanel());
		super.getContentPanel().setLayout(contentLayout);
		// Only the HTML panel may stretch (minimum 0, maximum Short.MAX_VALUE); the attachment box
		// and warning keep their preferred sizes below it.
		contentLayout.setHorizontalGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(getHtmlPanel(), 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
				.addComponent(super.attachInfoBox)
				.addComponent(alertText));
		contentLayout.setVerticalGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, contentLayout.createSequentialGroup()
						.addComponent(getHtmlPanel(), 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
						.addComponent(super.attachInfoBox)
						.addComponent(alertText)));

		loadSceneContent(getDocInfo(0));
	}

}
