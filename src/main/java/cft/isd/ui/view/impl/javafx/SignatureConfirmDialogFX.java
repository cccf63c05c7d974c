/*
 * Shows one or more HTML documents, given as files or strings, in an undecorated stage and asks
 * the user to sign or cancel. The constructor sizes the window from the primary screen, copies the
 * input, builds the header, HTML view and button bar in initComponents, wires the handlers in
 * initEvents, then loads the first document. Every button handler stores a result code in retVal
 * and closes the stage, so showDialog, which blocks in showAndWait, returns that code. With more
 * than one document, a Swing paginater hosted in a SwingNode switches which document
 * loadSceneContent shows.
 */
package cft.isd.ui.view.impl.javafx;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.impl.swing.Paginater;
import cft.isd.ui.view.skin.SkinManager;
import cft.isd.ui.view.skin.SkinResourceBundle;

import java.io.File;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.SwingUtilities;

public class SignatureConfirmDialogFX extends Stage {

	/**
	 * Window and HTML view sizes are static, so every instance shares them and each constructor
	 * overwrites them; the initial values hold only until the first dialog is built.
	 */
	private static int WND_WIDTH = 800;
	private static int WND_HEIGHT = 600;
	private static int JFX_WIDTH = WND_WIDTH - 2; // 798;
	private static int JFX_HEIGHT = WND_HEIGHT - 98; // 502;

	public static final int HEADER_HEIGHT = 42;
	public static final int FOOTER_HEIGHT = 52;

	String TITLE_TXT;

	private HtmlSceneFX htmlScene;
	private HBox headerPane;
	private Label title;
	private Label close;

	private Node closeX;

	private Node buttonOk;
	private Node buttonCancel;

	private int retVal;

	private int count;
	private File[] html;
	private String[] docs;
	private Paginater paginater;

	StackPane root;

	public SignatureConfirmDialogFX(Object objects) {
		super();
		this.initStyle(StageStyle.UNDECORATED);

		// Height is 80% of the primary screen height: for a 1080-pixel screen WND_HEIGHT becomes
		// 864, and the HTML view gets 798 by 864 - 98 = 766 pixels.
		Rectangle2D bounds = Screen.getPrimary().getBounds();
		WND_WIDTH = 800;
		WND_HEIGHT = (int) (bounds.getHeight() * 0.8);
		JFX_WIDTH = WND_WIDTH - 2;
		JFX_HEIGHT = WND_HEIGHT - 98;

		root = new StackPane();
		Scene scene = new Scene(root);
		this.setScene(scene);

		TITLE_TXT = SksLanguage.getBundle().getString("TITLE_SIG_CONFIRM");
		super.setTitle(TITLE_TXT);

		root.setPrefWidth(WND_WIDTH);
		root.setStyle("-fx-border-width: 2px; -fx-border-color: #e2e2e2;");

		// Only File[] and String[] are recognised; any other object, including null, leaves both
		// arrays null and count at 0. The array is cloned, so if the caller later replaces entries
		// in its own array, the dialog does not change.
		if (objects instanceof File[]) {
			docs = null;
			this.html = ((File[]) objects).clone();
			this.count = ((File[]) objects).length;
		}

		if (objects instanceof String[]) {
			html = null;
			this.docs = ((String[]) objects).clone();
			this.count = ((String[]) objects).length;
		}

		// count must be set before initComponents, which adds the paginater only when count > 1.
		// initComponents must also run before initEvents and the header colour setters, which use
		// the nodes it creates.
		initComponents();
		initEvents();
		loadSceneContent(0);

		setHeaderBackground(SkinManager.getTitleBackground());
		setHeaderForeground(SkinManager.getTitleForeground());

	}

	/**
	 * Loads entry num from whichever array is set; with an empty array count is 0, so null content
	 * is loaded instead of indexing the array.
	 */
	private void loadSceneContent(int num) {
		if (html != null && html.length > 0)
			htmlScene.loadContent(html[num]);
		if (docs != null && docs.length > 0)
			htmlScene.loadContent(docs[num]);
		if (count == 0)
			htmlScene.loadContent((String) null);
	}

	private StackPane getDialogPane() {
		return root;
	}

	/**
	 * Blocks until the stage closes and returns the code set by the handler that closed it: 1
	 * sign, 2 cancel, 8 close, or 0 if none of them ran.
	 */
	public int showDialog() {

		this.showAndWait();
		return retVal;
	}

	public void setHeaderBackground(String bgColor) {
		javafx.scene.paint.Color color = JavaFxUtil.hex2rgb(bgColor, "#ED1941");
		headerPane.setBackground(new Background(new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY)));
	}

	public void setHeaderForeground(String fontColor) {
		javafx.scene.paint.Color color = JavaFxUtil.hex2rgb(fontColor, "#EFEFEF");
		title.setTextFill(color);
		close.setTextFill(color);
	}

	private void initEvents() {

		new DialogDraggingListenerFX(this, headerPane);

		// The close label and the closeX image both give code 8, which is distinct from the cancel
		// button's 2.
		buttonOk.setOnMouseClicked(event -> onOk());

		buttonCancel.setOnMouseClicked(event -> onCancel());

		close.setOnMouseClicked(event -> onClose());
		closeX.setOnMouseClicked(event -> onClose());

		// page switching reloads the shown document
		if (count > 1)
			paginater.setAction(() -> Platform.runLater(() -> {
				// Platform.runLater moves the reload out of the paginater's callback and onto the
				// JavaFX application thread, where the HTML view is updated.
				loadSceneContent(paginater.getCurrentNumber());

			}));
	}

	protected void onOk() {
		retVal = 1;
		_dispose();
	}

	protected void onCancel() {
		retVal = 2;
		_dispose();
	}

	protected void onClose() {
		retVal = 8;
		_dispose();
	}

	/**
	 * close() hides the stage, which is what lets showAndWait in showDialog return.
	 */
	private void _dispose() {
		this.close();
	}

	private void initComponents() {

		SksLanguageBundle res = SksLanguage.getBundle();

		VBox content = new VBox();
		content.setPadding(Insets.EMPTY);

		headerPane = new HBox();
		headerPane.setMinHeight(HEADER_HEIGHT);

		headerPane.setPrefHeight(HEADER_HEIGHT);
		headerPane.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
		title = new Label(TITLE_TXT);
		title.setTextFill(Color.web("#EFEFEF"));
		title.setFont(new Font("Arial", 15.0));

		close = new Label(res.getString("CLOSE"));
		close.setTextFill(Color.web("#EFEFEF"));
		close.setFont(new Font("Arial", 15.0));
		close.setCursor(Cursor.HAND);

		HBox.setHgrow(title, Priority.ALWAYS);
		HBox.setHgrow(close, Priority.ALWAYS);
		// The title gets the width left after the 100 pixels reserved for the close label.
		title.setMaxWidth(WND_WIDTH - 100);
		close.setMaxWidth(100);
		close.setAlignment(Pos.BASELINE_RIGHT);
		close.setPadding(new Insets(0.0, 8.0, 0.0, 0.0));

		closeX = SKSJDialogFX.createCloseButton(SkinResourceBundle.getImageURL("exit-bundle.png"));
		closeX.setCursor(Cursor.HAND);

		headerPane.getChildren().addAll(title, close, closeX);

		content.getChildren().add(headerPane);

		htmlScene = new HtmlSceneFX(JFX_WIDTH, JFX_HEIGHT);
		Node htmlPanel = htmlScene.getHtmlPanel();
		VBox web = new VBox();
		web.getChildren().add(htmlPanel);

		content.getChildren().add(web);

		HBox buttonPane = new HBox();
		buttonPane.setPadding(new Insets(1, 1, 1, 1));
		buttonPane.setSpacing(6);

		buttonPane.setMinHeight(FOOTER_HEIGHT);

		buttonPane.setPrefHeight(FOOTER_HEIGHT);

		buttonPane.setStyle("-fx-border-color: #E2E2E2; -fx-border-width: 1px");
		buttonPane.setAlignment(Pos.CENTER);
		buttonPane.setBackground(new Background(new BackgroundFill(Color.web("#f0f0f0"), CornerRadii.EMPTY, Insets.EMPTY)));

		buttonOk = SKSJDialogFX.createImageButton(res.getString("SIGN"), true);
		buttonCancel = SKSJDialogFX.createImageButton(res.getString("CANCEL"), false);

		// The paginater is created only for two or more documents. It is placed first and the bar
		// is aligned left, with the cancel button padded 30 pixels from it.
		if (count > 1) {
			paginater = new Paginater();
			paginater.setCount(count);
			final SwingNode swingNode = new SwingNode();
			// the Swing paginater must be attached on the Swing thread
			SwingUtilities.invokeLater(() -> {
				swingNode.setContent(paginater);
			});
			buttonCancel.setStyle("-fx-padding: 0 0 0 30;");

			buttonPane.getChildren().addAll(swingNode);
			buttonPane.setAlignment(Pos.CENTER_LEFT);
		}

		// The cancel button always comes before the sign button in the bar.
		buttonPane.getChildren().addAll(buttonCancel, buttonOk);

		content.getChildren().add(buttonPane);

		getDialogPane().getChildren().add(content);
	}

}
