/*
 * Shows a password dialog that uses the on-screen keyboard from VirtualKeyboardConfig, in one of
 * two modes: entering the current password, and, after withInitialization, also entering and
 * confirming a new one. Texts, the alert and the mode flags are stored by the setters and read
 * once when initComponents builds the labels and layout. Enter, on either keyboard, and the
 * on-screen Enter button both call onOk. After show returns with any status other than 1, the
 * fields are cleared and the password getters return null.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.AcceptPrivateKeyView;
import cft.isd.ui.view.api.Validator;
import cft.isd.ui.view.skin.SkinResourceBundle;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

final class VirtualKeyboardDialog extends GeneralDialog implements AcceptPrivateKeyView {

    private static final Font VK_FONT = new Font("Tahoma", Font.PLAIN, 12);
    private static final Color VK_FOREGROUND = Color.gray;

    /**
     * Set in show when the dialog closes with a status other than 1 and never cleared, so the
     * getters keep returning null for this instance.
     */
    private boolean skipped = false;
    private VirtualKeyboardConfig config;

    /**
     * Label texts start from the language bundle and can be replaced by the setters before the
     * layout is built; a null alertMessage hides the error label.
     */
    private String alertMessage, acceptCodeText, initialCodeText, confirmCodeText;
    private boolean acceptPasswordPresent, initialPasswordPresent;

    /**
     * By default only the current-password row is shown; withInitialization and
     * withoutAcceptPassword change this before display.
     */
    VirtualKeyboardDialog() {
        setDialogIcon(SkinResourceBundle.getImage("logo_securityKey.png"));    
        setCloseIcon(new ButtonImgBundle(SkinResourceBundle.getImage("vk_exit.png"), 1));
        hideCloseText(true);

        SksLanguageBundle languageBundle = SksLanguage.getBundle();

        acceptCodeText = languageBundle.getString("ENTER_PWD");
        initialCodeText = languageBundle.getString("NEW_PWD", 0);
        confirmCodeText = languageBundle.getString("REPEAT_PWD");

        config = new VirtualKeyboardConfig();

        acceptPasswordPresent = true;
        initialPasswordPresent = false;
    }

    @Override
    public void setAlertMessage(String message) {
        this.alertMessage = message;
    }

    @Override
    public void setAcceptPasswordText(String text) {
        acceptCodeText = text;
    }

    @Override
    public void setInitialPasswordText(String text) {
        initialCodeText = text;
    }
    
    @Override
    public void setConfirmPasswordText(String text) {
        confirmCodeText = text;
    }
    
    @Override
    public void withInitialization() {
        initialPasswordPresent = true;
    }
    
    @Override
    public void withoutAcceptPassword() {
        acceptPasswordPresent = false;
    }

    @Override
    public char[] getPassword() {
        // Returns null rather than an empty array when the dialog was dismissed, so callers can
        // tell a cancel apart from an empty entry.
        return (skipped) ? null : config.getPassword();
    }

    @Override
    public char[] getInitialPassword() {
        return (skipped) ? null : config.getInitialPassword();
    }

    @Override
    public char[] getConfirmPassword() {
        return (skipped) ? null : config.getConfirmPassword();
    }

    @Override
    public void setValidator(Validator validator) {
        // The same validator drives both the superclass and the keyboard's Enter image, so the
        // active Enter image follows the same check.
        super.setValidator(validator);
        config.setValidator(validator);
    }

    @Override
    public void show() {
        super.createAndShow();

        // Clears all three fields, not just the visible ones, before marking the dialog as
        // skipped.
        if(returnStatus != 1) {
            config.pwdFields[0].setText(null);
            config.pwdFields[1].setText(null);
            config.pwdFields[2].setText(null);
            skipped = true;
        }            
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // Registered with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the Enter key fires while focus
        // is anywhere in the dialog, including inside a password field.
        dialog.getRootPane().registerKeyboardAction(e -> onOk(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
        // Makes the on-screen Enter button take the same path as the keyboard Enter key.
        config.setEnterHandler(this::onOk);
        
        setRandomLocation(true);
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        titlebarPanel.setTitleForeground(Color.GRAY);
        titlebarPanel.setTitleBackground(Color.WHITE);
        titlebarPanel.setTitleFont(new Font("Tahoma", Font.BOLD, 12));

        getContentPanel().setBackground(Color.WHITE);
        
        JLabel reason = new JLabel();

        //labels for password textfields
        JLabel pwd = new JLabel();
        JLabel pwd2 = new JLabel();
        JLabel pwd3 = new JLabel();
        // A one-pixel gap, set as both minimum and preferred, between keyboard rows.
        int lineGap = 1;

        pwd.setFont(VK_FONT);
        pwd.setForeground(VK_FOREGROUND);

        pwd2.setFont(VK_FONT);
        pwd2.setForeground(VK_FOREGROUND);

        pwd3.setFont(VK_FONT);
        pwd3.setForeground(VK_FOREGROUND);

        reason.setFont(VK_FONT);
        reason.setForeground(VK_FOREGROUND);

        SksLanguageBundle languageBundle = SksLanguage.getBundle();
        pwd.setText(acceptCodeText);
        pwd2.setText(initialCodeText);
        pwd3.setText(confirmCodeText);
        reason.setText(languageBundle.getString("REASON_STATEMENT"));

        // The label is built even when alertMessage is null, but the visibility check below hides
        // it in that case.
        JLabel errorMsg = new JLabel("<html><b>" + alertMessage);
        errorMsg.setFont(VK_FONT);
        errorMsg.setForeground(Color.RED);

        // Hidden rows keep their spot in the layout.
        errorMsg.setVisible(alertMessage != null);
        pwd.setVisible(acceptPasswordPresent);
        config.pwdFields[0].setVisible(acceptPasswordPresent);

        pwd2.setVisible(initialPasswordPresent);
        config.pwdFields[1].setVisible(initialPasswordPresent);
        pwd3.setVisible(initialPasswordPresent);
        config.pwdFields[2].setVisible(initialPasswordPresent);

        GroupLayout layout = new GroupLayout(super.getContentPanel());
        super.getContentPanel().setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        
        // Labels go in a leading column, and the fields go in a trailing column that may stretch
        // to Short.MAX_VALUE; the error label, the keyboard rows and the reason text go below, all
        // left-aligned.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(pwd)
                                                .addComponent(pwd2)
                                                .addComponent(pwd3))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                .addComponent(config.pwdFields[2], GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                                                .addComponent(config.pwdFields[1], GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                                                .addComponent(config.pwdFields[0], GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)))
                                .addComponent(errorMsg)
                                .addGroup(config.getSequentialGroup(layout))
                                .addComponent(reason))));
        
        // Top to bottom: three label/field pairs aligned on their baselines, the error label with
        // a 6-pixel gap on each side, keyboard rows 0 to 5 one pixel apart, and then a flexible
        // gap that pushes the reason text to the bottom.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(pwd)
                                .addComponent(config.pwdFields[0], GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(pwd2)
                                .addComponent(config.pwdFields[1], GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(pwd3)
                                .addComponent(config.pwdFields[2], GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                        .addGap(6)
                        .addComponent(errorMsg)
                        .addGap(6)
                        .addContainerGap(4, 4)
                        .addGroup(config.getParallelGroup(layout, 0))
                        .addContainerGap(lineGap, lineGap)
                        .addGroup(config.getParallelGroup(layout, 1))
                        .addContainerGap(lineGap, lineGap)
                        .addGroup(config.getParallelGroup(layout, 2))
                        .addContainerGap(lineGap, lineGap)
                        .addGroup(config.getParallelGroup(layout, 3))
                        .addContainerGap(lineGap, lineGap)
                        .addGroup(config.getParallelGroup(layout, 4))
                        .addContainerGap(lineGap, lineGap)
                        .addGroup(config.getParallelGroup(layout, 5))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 0, Short.MAX_VALUE)
                        .addComponent(reason)));
    }
}
