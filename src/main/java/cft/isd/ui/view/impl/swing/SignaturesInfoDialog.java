/*
 * Dialog that shows a single document together with the certificates of its signatures. The HTML
 * view and attachment box come from the parent, and a certificate box built from the given
 * certificate infos sits below them.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.api.DocumentInfo;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

class SignaturesInfoDialog extends DocumentInfoHolder {

	private DocumentInfo documentHandle;
	private CertificateInfo[] certificateInfos;

	public SignaturesInfoDialog(final DocumentInfo documentInfo, final CertificateInfo[] certInfos) {
		super(
				SksLanguage.getBundle().getString("TITLE_SIG_INFOS"),
				64,
				0
		);
		documentHandle = documentInfo;
		certificateInfos = certInfos;
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		final CertificateInfoBox certInfoBox = new CertificateInfoBox(dialog, certificateInfos);
		final GroupLayout contentLayout = new GroupLayout(super.getContentPanel());
		super.getContentPanel().setLayout(contentLayout);
		contentLayout.setHorizontalGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(getHtmlPanel(), 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
				.addComponent(super.attachInfoBox)
				.addComponent(certInfoBox, 0, WIDTH, GroupLayout.PREFERRED_SIZE));
		// Vertically: HTML panel, attachment box, a related-component gap, then the certificate
		// box; only the HTML panel can grow.
		contentLayout.setVerticalGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, contentLayout.createSequentialGroup()
						.addComponent(getHtmlPanel(), 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
						.addComponent(super.attachInfoBox)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(certInfoBox)));
		// Loads the document given to the constructor once the layout is in place.
		loadSceneContent(documentHandle);
	}

}
