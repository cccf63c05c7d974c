/*
 * Builds a two-tab, read-only certificate viewer from a CertificateInfo. The constructor copies
 * the values it needs into fields and assembles the label/value rows. initComponents later turns
 * those fields into Swing components, so it depends on the constructor having assigned info,
 * status and the text fields first. The first tab shows status, subject, issuer and validity
 * dates. The second tab shows the row table above a text area that echoes the full value of
 * whichever row is selected.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.base.EmptyCertInfo;
import cft.isd.ui.view.utils.UIUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

class CertificateInfoDialog extends SksMainDialog {

    /**
     * Shared bold font for the section labels on both tabs; values use a plain Arial 12 font
     * created in makeTextArea and for the table.
     */
    private static final Font DLG_CONTENT_BOLD_FONT = new Font("Arial", Font.BOLD, 12);

    /**
     * Resolved once from the certificate's status id in the constructor; initComponents takes both
     * the label icon and the status text from it.
     */
    private CERTIFICATE_STATUS status;

    /**
     * Table data with one {localized label, value} pair per certificate attribute, in display
     * order; values may be null, and the selection listener turns a null into an empty detail
     * text.
     */
    private String[][] info;

    private String subjectCN;

    private String issuerCN;

    /**
     * Short-date forms used only on the first tab, while the table rows use
     * UIUtils.makeFormattedDate on the same dates.
     */
    private String dateFrom;

    private String dateTo;

    /**
     * Full key text kept outside the table because the key row only shows algorithm and size; the
     * selection listener shows this value instead of the cell when that row is picked.
     */
    private String publicKey;

    public CertificateInfoDialog(final CertificateInfo certInfo) {
        super(SksLanguage.getBundle().getString("TITLE_CERT_INFO"), 0, 0);
        // A null argument is replaced by an EmptyCertInfo, so every getter call below runs on a
        // non-null object.
        final CertificateInfo effectiveCertInfo = certInfo == null ? new EmptyCertInfo() : certInfo;
        subjectCN = effectiveCertInfo.getSubjectCN();
        issuerCN = effectiveCertInfo.getIssuerCN();
        dateFrom = UIUtils.makeShortDate(effectiveCertInfo.getDateFrom());
        dateTo = UIUtils.makeShortDate(effectiveCertInfo.getDateTo());
        publicKey = effectiveCertInfo.getPublicKey();
        List<String[]> list = new ArrayList<>();

        final SksLanguageBundle langBundle = SksLanguage.getBundle();

        // The order of these adds fixes the table row order; the listener finds the key row by its
        // label text, not by index, so reordering rows does not break it.
        list.add(new String[]{langBundle.getString("CRT_INFO_VERSION"), makeVersionField(effectiveCertInfo.getVersion())});
        list.add(new String[]{langBundle.getString("CRT_INFO_SERIAL"), effectiveCertInfo.getSerial()});
        list.add(new String[]{langBundle.getString("CRT_INFO_SGN_ALG"), effectiveCertInfo.getSignatureAlgorithm()});
        list.add(new String[]{langBundle.getString("CRT_INFO_ISSUER_DN"), effectiveCertInfo.getIssuerDN()});
        list.add(new String[]{langBundle.getString("CRT_INFO_SUBJECT_DN"), effectiveCertInfo.getSubjectDN()});
        list.add(new String[]{langBundle.getString("CRT_INFO_DATE_FROM"), UIUtils.makeFormattedDate(effectiveCertInfo.getDateFrom())});
        list.add(new String[]{langBundle.getString("CRT_INFO_DATE_TO"), UIUtils.makeFormattedDate(effectiveCertInfo.getDateTo())});
        // Example: algorithm "RSA" and length "2048" give the cell text "RSA (2048 Bits)", while
        // the raw key goes to the publicKey field.
        list.add(new String[]{langBundle.getString("CRT_INFO_KEY"), makePublicKeyField(effectiveCertInfo.getPublicKeyAlgorithm(), effectiveCertInfo.getPublicKeyLength())});
        list.add(new String[]{langBundle.getString("CRT_INFO_SUBJECT_KEY_ID"), effectiveCertInfo.getSubjectKeyId()});
        list.add(new String[]{langBundle.getString("CRT_INFO_FINGER_PRINT_ALGORITHM"), effectiveCertInfo.getFingerPrintAlgorithm()});
        list.add(new String[]{langBundle.getString("CRT_INFO_FINGER_PRINT"), effectiveCertInfo.getFingerPrint()});

        // Passing a zero-length array lets toArray allocate a String[][] of the list's size, here
        // 11 rows.
        info = list.toArray(new String[0][]);
        status = CERTIFICATE_STATUS.getStatus(effectiveCertInfo.getStatusId());
    }

    /**
     * Prefixes "V" to the version, e.g. "3" becomes "V3"; null stays null so the cell stays blank
     * instead of showing "Vnull".
     */
    private String makeVersionField(String text) {
        return text != null ? "V" + text : null;
    }

    /**
     * Each part is dropped when null or empty: ("RSA", "2048") gives "RSA (2048 Bits)", ("RSA",
     * null) gives "RSA " with a trailing space, ("", "256") gives "(256 Bits)", and two missing
     * parts give "".
     */
    private String makePublicKeyField(String alg, String bits) {
        final String algTxt = alg == null || alg.equals("") ? "" : alg + " ";
        final String bitsTxt = bits == null || bits.equals("") ? "" : "(" + bits + " Bits)";
        return algTxt + bitsTxt;
    }

    /**
     * Creates the non-editable, word-wrapping white text area used for every value display, so
     * long names and keys wrap at word boundaries instead of widening the layout.
     */
    private JTextArea makeTextArea(String txt) {
        final JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setBackground(Color.WHITE);
        textArea.setForeground(Color.BLACK);
        textArea.setFont(new Font("Arial", Font.PLAIN, 12));
        textArea.setText(txt);
        return textArea;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        SksLanguageBundle languageBundle = SksLanguage.getBundle();

        // Starts empty and is filled only by the table selection listener below.
        JTextArea detailedInfoArea = makeTextArea("");
        JScrollPane detailedInfo = new JScrollPane();
        detailedInfo.setViewportView(detailedInfoArea);
        // Bevel type 1 is BevelBorder.LOWERED, giving the detail area a sunken frame.
        detailedInfo.setBorder(BorderFactory.createBevelBorder(1, Color.LIGHT_GRAY, Color.WHITE, Color.GRAY, Color.LIGHT_GRAY));

        // Column headers come from a localized string array; overriding isCellEditable to return
        // false keeps every cell read-only, so double-clicking a cell never opens an editor.
        JTable table = new JTable(info, languageBundle.getStringArray("CERT_INFO_COLUMN_NAMES")) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // With single selection, getSelectedRow names exactly the row whose value the listener
        // copies.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(event -> {
            // The listener also fires when the selection is cleared, when getSelectedRow is -1;
            // returning early avoids calling getValueAt with row -1.
            if (table.getSelectedRow() < 0) {
                return;
            }
            // The key row is recognised by comparing its column-0 label with the same localized
            // string used to build it, and shows the full public key rather than the
            // algorithm/size summary.
            if (table.getValueAt(table.getSelectedRow(), 0).equals(SksLanguage.getBundle().getString("CRT_INFO_KEY"))) {
                detailedInfoArea.setText(publicKey == null ? "" : publicKey);
            } else {
                // Every other row copies its value cell as text, with a null cell shown as an
                // empty string.
                Object v = table.getValueAt(table.getSelectedRow(), 1);
                detailedInfoArea.setText(v == null ? "" : v.toString());
            }
        });
        table.setFont(new Font("Arial", Font.PLAIN, 12));
        table.setShowGrid(false);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.getViewport().setBackground(Color.WHITE);

        // Status icon and heading share one label, with the icon placed to the left of the text.
        JLabel labelStatusCert = new JLabel(languageBundle.getString("CERT_INFO_STATUS_CERT"), status.getImg(), SwingConstants.LEFT);
        labelStatusCert.setFont(DLG_CONTENT_BOLD_FONT);
        String certStatus = status.getText();
        JTextArea statusArea = makeTextArea(certStatus);
        JScrollPane statusScrollPane = new JScrollPane();
        statusScrollPane.setViewportView(statusArea);
        // Matte border of one pixel on the top and bottom only, framing the status text as a
        // horizontal band.
        statusScrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.BLACK));

        JPanel generalPanel = new JPanel();
        generalPanel.setBackground(Color.WHITE);
        JLabel subjectLabel = new JLabel(languageBundle.getString("CERT_INFO_SUBJECT"));
        subjectLabel.setFont(DLG_CONTENT_BOLD_FONT);
        JLabel issuerLabel = new JLabel(languageBundle.getString("CERT_INFO_ISSUER"));
        issuerLabel.setFont(DLG_CONTENT_BOLD_FONT);
        JTextArea subjectArea = makeTextArea(subjectCN);
        // Only the subject area gets an explicit empty border; the issuer area keeps the default
        // border.
        subjectArea.setBorder(BorderFactory.createEmptyBorder());
        JTextArea issuerArea = makeTextArea(issuerCN);
        JLabel fromLabel = new JLabel(languageBundle.getString("CERT_INFO_FROM"));
        JLabel toLabel = new JLabel(languageBundle.getString("CERT_INFO_TO"));
        fromLabel.setFont(DLG_CONTENT_BOLD_FONT);
        toLabel.setFont(DLG_CONTENT_BOLD_FONT);
        JTextArea fromDateArea = makeTextArea(dateFrom);
        JTextArea toDateArea = makeTextArea(dateTo);

        JPanel detailsPanel = new JPanel();
        detailsPanel.setBackground(Color.WHITE);

        JTabbedPane tabbedPane = new JTabbedPane();
        // Tab titles are entries 0 and 1 of a localized array, so that array needs at least two
        // entries; VK_1 and VK_2 make the keys 1 and 2 the mnemonics of the first and second tabs.
        tabbedPane.addTab(languageBundle.getStringArray("CERT_INFO_TABS")[0], null, generalPanel);
        tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);
        tabbedPane.addTab(languageBundle.getStringArray("CERT_INFO_TABS")[1], null, detailsPanel);
        tabbedPane.setMnemonicAt(1, KeyEvent.VK_2);
        GroupLayout detailsLayout = new GroupLayout(detailsPanel);
        detailsPanel.setLayout(detailsLayout);
        // The table and the detail area share one horizontal column between container gaps, so
        // both take the panel's width.
        detailsLayout.setHorizontalGroup(
                detailsLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(detailsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(scrollPane)
                                .addComponent(detailedInfo))
                        .addContainerGap()
        );
        // Fixed heights stack the table (190) over the detail area (160) with a 10-pixel gap, so a
        // long value scrolls inside its area instead of resizing the tab.
        detailsLayout.setVerticalGroup(
                detailsLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)
                        .addGap(10)
                        .addComponent(detailedInfo, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap()
        );
        GroupLayout generalLayout = new GroupLayout(generalPanel);
        generalPanel.setLayout(generalLayout);
        // Subject and issuer rows put the bold label at the left and a fixed 280-wide area at the
        // right, with a stretchable gap of at least 20 between them. The date rows are indented
        // 30, right-align the two labels and keep a 20-pixel gap before the dates.
        generalLayout.setHorizontalGroup(
                generalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, generalLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(generalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(labelStatusCert)
                                        .addComponent(statusScrollPane)
                                        .addGroup(GroupLayout.Alignment.LEADING, generalLayout.createSequentialGroup()
                                                .addComponent(subjectLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 20, Short.MAX_VALUE)
                                                .addComponent(subjectArea, GroupLayout.PREFERRED_SIZE, 280, GroupLayout.PREFERRED_SIZE))
                                        .addGroup(GroupLayout.Alignment.LEADING, generalLayout.createSequentialGroup()
                                                .addComponent(issuerLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 20, Short.MAX_VALUE)
                                                .addComponent(issuerArea, GroupLayout.PREFERRED_SIZE, 280, GroupLayout.PREFERRED_SIZE))
                                        .addGroup(GroupLayout.Alignment.LEADING, generalLayout.createSequentialGroup()
                                                .addGap(30)
                                                .addGroup(generalLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                        .addComponent(fromLabel)
                                                        .addComponent(toLabel))
                                                .addGap(20)
                                                .addGroup(generalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(fromDateArea)
                                                        .addComponent(toDateArea))))
                                .addContainerGap())
        );
        // Vertical sizes are fixed: 100 for the status text, 45 each for subject and issuer, 20
        // each for the two dates; rows are baseline-aligned so each label lines up with its
        // value's first line.
        generalLayout.setVerticalGroup(
                generalLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(labelStatusCert)
                        .addGap(2)
                        .addComponent(statusScrollPane, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                        .addGap(30)
                        .addGroup(generalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(subjectLabel)
                                .addComponent(subjectArea, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE))
                        .addGap(10)
                        .addGroup(generalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(issuerLabel)
                                .addComponent(issuerArea, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE))
                        .addGap(20)
                        .addGroup(generalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(fromLabel)
                                .addComponent(fromDateArea, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                        .addGap(10)
                        .addGroup(generalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(toLabel)
                                .addComponent(toDateArea, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
        );
        // The tabbed pane gets a fixed 400 by 410 size inside the content panel inherited from
        // SksMainDialog.
        GroupLayout contentLayout = new GroupLayout(super.getContentPanel());
        super.getContentPanel().setLayout(contentLayout);
        contentLayout.setHorizontalGroup(
                contentLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(tabbedPane, GroupLayout.PREFERRED_SIZE, 400, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap()
        );
        contentLayout.setVerticalGroup(
                contentLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(tabbedPane, GroupLayout.PREFERRED_SIZE, 410, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap()
        );
    }
}
