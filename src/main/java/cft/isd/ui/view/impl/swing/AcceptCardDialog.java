/*
 * Collects up to three passwords for access to the security key. The setters and the
 * withInitialization/withoutAcceptPassword switches only store text and visibility flags, and
 * initComponents reads them when it builds the labels, fields and layout, so they must be called
 * before that. By default only the accept-password row is visible, and withInitialization adds the
 * new and confirmation rows. show runs the parent's createAndShow, and on any return status other
 * than 1 it clears all three fields and marks the dialog skipped. After that, each password getter
 * returns null instead of a copy of the typed characters.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.AcceptPrivateKeyView;
import cft.isd.ui.view.skin.SkinResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

/**
 * Диалоговое окно запроса пароля для доступа к СК
 */
class AcceptCardDialog extends SksMainDialog implements AcceptPrivateKeyView {
    /**
     * Text shown above the password rows; when null, initComponents hides its text area, so it
     * takes no space in the layout.
     */
    private String message;
    private String acceptCodeText;
    /**
     * Label of the new-password row; unlike confirmCodeText it has no default, so it stays null
     * unless setInitialPasswordText is called.
     */
    private String initialCodeText;
    private String confirmCodeText;

    /**
     * Set by show when the dialog ends with a status other than 1; while true, every password
     * getter returns null.
     */
    private boolean skipped = false;

    /**
     * Start as accept shown and initial hidden (see the constructor); initialPasswordPresent
     * controls both the new-password and confirmation rows.
     */
    private boolean acceptPasswordPresent;
    private boolean initialPasswordPresent;

    /**
     * Created only in initComponents, so a getter called earlier, with skipped false, throws
     * NullPointerException.
     */
    private JPasswordField acceptPasswordField;
    private JPasswordField initialPasswordField;
    private JPasswordField confirmPasswordField;

    AcceptCardDialog() {
        super(48, 1, new String[]{SksLanguage.getBundle().getString("CONFIRM")});
        setDialogIcon(SkinResourceBundle.getImage("logo_securityKey.png"));

        SksLanguageBundle languageBundle = SksLanguage.getBundle();
        // Default confirmation label, which setConfirmPasswordText can replace.
        confirmCodeText = languageBundle.getString("CONFIRM_NEW_PWD");

        acceptPasswordPresent = true;
        initialPasswordPresent = false;
    }

    @Override
    public void setAlertMessage(String message) {
        this.message = message;
    }

    @Override
    public void setAcceptPasswordText(String text) {
        this.acceptCodeText = text;
    }

    @Override
    public void setInitialPasswordText(String text) {
        this.initialCodeText = text;
    }

    @Override
    public void setConfirmPasswordText(String text) {
        this.confirmCodeText = text;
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
        // Returns a clone so the caller owns its own array. A hidden accept row still yields the
        // field's (empty) content, not null.
        return skipped ? null : acceptPasswordField.getPassword().clone();
    }

    @Override
    public char[] getInitialPassword() {
        return skipped ? null : initialPasswordField.getPassword().clone();
    }

    @Override
    public char[] getConfirmPassword() {
        return skipped ? null : confirmPasswordField.getPassword().clone();
    }

    @Override
    public void show() {
        super.createAndShow();
        if (returnStatus != 1) {
            acceptPasswordField.setText(null);
            initialPasswordField.setText(null);
            confirmPasswordField.setText(null);
            skipped = true;
        }
    }

    @Override
    protected void initComponents() {
        // Parent components are created first; the visibility flags and texts stored so far are
        // applied here, not in the setters.
        super.initComponents();

        JTextArea textArea = new JTextArea();
        textArea.setFocusable(false);
        textArea.setEditable(false);
        textArea.setOpaque(false);
        textArea.setFont(DLG_CONTENT_FONT);
        textArea.setBorder(BorderFactory.createEmptyBorder());
        textArea.setText(message);
        // GroupLayout by default leaves no space for invisible components, so a null message
        // collapses this row.
        textArea.setVisible(message != null);

        // A read-only transparent JTextArea instead of a JLabel, so line breaks in the accept text
        // are displayed.
        JTextArea acceptLabel = new JTextArea(acceptCodeText);
        acceptLabel.setFocusable(false);
        acceptLabel.setEditable(false);
        acceptLabel.setOpaque(false);
        acceptLabel.setFont(DLG_CONTENT_FONT);
        acceptLabel.setBorder(BorderFactory.createEmptyBorder());

        acceptPasswordField = new JPasswordField();

        JLabel initialLabel = new JLabel(initialCodeText);
        initialLabel.setFont(DLG_CONTENT_FONT);
        initialPasswordField = new JPasswordField();

        JLabel confirmLabel = new JLabel(confirmCodeText);
        confirmLabel.setFont(DLG_CONTENT_FONT);
        confirmPasswordField = new JPasswordField();

        acceptLabel.setVisible(acceptPasswordPresent);
        acceptPasswordField.setVisible(acceptPasswordPresent);

        initialLabel.setVisible(initialPasswordPresent);
        initialPasswordField.setVisible(initialPasswordPresent);

        confirmLabel.setVisible(initialPasswordPresent);
        confirmPasswordField.setVisible(initialPasswordPresent);

        GroupLayout contentLayout = new GroupLayout(getContentPanel());
        getContentPanel().setLayout(contentLayout);
        contentLayout.setAutoCreateGaps(true);
        contentLayout.setAutoCreateContainerGaps(true);
        // Labels form a left column and fields a right column, with a stretchable gap between
        // them. Each field has a minimum of 0, a preferred width of 90 and no upper limit, and the
        // group holding the fields is not resizable.
        contentLayout.setHorizontalGroup(
            contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(textArea)
                .addGroup(contentLayout.createSequentialGroup()
                    .addGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(acceptLabel)
                            .addComponent(initialLabel)
                            .addComponent(confirmLabel))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 0, Short.MAX_VALUE)
                    .addGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(acceptPasswordField, 0, 90, Short.MAX_VALUE)
                            .addComponent(initialPasswordField, 0, 90, Short.MAX_VALUE)
                            .addComponent(confirmPasswordField, 0, 90, Short.MAX_VALUE))));
        // Rows are baseline-aligned label/field pairs. Only the accept row gets an UNRELATED gap
        // after it, so the new and confirmation rows sit close together.
        contentLayout.setVerticalGroup(
            contentLayout.createSequentialGroup()
                .addGap(10)
                .addComponent(textArea)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(acceptLabel)
                    .addComponent(acceptPasswordField))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(initialLabel)
                    .addComponent(initialPasswordField))
                .addGroup(contentLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(confirmLabel)
                        .addComponent(confirmPasswordField))
                .addGap(10));
    }

}
