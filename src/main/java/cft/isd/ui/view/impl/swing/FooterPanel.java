package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.Action;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

/**
 * Footer panel.
 *
 */
class FooterPanel extends JPanel {
    /**
     * Minimum and maximum sizes both use this height, so the footer keeps a fixed height and only
     * its width stretches.
     */
    static final int FOOTER_HEIGHT = 52;
    static final Color FOOTER_BACKGROUND = new Color(0xf0f0f0);
    static final Color BORDER_COLOR = new Color(0xe2e2e2);
    static final int BUTTONS_GAP = 10;

    /**
     * Stays null until setActionHandler is called; button clicks are ignored until then.
     */
    private ActionHandler actionHandler;

    // Layout
    private JPanel hButtonsGap;
    private OptionButton buttonOk;
    private OptionButton buttonRetry;
    private OptionButton buttonCancel;
    private Paginater paginater;

    /**
     * Creates new form FooterPanel.
     */
    public FooterPanel() {
        // Order matters: initEvents attaches listeners to the buttons that initComponents creates,
        // so swapping the calls would throw a NullPointerException.
        initComponents();
        initEvents();
    }

    // -------------------- Methods --------------------

    /**
     * Hides the "OK" button on the panel.
     *
     * @param value hide option
     */
    public void hideOkButton(boolean value) {
        // True hides the button, so the flag is inverted for setVisible.
        buttonOk.setVisible(!value);
    }

    /**
     * Hides the "RETRY" button on the panel.
     *
     * @param value hide option
     */
    public void hideRetryButton(boolean value) {
        buttonRetry.setVisible(!value);
    }

    /**
     * Hides the "CANCEL" button on the panel.
     *
     * @param value hide option
     */
    public void hideCancelButton(boolean value) {
        buttonCancel.setVisible(!value);
        hButtonsGap.setVisible(!value);
    }
    
    /**
     * Sets text for the "OK" button on the panel.
     *
     * @param text text
     */
    public void setTextOkButton(String text) {
        buttonOk.setText(text);
    }
    
    /**
     * Sets text for the "RETRY" button on the panel.
     *
     * @param text text
     */
    public void setTextRetryButton(String text) {
        buttonRetry.setText(text);
    }
    
    /**
     * Sets text for the "CANCEL" button on the panel.
     *
     * @param text text
     */
    public void setTextCancelButton(String text) {
        buttonCancel.setText(text);
    }

    /**
     * Locks the "OK" button.
     *
     * @param isLocked lock
     */
    public void lockOkButton(boolean isLocked) {
        buttonOk.lock(isLocked);
    }

    /**
     * Locks the "RETRY" button.
     *
     * @param isLocked lock
     */
    public void lockRetryButton(boolean isLocked) {
        buttonRetry.lock(isLocked);
    }

    /**
     * Locks the "CANCEL" button.
     *
     * @param isLocked lock
     */
    public void lockCancelButton(boolean isLocked) {
        buttonCancel.lock(isLocked);
    }
    
    // ----- Paginater API -----
    
    public void setPaginaterCount(int count) {
        // Forwards the page count to the paginater.
        paginater.setCount(count);
    }
    
    /**
     * Returns the page number currently selected in the paginater.
     */
    public int getPaginaterCurrentNumber() {
        return paginater.getCurrentNumber();
    }
    
    // -------------------- Action handler --------------------

    /**
     * Abstract class for action handler. Implements button actions interface.
     */
    public abstract static class ActionHandler {
        public abstract void okClicked();
        public abstract void retryClicked();
        public abstract void cancelClicked();
    }

    /**
     * Action handler setter.
     *
     * @param handler handler
     */
    public void setActionHandler(ActionHandler handler) {
        actionHandler = handler;
    }
    
    // ----- Paginater API -----
    
    public void setPaginaterActionHandler(Action action) {
        // The paginater runs this action by itself; it does not go through the ActionHandler.
        paginater.setAction(action);
    }
    
    // -------------------- Component events --------------------

    /**
     * Creates existing events and assigns them to components.
     */
    private void initEvents() {
        buttonOk.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A locked button still receives mouse events, so this check is what blocks the
                // action. A click with no handler set is dropped.
                if (actionHandler != null && !buttonOk.isLocked()) {
                    actionHandler.okClicked();
                }
            }
        });

        buttonRetry.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (actionHandler != null && !buttonRetry.isLocked()) {
                    actionHandler.retryClicked();
                }
            }
        });

        buttonCancel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (actionHandler != null && !buttonCancel.isLocked()) {
                    actionHandler.cancelClicked();
                }
            }
        });
    }

    // -------------------- Components layout --------------------

    /**
     * Creates all components and assigns their parameters.
     */
    private void initComponents() {
        setMinimumSize(new Dimension(0, FOOTER_HEIGHT));
        setMaximumSize(new Dimension(Short.MAX_VALUE, FOOTER_HEIGHT));
        setBackground(FOOTER_BACKGROUND);
        // A one-pixel line on the top edge only separates the footer from the content above it.
        setBorder(javax.swing.BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR));
        
        // OK and Retry use the ACTIVE style; Cancel uses PASSIVE.
        buttonOk = new OptionButton(OptionButton.ACTIVE,
                SksLanguage.getBundle().getString("OK"));
        buttonRetry = new OptionButton(OptionButton.ACTIVE,
                SksLanguage.getBundle().getString("RETRY"));
        buttonCancel = new OptionButton(OptionButton.PASSIVE,
                SksLanguage.getBundle().getString("CANCEL"));

        hButtonsGap = new JPanel();
        hButtonsGap.setMaximumSize(new Dimension(BUTTONS_GAP, 1));
        hButtonsGap.setMinimumSize(new Dimension(BUTTONS_GAP, 1));
        hButtonsGap.setPreferredSize(new Dimension(BUTTONS_GAP, 1));
        hButtonsGap.setSize(new Dimension(BUTTONS_GAP, 1));
        
        paginater = new Paginater();
        
        GroupLayout panelLayout = new GroupLayout(this);
        setLayout(panelLayout);

        // The paginater sits on the left. Two zero-minimum gaps that can grow take the spare width
        // on either side of the button row, which centres Cancel, Retry and OK in the space right
        // of the paginater.
        panelLayout.setHorizontalGroup(
            panelLayout.createSequentialGroup()
                .addGroup(panelLayout.createSequentialGroup()
                    .addComponent(paginater))
                .addGap(0, 0, Short.MAX_VALUE)
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addGroup(panelLayout.createSequentialGroup()
                    .addComponent(buttonCancel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(buttonRetry)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(buttonOk)))
                .addGap(0, 0, Short.MAX_VALUE)
        );

        // The paginater and all three buttons share one baseline-aligned row.
        panelLayout.setVerticalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(paginater)
                    .addComponent(buttonOk)
                    .addComponent(buttonRetry)
                    .addComponent(buttonCancel))
                .addGap(0, 0, Short.MAX_VALUE)
        );
    }
}
