/*
 * Shows a small modal, undecorated black popup with a localized loading text and an optional
 * animated icon while a subclass's run() executes on a background thread. spin() queues the
 * popup's display on the Swing event thread, starts the worker, and queues disposal once the
 * worker ends, whether it returns or throws. Because the dialog is modal, showing it blocks inside
 * a nested event loop that still dispatches the queued disposal, and that disposal ends the wait.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.skin.SkinResourceBundle;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

abstract class SpinDialog extends JDialog {

    /**
     * Work done while the popup is visible; it is called on a separate thread, not on the Swing
     * event thread.
     */
    protected abstract void run();

    public SpinDialog(JDialog owner) {
        super(owner, true);
        initComponents();
        // Centering comes after initComponents so it uses the final 350 by 50 size rather than an
        // empty one.
        setLocationRelativeTo(owner);
    }

    public void spin() {
        // Captured because inside the anonymous Thread below, a bare run() would resolve to the
        // thread's own method instead of this dialog's.
        SpinDialog spinner = this;
        // Queued before the worker starts, and the event queue is first-in first-out, so the show
        // request is handled before the later dispose request.
        SwingUtilities.invokeLater(spinner::start);
        new Thread() {
            @Override
            public void run() {
                try {
                    spinner.run();
                } finally {
                    // In finally so the popup is closed even when run() throws.
                    SwingUtilities.invokeLater(spinner::stop);
                }
            }
        }.start();
    }

    private void start() {
        this.setVisible(true);
    }

    private void stop() {
        this.dispose();
    }


    protected void initComponents() {
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Must come before setOpacity, which throws for a decorated window.
        setUndecorated(true);
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        if (gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
            setOpacity(0.86f);
        }
        if (gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) {
            // The outline is rebuilt from the current width and height on every resize, which
            // keeps the 20-pixel rounded corners matched to the dialog's size.
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    setShape(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 20, 20));
                }
            });
        }
        setSize(350, 50);
        JPanel mainPanel = new JPanel();
        mainPanel.setBackground(Color.BLACK);
        setContentPane(mainPanel);
        String spinnerURL = SkinResourceBundle.getImageURL("spinner-black.gif");
        JLabel spinner = new JLabel(SksLanguage.getBundle().getString("LOADING") + "...");
        spinner.setFont(new Font("Arial", Font.PLAIN, 15));
        spinner.setForeground(Color.WHITE);
        spinner.setIconTextGap(20);
        // The icon is optional: without a skin URL the label shows text only.
        if (spinnerURL != null) {
            try {
                spinner.setIcon(new ImageIcon(new URL(spinnerURL)));
            } catch (MalformedURLException e) {
            }
        }
        GroupLayout layout = new GroupLayout(mainPanel);
        mainPanel.setLayout(layout);
        // The text sits 20 pixels from the left edge and is centered vertically.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(20)
                        .addComponent(spinner)
                )
                .addGap(0, 0, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(spinner)
                .addGap(0, 0, Short.MAX_VALUE)
        );
    }
}
