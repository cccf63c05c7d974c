package cft.isd.ui.view.impl.javafx;

import cft.isd.ui.view.base.HtmlScene;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * HTML view of a fixed size for the JavaFX dialogs; created on the JavaFX thread.
 */
class HtmlSceneFX extends HtmlScene {

    private final StackPane htmlPanel;

    HtmlSceneFX(int width, int height) {
        htmlPanel = new StackPane(createScene());
        htmlPanel.setPrefSize(width, height);
    }

    Node getHtmlPanel() {
        return htmlPanel;
    }
}
