package cft.isd.ui.view.impl.javafx;

import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Lets the user move an undecorated stage by dragging the given node with the left mouse button.
 */
class DialogDraggingListenerFX {

    private double dx;

    private double dy;

    DialogDraggingListenerFX(Stage stage, Node element) {
        element.addEventHandler(MouseEvent.MOUSE_PRESSED, evt -> {
            dx = evt.getScreenX() - stage.getX();
            dy = evt.getScreenY() - stage.getY();
        });
        element.addEventHandler(MouseEvent.MOUSE_DRAGGED, evt -> {
            if (evt.getButton() == MouseButton.PRIMARY) {
                stage.setX(evt.getScreenX() - dx);
                stage.setY(evt.getScreenY() - dy);
            }
        });
    }
}
