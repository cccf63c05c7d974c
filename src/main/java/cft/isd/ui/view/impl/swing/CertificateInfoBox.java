/*
 * Shows signature certificates as a read-only table of subject, issuer, status text and public key
 * algorithm. The rows are built once in the constructor from the given array. A double-click on a
 * row opens a CertificateInfoDialog for the certificate at that row index, with the dialog passed
 * to the constructor set as its parent.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.CertificateInfo;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Таблица сертификатов подписи
 */
class CertificateInfoBox extends JPanel {
    private static final int HEIGHT = 100;
    /**
     * Passed to each detail dialog through setParent.
     */
    private JDialog parent;

    /**
     * Rows are index-aligned with certificateInfos; a null certificate leaves a row of four null
     * cells.
     */
    private String[][] info;
    private CertificateInfo[] certificateInfos;

    public CertificateInfoBox(JDialog parent, CertificateInfo[] certInfos) {
        this.parent = parent;
        this.certificateInfos = certInfos;

        if (certInfos != null && certInfos.length > 0) {
            info = new String[certInfos.length][4];
            for (int i = 0; i < certInfos.length; i++) {
                if (certInfos[i] != null) {
                    info[i][0] = certInfos[i].getSubjectCN();
                    info[i][1] = certInfos[i].getIssuerCN();
                    // Only status id 0 shows the VALID text. Any other id, including 1, which
                    // CERTIFICATE_STATUS treats as expired, shows INVALID.
                    info[i][2] = certInfos[i].getStatusId() == 0 ?
                            SksLanguage.getBundle().getString("VALID") :
                            SksLanguage.getBundle().getString("INVALID");
                    info[i][3] = certInfos[i].getPublicKeyAlgorithm();
                }
            }
        } else {
            // A null or empty array gives zero rows, so the table shows only its header.
            info = new String[0][0];
        }

        initComponents();
    }

    private void showCertInfo(int number) {
        CertificateInfo certificateInfo = null;
        try {
            // A -1 index (no selection) or an out-of-range one is caught here, and the dialog is
            // then opened with a null certificate.
            certificateInfo = certificateInfos[number];
        } catch (Throwable e) {
        }

        CertificateInfoDialog dialog = new CertificateInfoDialog(certificateInfo);
        dialog.setParent(parent);
        dialog.createAndShow();
    }

    protected void initComponents() {
        JTable table = new JTable(info, SksLanguage.getBundle().getStringArray("SIG_INFOS_COLUMN_NAMES")) {
            @Override
            public boolean isCellEditable(int row, int column) { //запрет на редактирование
                return false;
            }
        };

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        table.getSelectionModel().addListSelectionListener(event -> {});

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click count of exactly 2 is needed, so a third rapid click (count 3) does not
                // open another dialog.
                if (e.getClickCount() == 2) { // два клика мышью по строке
                    showCertInfo(((JTable) e.getSource()).getSelectedRow()); // таблица, в которой произошло событие
                }
            }
        });

        table.setFont(new Font("Arial", Font.PLAIN, 12));
        table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        table.setShowGrid(false);
        // The table cannot take keyboard focus, so rows are chosen with the mouse.
        table.setFocusable(false);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.getViewport().setBackground(Color.WHITE);

        GroupLayout panelLayout = new GroupLayout(this);
        this.setLayout(panelLayout);
        panelLayout.setHorizontalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(scrollPane)
        );
        // The height is fixed at 100 pixels whatever the number of rows; extra rows scroll.
        panelLayout.setVerticalGroup(
            panelLayout.createSequentialGroup()
                .addComponent(scrollPane, HEIGHT, HEIGHT, HEIGHT)
        );
    }
}
