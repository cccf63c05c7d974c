/*
 * Shows attachments as a read-only two-column table of name and location, with Open and Save
 * buttons stacked beside it. setAttachmentInfos drops null entries and keeps the rest in
 * attachmentInfos in the same order as the table rows. It shows the component only when at least
 * one entry remains. Selecting a row records its index and unlocks both buttons. A click on an
 * unlocked button runs open or save for that entry on a new thread, so the Swing event thread is
 * not blocked.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.sksj.base.SKSJException;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.AttachmentInfo;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Таблица файлов вложения
 */
class AttachmentInfoBox extends JComponent {
    /**
     * Fixed height, in pixels, for both the table's scroll pane and the button column.
     */
    private static final int HEIGHT = 80;
    /**
     * Equal to the -1 that JTable.getSelectedRow returns when no row is selected.
     */
    private static final int NO_SELECTED = -1;

    /**
     * Index i here matches table row i, because nulls are filtered out of both lists in the same
     * loop.
     */
    private AttachmentInfo[] attachmentInfos;
    private int selectedRow = NO_SELECTED;

    private JTable table;

    private JPanel buttonsBox;

    private OptionButton openButton;
    private OptionButton saveButton;

    AttachmentInfoBox() {
        initComponents();
        setVisible(false); // не показываем при создании
    }

    void setAttachmentInfos(AttachmentInfo[] attachInfos) {
        List<AttachmentInfo> attachmentInfoList = new ArrayList<>();
        List<Object[]> info =  new ArrayList<>();

        // Example: input [a, null, b] gives two rows, attachmentInfos becomes [a, b], and
        // selecting row 1 targets b.
        if (attachInfos != null && attachInfos.length > 0) {
            for (AttachmentInfo attachInfo : attachInfos) {
                if (attachInfo != null) {
                    info.add(new Object[]{attachInfo.getName(), attachInfo.getLocation()});
                    attachmentInfoList.add(attachInfo);
                }
            }
        }

        if (attachmentInfoList.size() > 0) {
            attachmentInfos = attachmentInfoList.toArray(new AttachmentInfo[attachmentInfoList.size()]);
            Object[][] infos = info.toArray(new Object[info.size()][]);
            table.setModel(new DefaultTableModel(infos, SksLanguage.getBundle().getStringArray("ATTACH_INFOS_COLUMN_NAMES")));
            setVisible(true);
        } else {
            // Null, empty or all-null input hides the whole box.
            setVisible(false);
        }
    }

    /**
     * Hides only the button column; the table stays visible.
     */
    void hideOpenSaveButtons(boolean hide) {
        buttonsBox.setVisible(!hide);
    }

    private void lockOpenSaveButtons(boolean lock) {
        openButton.lock(lock);
        saveButton.lock(lock);
    }

    protected void initComponents() {
        SksLanguageBundle bundle = SksLanguage.getBundle();

        openButton = new OptionButton(1, bundle.getString("OPEN"));
        openButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A locked button still receives mouse clicks, so the lock has to be checked here.
                if (openButton.isLocked()) {
                    return;
                }

                // The entry is read on the event thread before the worker starts, so the worker
                // uses the row selected at click time.
                final AttachmentInfo attachmentInfo = attachmentInfos[selectedRow];
                new Thread(() -> {
                    try {
                        attachmentInfo.open();
                    } catch (Throwable e) {
                    }
                }).start();
            }
        });

        saveButton = new OptionButton(1, bundle.getString("SAVE"));
        saveButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (saveButton.isLocked()) {
                    return;
                }

                // A failure is shown to the user; a cancelled save dialog is not a failure.
                final AttachmentInfo attachmentInfo = attachmentInfos[selectedRow];
                new Thread(() -> {
                    try {
                        attachmentInfo.save();
                    } catch (SKSJException.OperationCancelledException e) {
                    } catch (Throwable e) {
                        new SksErrorMessageDialog(e.toString()).createAndShow();
                    }
                }).start();
            }
        });

        // Both buttons start locked, since no row is selected yet.
        lockOpenSaveButtons(true);

        buttonsBox = new JPanel();
        GroupLayout buttonsBoxLayout = new GroupLayout(buttonsBox);
        buttonsBox.setLayout(buttonsBoxLayout);

        int gap = 4;
        // Both buttons share one column with 4-pixel gaps around them and between them.
        buttonsBoxLayout.setHorizontalGroup(
            buttonsBoxLayout.createSequentialGroup()
                .addGap(gap)
                .addGroup(buttonsBoxLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(openButton)
                    .addComponent(saveButton))
                .addGap(gap)
        );

        buttonsBoxLayout.setVerticalGroup(
            buttonsBoxLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(buttonsBoxLayout.createSequentialGroup()
                    .addGap(gap)
                    .addComponent(openButton)
                    .addGap(gap)
                    .addComponent(saveButton)
                    .addGap(gap))
                .addGap(0, 0, Short.MAX_VALUE)
        );

        table = new JTable() {
            @Override
            public boolean isCellEditable(int row, int column) { //запрет на редактирование
                return false;
            }
            @Override
            public boolean getScrollableTracksViewportWidth() {
                // The table stretches to fill the viewport only while it is narrower than the
                // viewport. Otherwise, with AUTO_RESIZE_OFF, it keeps its own width and the
                // horizontal scroll bar appears.
                return getPreferredSize().width < getParent().getWidth();
            }
        };

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        table.getSelectionModel().addListSelectionListener(event -> {
            // Runs on every selection change; losing the selection (-1) locks both buttons again.
            selectedRow = table.getSelectedRow();
            lockOpenSaveButtons(selectedRow == NO_SELECTED);
        });

        table.setFont(new Font("Arial", Font.PLAIN, 12));
        table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        table.setShowGrid(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getViewport().setBackground(Color.WHITE);

        GroupLayout panelLayout = new GroupLayout(this);
        setLayout(panelLayout);

        int thisPadding = 2;
        panelLayout.setHorizontalGroup(
            panelLayout.createSequentialGroup()
                .addGap(thisPadding)
                .addComponent(scrollPane, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(buttonsBox)
                .addGap(thisPadding)
        );

        // The same variable is reused for a 4-pixel top gap; the vertical group has no bottom gap.
        thisPadding = 4;
        panelLayout.setVerticalGroup(
            panelLayout.createSequentialGroup()
                .addGap(thisPadding)
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(scrollPane, HEIGHT, HEIGHT, HEIGHT)
                    .addComponent(buttonsBox, HEIGHT, HEIGHT, HEIGHT))
        );
    }
}
