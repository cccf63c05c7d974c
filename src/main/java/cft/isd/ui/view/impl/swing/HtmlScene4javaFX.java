/*
 * Embeds an HtmlScene in a Swing JFXPanel, posting scene construction and every content load to
 * the JavaFX application thread through Platform.runLater so Swing code can call them from its own
 * thread.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.view.base.HtmlScene;
import cft.isd.ui.view.utils.UIUtils;

import java.io.File;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;

import javax.swing.JDialog;

/**
 * JavaFX HTML scene, placed in JFXPanel.
 *
 */
class HtmlScene4javaFX extends HtmlScene {
    
    private JFXPanel htmlPanel;
    
    public HtmlScene4javaFX() {
        htmlPanel = new JFXPanel();
        // The scene is attached asynchronously; because runLater runs tasks in posting order,
        // loads requested after construction run after this setup.
        Platform.runLater(() -> {
            Scene scene = new Scene(new Group());
            scene.setRoot(super.createScene());
            htmlPanel.setScene(scene);
        });
    }

    public JFXPanel getHtmlPanel() {
        return htmlPanel;
    }

    @Override
    public void loadContent(File file) {
        Platform.runLater(() -> {
            super.loadContent(file);
        });
    }

    @Override
    public void loadContent(String html) {
        Platform.runLater(() -> {
            super.loadContent(html);
        });
    }

    /**
     * On Windows the parent's dispose is queued on the JavaFX thread; elsewhere it runs
     * immediately on the caller's thread.
     */
    public void dispose(JDialog parent) {
        htmlPanel = new JFXPanel();
        if (UIUtils.isWinOS()) {
            Platform.runLater(parent::dispose);
        } else {
            parent.dispose();
        }
    }
    
}
