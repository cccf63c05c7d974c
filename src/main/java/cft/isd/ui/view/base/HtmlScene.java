package cft.isd.ui.view.base;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.web.WebView;

/**
 * Shows a document's HTML in a JavaFX WebView. All methods run on the JavaFX thread, and
 * createScene comes before any loadContent.
 */
public abstract class HtmlScene {

    static {
        // JavaFX's Node and NodeHelper initialize each other. The first scene, built on the JavaFX
        // thread, and the first JFXPanel shown from the caller's thread would each start one of
        // them and wait for the other forever, so Node is initialized here first.
        try {
            Class.forName(Node.class.getName());
        } catch (ClassNotFoundException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private WebView webView;

    protected Parent createScene() {
        webView = new WebView();
        return webView;
    }

    /**
     * A null file shows an empty page.
     */
    public void loadContent(File file) {
        if (file == null) {
            loadContent((String) null);
        } else {
            webView.getEngine().load(file.toURI().toString());
        }
    }

    /**
     * A null text shows an empty page.
     */
    public void loadContent(String html) {
        webView.getEngine().loadContent(html == null ? "" : html);
    }
}
