package cft.isd.ui.view.impl.javafx;

import cft.isd.ui.view.skin.SkinResourceBundle;

import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Buttons of the JavaFX dialogs, drawn with the first frame of the skin's button strips.
 */
class SKSJDialogFX {

    /**
     * Button with a centred text on the active (white text) or passive (blue text) button image,
     * whose strip holds four frames.
     */
    static Node createImageButton(String text, boolean active) {
        ImageView image = firstFrame(SkinResourceBundle.getImageURL(active ? "button_active-bundle.png" : "button_passive-bundle.png"), 4);
        Label label = new Label(text);
        label.setFont(Font.font("Arial", FontWeight.BOLD, 12));
        label.setTextFill(active ? Color.WHITE : Color.web("#029dd8"));
        StackPane button = new StackPane(image, label);
        button.setCursor(Cursor.HAND);
        return button;
    }

    /**
     * Close icon from a strip of two frames.
     */
    static Node createCloseButton(String imageURL) {
        return firstFrame(imageURL, 2);
    }

    private static ImageView firstFrame(String url, int frames) {
        Image img = new Image(url);
        ImageView view = new ImageView(img);
        view.setViewport(new Rectangle2D(0, 0, img.getWidth(), img.getHeight() / frames));
        return view;
    }
}
