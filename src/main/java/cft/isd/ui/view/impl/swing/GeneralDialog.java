package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.SksDialog;
import cft.isd.ui.view.api.Validator;
import cft.isd.ui.view.skin.SkinResourceBundle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;

/**
 * Superclass responsible for a layout of the SKS application dialogs.
 *
 */
public class GeneralDialog implements SksDialog {
    // -------------------- Dialog settings --------------------

    /** Default dialog title */
    private String TITLE = SksLanguage.getBundle().getString("SECURITY_COMPONENT");

    /** Default dialog icon */
    private static final Image DIALOG_ICON = SkinResourceBundle.getImage("logo_IB.png");

    /** Default close button icon */
    private static final ButtonImgBundle CLOSE_ICON = new ButtonImgBundle(SkinResourceBundle.getImage("exit-bundle.png"), 2);

    // -------------------- Dialog parameters --------------------

    /** Dialog border color */
    private static final Color BORDER_COLOR = new Color(0xe2e2e2);

    /** Dialog minimum width */
    private static final int MIN_WIDTH = 350;

    /** Dialog minimum height */
    private static final int MIN_HEIGHT = 100;

    // -------------------- Main components --------------------

    /** Dialog as is */
    protected JDialog dialog;

    /** Parent component for the dialog */
    protected JDialog parent;
    
    /** Window/dialog title */
    protected String title;

    /** Dialog window size */
    protected Dimension size;

    /** Hide close button text */
    protected boolean hideCloseText;

    /** Dialog icon */
    protected Image dialogIcon;

    /** Title icon */
    protected Image titleIcon;

    /** Close button icon */
    protected ButtonImgBundle closeIconBundle;
    
    /** Dialog return status */
    protected int returnStatus = 0;
    
    /** Validator of dialog data */
    private Validator validator;

    /** Message for unsuccessful validation */
    private String validationError;

    /** Random position of dialog window on the screen */
    private boolean randomLocation;

    // -------------------- Auxiliary components --------------------

    /** Titlebar panel with customizable components */
    protected TitlebarPanel titlebarPanel;

    /** Dialog content panel */
    protected JPanel contentPanel;

    // -------------------- Constructors --------------------

    /**
     * Initializes method parameters.
     */
    public GeneralDialog() {
        // Defaults: no parent, the bundle title and icon, the size packed from content, and a
        // validator that always passes.
        parent = null;
        title = TITLE;
        size = null;
        hideCloseText = false;
        dialogIcon = DIALOG_ICON;
        titleIcon = null;
        closeIconBundle = CLOSE_ICON;
        validator = () -> true;
        contentPanel = new JPanel();
    }

    // -------------------- Setters and getters --------------------

    /**
     * Method assigns a parent dialog to this dialog.
     *
     * @param parent parent dialog
     */
    public void setParent(JDialog parent) {
        this.parent = parent;
    }

    /**
     * Method assigns a header of dialog.
     *
     * @param title title
     */
    public void setTitle(String title) {
        // A null title falls back to the default title from the language bundle.
        this.title = (title != null) ? title : TITLE;
    }

    /**
     * Method set/change flag about text of close button.
     *
     * @param hideCloseText true/false
     */
    public void hideCloseText(boolean hideCloseText) {
        this.hideCloseText = hideCloseText;
    }

    /**
     * Method assigns a preferred size for dialog.
     *
     * @param width dialog width
     * @param height dialog height
     */
    public void setSize(int width, int height) {
        // This is only a request; resize() caps it at 90% of the screen.
        size = new Dimension(width, height);
    }

    /**
     * Method removes dialog's size.
     */
    public void setPreferredSize() {
        // Clears the custom size so the size from pack() is kept.
        size = null;
    }

    /**
     * Method assigns a main icon for dialog.
     *
     * @param dialogIcon icon
     */
    public void setDialogIcon(Image dialogIcon) {
        this.dialogIcon = (dialogIcon != null) ? dialogIcon : DIALOG_ICON;
    }

    /**
     * Method assigns a header icon for dialog.
     *
     * @param titleIcon icon
     */
    public void setTitleIcon(Image titleIcon) {
        this.titleIcon = titleIcon;
    }

    /**
     * Method assigns a close button icon bundle for dialog.
     *
     * @param closeIconBundle close button icon bundle
     */
    public void setCloseIcon(ButtonImgBundle closeIconBundle) {
        this.closeIconBundle = closeIconBundle;
    }

    /**
     * Method returns content panel of dialog.
     *
     * @return content panel
     */
    public JPanel getContentPanel() {
        return contentPanel;
    }

    /**
     * Method sets new content panel on dialog.
     *
     * @param contentPanel content panel
     */
    public void setContentPanel(JPanel contentPanel) {
        this.contentPanel = contentPanel;
    }

    // -------------------- Methods --------------------

    /**
     * Method initializes successively components and assigns some
     * of them events and settings.
     *
     * @return response status
     */
    public int createAndShow() {
        // Components must exist before events are wired to them. show() comes last because the
        // dialog is modal and setVisible blocks until it is disposed; only then does returnStatus
        // hold the result. Each call builds a new JDialog.
        initComponents();
        initEvents();
        show();

        // 1 = OK, 2 = cancel, 4 = retry, 8 = close or Escape; 0 if the dialog ends without any of
        // these handlers running.
        return returnStatus;
    }

    /**
     * Adds validator.
     *
     * @param validator input validator
     */
    public void setValidator(Validator validator) {
        if (validator == null) {
            // Null is rejected here, so onOk can call validate() without a null check.
            throw new NullPointerException("Validator can't be null");
        }
        this.validator = validator;
    }
    
    /**
     * Adds validation error message.
     *
     * @param validationError error message
     */
    public void setValidationErrorMessage(String validationError) {
        this.validationError = validationError;
    }

    // -------------------- Events handlers --------------------

    /**
     * Method calls for dispose of this dialog.
     */
    protected void dispose() {
        dialog.dispose();
    }

    /**
     * Method implements action on confirmation button: calls validator
     * and closes dialog with success result.
     */
    protected void onOk() {
        // If validation fails, the dialog stays open and the error dialog is shown on top of it,
        // owned by this dialog.
        if (validator.validate()) {
            returnStatus = 1;
            dispose();
        } else {
            SksErrorMessageDialog emDialog = new SksErrorMessageDialog(validationError);
            emDialog.setParent(dialog);
            emDialog.createAndShow();
        }
    }

    /**
     * Method implements action on retry button: closes dialog with
     * 'retry' result.
     */
    protected void onRetry() {
        returnStatus = 4;
        dispose();
    }

    /**
     * Method implements action on cancel button: closes dialog with
     * 'cancel' result.
     */
    protected void onCancel() {
        returnStatus = 2;
        dispose();
    }

    /**
     * Method implements action on close button.
     */
    protected void onClose() {
        returnStatus = 8;
        dispose();
    }

    // -------------------- Component identification --------------------

    /**
     * Method initiates existing dialog events and assigns them to
     * components.
     */
    protected void initEvents() {
        // Escape is bound WHEN_IN_FOCUSED_WINDOW, so it closes the dialog whichever child has
        // focus. Escape and the window-closing event both report status 8.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getRootPane().registerKeyboardAction(e -> onClose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onClose();
            }
        });

        // The dialog is undecorated, so this title bar panel provides the dragging and the close
        // button.
        DialogDraggingListener.setDraggable(dialog, titlebarPanel);

        titlebarPanel.setCloseHandler(() -> onClose());
    }

    /**
     * Method creates existing components and assigns them settings.
     */
    protected void initComponents() {
        // Create and setup a dialog
        dialog = new JDialog(parent, true);
        dialog.setAlwaysOnTop(true);
        dialog.setAutoRequestFocus(true);
        // Must be set before the dialog becomes displayable; Swing rejects the change after that.
        dialog.setUndecorated(true);

        // Create and setup a titlebar panel
        titlebarPanel = new TitlebarPanel();
        titlebarPanel.setTitleIcon(titleIcon);
        titlebarPanel.setCloseIconBundle(closeIconBundle);

        dialog.setIconImage(dialogIcon);
        dialog.setTitle(title);

        titlebarPanel.setTitle(title);
        titlebarPanel.hideCloseText(hideCloseText);

        // Create and setup a main panel
        JPanel mainPanel = new JPanel();
        mainPanel.setOpaque(true);
        // Two-pixel rounded outline, drawn because the dialog has no native frame.
        mainPanel.setBorder(new LineBorder(BORDER_COLOR, 2, true));

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);

        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(titlebarPanel)
                .addComponent(contentPanel)
        );

        // The title bar is stacked above the content; both are left-aligned.
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(mainPanelLayout.createSequentialGroup()
                    .addComponent(titlebarPanel)
                    .addComponent(contentPanel)
                )
        );

        GroupLayout layout = new GroupLayout(dialog.getContentPane());
        dialog.getContentPane().setLayout(layout);

        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(mainPanel)
        );

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(mainPanel)
        );
    }

    // -------------------- Dialog behaviour --------------------

    /**
     * Calculates and sets size on the dialog
     */
    private void resize() {
        dialog.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));

        // Calculate maximum dialog size
        Dimension maxSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Maximum size is 90% of the screen, e.g. 1920x1080 gives 1728x972.
        double scale = 0.9;
        maxSize.setSize(scale * maxSize.getWidth(), scale * maxSize.getHeight());
        dialog.setMaximumSize(maxSize);

        // Assign custom dialog size
        if (size != null) {
            Dimension newSize = new Dimension();
            // Each side is clamped separately: a request of 2000x500 on that screen becomes
            // 1728x500.
            newSize.setSize(Math.min(maxSize.getWidth(), size.getWidth()),
                    Math.min(maxSize.getHeight(), size.getHeight()));
            dialog.setPreferredSize(newSize);
            dialog.setSize(newSize);
        }
    }

    /**
     * Makes all calculations of the size of dialog and its components,
     * assigns coordinates on the screen and 'shows' it on the screen.
     */
    private void show() {
        // Pack components on dialog and resize them
        dialog.pack();
        // resize() runs after pack() so a custom size replaces the packed size. Positioning waits
        // until both are done because it uses the final width and height.
        this.resize();

        // Calculate and assign position relative to the screen
        if (randomLocation) {
            setRandomLocation();
        } else {
            // A null argument centres the dialog on the screen.
            dialog.setLocationRelativeTo(null);
        }

        // Shows dialog on the screen
        dialog.setVisible(true);
    }

    // -------------------- Dialog location --------------------

    public void setRandomLocation(boolean randomLocation) {
        this.randomLocation = randomLocation;
    }

    private void setRandomLocation() {
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        int x = screenDim.getSize().width - dialog.getWidth();
        // A quarter of the free space on each axis, or 0 if the dialog is as large as the screen
        // or larger.
        x = (x > 0) ? x/4 : 0;
        int y = screenDim.getSize().height - dialog.getHeight();
        y = (y > 0) ? y/4 : 0;
        // The x factor is cast to int before multiplying, so x is 1 or 2 quarters of the free
        // width; y varies continuously from 1 to 3 quarters. For a 400x200 dialog on 1920x1080,
        // left is 380 or 760 and top is in 220..660.
        dialog.setLocation(
                (int)(Math.random() * 2 + 1) * x,
                (int)((Math.random() * 2 + 1) * y));
    }
    
}
