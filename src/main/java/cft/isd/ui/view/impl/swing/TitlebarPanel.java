/*
 * Builds a fixed-height title bar with a title label on the left and, on the right, a clickable
 * localized close text and a close icon button. Colours come from the skin, with built-in
 * fallbacks when the skin values cannot be parsed. The constructor's order matters: colours are
 * read first because component setup applies them, and listeners come last because they attach to
 * labels created during setup. Both close controls call one optional handler supplied by the
 * owner, and setters let the owner restyle the title, the icon and the colours afterwards.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.Action;
import cft.isd.ui.view.skin.SkinManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TitlebarPanel extends JPanel {

    /**
     * Read once when each panel is created, so a later language change does not alter an existing
     * panel's close text.
     */
    private String CLOSE_TEXT = SksLanguage.getBundle().getString("CLOSE");

    private Color backgroundColor;
    private Color foregroundColor;

    /**
     * Optional; while it is null, clicks on either close control do nothing.
     */
    private Action closeHandler;

    JLabel titleLabel;
    JLabel close;
    ImagedButton iconClose;

    public TitlebarPanel() {
        initSkin();
        initComponents();
        initEvents();
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void setTitleIcon(Image icon) {
        // A null image clears the icon instead of wrapping null in an ImageIcon.
        titleLabel.setIcon(icon != null ? new ImageIcon(icon) : null);
    }

    public void hideCloseText(boolean hide) {
        // Only the text label is hidden; the close icon button stays visible and clickable.
        close.setVisible(!hide);
    }

    public void setCloseIconBundle(ButtonImgBundle bundle) {
        iconClose.setImage(bundle);
    }

    public void setTitleBackground(Color color) {
        setBackground(color);
    }

    public void setTitleForeground(Color color) {
        // Applied to the panel and both labels; the icon button is not changed here.
        setForeground(color);
        titleLabel.setForeground(color);
        close.setForeground(color);
    }

    public void setTitleFont(Font font) {
        titleLabel.setFont(font);
    }

    public void setCloseHandler(Action closeHandler) {
        this.closeHandler = closeHandler;
    }

    /**
     * The single target for both close controls; subclasses can override it to change what closing
     * does.
     */
    protected void onClose() {
        if (closeHandler != null) {
            closeHandler.execute();
        }
    }

    protected void initEvents() {
        close.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                onClose();
            }
        });
        iconClose.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                onClose();
            }
        });
    }

    protected void initSkin() {
        // If the skin string is missing or malformed, the literal fallback colours are used
        // instead.
        backgroundColor = SwingUtil.hex2rgb(SkinManager.getTitleBackground(), Color.decode("#ED1941"));
        foregroundColor = SwingUtil.hex2rgb(SkinManager.getTitleForeground(), Color.decode("#EFEFEF"));
    }

    protected void initComponents() {
        final int TITLEBAR_HEIGHT = 42;
        final int TITLEBAR_MAX_WIDTH = 1000;
        // Equal minimum and maximum heights pin the bar to 42 pixels whatever its width.
        setMinimumSize(new Dimension(0, TITLEBAR_HEIGHT));
        setMaximumSize(new Dimension(Short.MAX_VALUE, TITLEBAR_HEIGHT));
        titleLabel = new JLabel();
        titleLabel.setFont(new Font("Arial", Font.PLAIN, 15));
        close = new JLabel(CLOSE_TEXT);
        close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Constructed with null; setCloseIconBundle supplies its images later.
        iconClose = new ImagedButton(null);
        JPanel closePanel = new JPanel();
        // Transparent so the title bar's background shows behind the close controls.
        closePanel.setOpaque(false);


        // Для установки цвета
        setTitleBackground(backgroundColor);
        setTitleForeground(foregroundColor);


        int GAP_IconCloseBothSide = 8;
        int GAP_preTitleText = 8;

        GroupLayout closeLayout = new GroupLayout(closePanel);
        closePanel.setLayout(closeLayout);
        // Close text, an 8-pixel gap, the icon, then another 8 pixels so the icon does not touch
        // the right edge.
        closeLayout.setHorizontalGroup(closeLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addGroup(closeLayout.createSequentialGroup()
                                        .addComponent(close)
                                        .addGap(GAP_IconCloseBothSide)
                                        .addComponent(iconClose)
                                        .addGap(GAP_IconCloseBothSide)
                        )
        );


        closeLayout.setVerticalGroup(closeLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addGroup(closeLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(close)
                                .addComponent(iconClose)
                )
        );


        GroupLayout headerPanelLayout = new GroupLayout(this);
        this.setLayout(headerPanelLayout);
        // The title starts 8 pixels in and can grow up to 1000 pixels wide, followed by a
        // 100-pixel gap. The close panel sits in the same parallel group, aligned to the trailing
        // edge, so it stays at the right end whatever the title's length.
        headerPanelLayout.setHorizontalGroup(
                headerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(headerPanelLayout.createSequentialGroup()
                                        .addGap(GAP_preTitleText)
                                        .addComponent(titleLabel, 0, GroupLayout.PREFERRED_SIZE, TITLEBAR_MAX_WIDTH)
                                        .addGap(100)
                        )
                        .addComponent(closePanel, GroupLayout.Alignment.TRAILING)
                        .addGap(0, 0, Short.MAX_VALUE)
        );


        // The gap of up to 42 pixels, together with the size limits above, keeps the bar 42 pixels
        // tall while both children are centered vertically.
        headerPanelLayout.setVerticalGroup(
                headerPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(titleLabel)
                        .addComponent(closePanel)
                        .addGap(0, TITLEBAR_HEIGHT, TITLEBAR_HEIGHT)
        );

    }
}
