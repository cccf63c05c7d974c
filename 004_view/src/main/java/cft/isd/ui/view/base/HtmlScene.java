package cft.isd.ui.view.base;

import java.io.File;

import javafx.scene.Parent;
import javafx.scene.web.WebView;

/**
 * Shows a document's HTML in a JavaFX WebView. All methods run on the JavaFX thread, and
 * createScene comes before any loadContent.
 */
public abstract class HtmlScene {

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
