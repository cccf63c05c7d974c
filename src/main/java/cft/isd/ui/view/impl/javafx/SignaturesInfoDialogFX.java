/*
 * Shows signature check results as a table of signer certificates, with an optional HTML document
 * above it and an optional note about an attached file below it. The constructor turns each
 * non-null CertificateInfo and its validity flag into an Info row, then builds the layout in
 * initComponents and wires the handlers in initEvents. A public showDialog overload either loads
 * content or hides the HTML area, then blocks until a button handler stores a code in retVal and
 * closes the stage. Callers then read that code through getRetVal. Double-clicking a row opens the
 * details of the matching certificate through JavaFxView.
 */
package cft.isd.ui.view.impl.javafx;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.skin.SkinManager;
import cft.isd.ui.view.skin.SkinResourceBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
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

public class SignaturesInfoDialogFX extends Stage {

	/**
	 * Sizes are static and shared by all instances; each constructor overwrites them from the
	 * current screen.
	 */
	private static int WND_WIDTH = 800;
	private static int WND_HEIGHT = 600;
	private static int JFX_WIDTH = WND_WIDTH - 2; // 798;
	private static int JFX_HEIGHT = WND_HEIGHT - 198; // 402;
	private static final int TBL_HEIGHT = 100;

	public static final int HEADER_HEIGHT = 42;
	public static final int FOOTER_HEIGHT = 52;

	String TITLE_TXT;

	private HtmlSceneFX htmlScene;
	private VBox web;
	private HBox headerPane;
	private Label title;
	private Label close;

	private Node closeX;
	private Node buttonOk;
	private Node buttonRetry;
	private Node buttonCancel;

	private int retVal;
	private boolean needSave;

	private CertificateInfo[] certInfos;

	/**
	 * One table row. PropertyValueFactory resolves these getters by the property names subject,
	 * issuer, valid and algorithm, so renaming a getter empties its column.
	 */
	public class Info {
		public String subject;
		public String issuer;
		public String valid;
		public String algorithm;

		public String getSubject() {
			return subject;
		}

		public String getIssuer() {
			return issuer;
		}

		public String getValid() {
			return valid;
		}

		public String getAlgorithm() {
			return algorithm;
		}
	}

	/**
	 * Table rows in display order. Rows exist only for the non-null entries of certInfos, so a row
	 * index is not a certInfos index.
	 */
	private List<Info> infos;
	private String[] attachNames;

	StackPane root;

	public SignaturesInfoDialogFX(CertificateInfo[] certInfos, boolean sigsInfo[], String[] attachNames, boolean needSave) {
		super();
		this.initStyle(StageStyle.UNDECORATED);

		Rectangle2D bounds = Screen.getPrimary().getBounds();
		WND_WIDTH = 800;
		WND_HEIGHT = (int) (bounds.getHeight() * 0.8);

		JFX_WIDTH = WND_WIDTH - 2;
		// The HTML view is 198 pixels shorter than the window, which leaves room for the 100-pixel
		// table; on a 1080-pixel screen it gets 864 - 198 = 666 pixels.
		JFX_HEIGHT = WND_HEIGHT - 198;

		root = new StackPane();
		Scene scene = new Scene(root);
		this.setScene(scene);

		SksLanguageBundle res = SksLanguage.getBundle();

		TITLE_TXT = res.getString("TITLE_SIG_INFOS");
		super.setTitle(TITLE_TXT);

		root.setPrefWidth(WND_WIDTH);
		root.setStyle("-fx-border-width: 2px; -fx-border-color: #e2e2e2;");

		this.attachNames = attachNames;
		this.needSave = needSave;

		// Null or empty certInfos gives an empty immutable list and leaves the certInfos field
		// null. sigsInfo is read at the same index i as certInfos, so it must be at least as long.
		if (certInfos != null && certInfos.length > 0) {
			this.certInfos = certInfos;
			infos = new ArrayList<SignaturesInfoDialogFX.Info>(certInfos.length);
			for (int i = 0; i < certInfos.length; i++) {
				if (certInfos[i] != null) {
					Info info = new Info();
					info.subject = certInfos[i].getSubjectCN();
					info.issuer = certInfos[i].getIssuerCN();
					// The validity column holds localized text from the bundle, not the boolean
					// flag.
					info.valid = (sigsInfo[i]) ? res.getString("VALID") : res.getString("INVALID");
					info.algorithm = certInfos[i].getPublicKeyAlgorithm();

					infos.add(info);
				}
			}

		} else
			infos = Collections.emptyList();

		// attachNames and needSave are stored before this call because initComponents uses them to
		// choose the note and the bottom buttons.
		initComponents();
		initEvents();

		setHeaderBackground(SkinManager.getTitleBackground());
		setHeaderForeground(SkinManager.getTitleForeground());
	}

	private StackPane getDialogPane() {
		return root;
	}

	/**
	 * Whatever the type, hides the HTML area and takes it out of layout, so the table moves up
	 * instead of leaving a blank gap.
	 */
	public void showDialog(int type) {
		web.setVisible(false);
		web.setManaged(false);
		showDialog();
	}

	/**
	 * Content must be loaded before showDialog is called, because that call blocks until the stage
	 * closes.
	 */
	public void showDialog(File html) {
		htmlScene.loadContent(html);
		showDialog();
	}

	public void showDialog(String doc) {
		htmlScene.loadContent(doc);
		showDialog();
	}

	private void showDialog() {
		this.showAndWait();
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

		buttonOk.setOnMouseClicked(event -> onOk());
		buttonRetry.setOnMouseClicked(event -> onRetry());
		buttonCancel.setOnMouseClicked(event -> onCancel());

		close.setOnMouseClicked(event -> onClose());
		closeX.setOnMouseClicked(event -> onClose());
	}

	protected void onOk() {
		retVal = 1;
		_dispose();
	}

	/**
	 * Bound to the button labelled with the SAVE string; gives code 4.
	 */
	protected void onRetry() {
		retVal = 4;
		_dispose();
	}

	/**
	 * Bound to the button labelled with the OPEN string; gives code 2.
	 */
	protected void onCancel() {
		retVal = 2;
		_dispose();
	}

	protected void onClose() {
		retVal = 8;
		_dispose();
	}

	private void _dispose() {
		this.close();
	}

	/**
	 * Returns the code from the last handler: 1 OK, 4 Save button, 2 Open button, 8 close, or 0 if
	 * the stage closed any other way.
	 */
	public int getRetVal() {
		return retVal;
	}

	/**
	 * Maps a table row back to certInfos by counting only non-null entries, because the
	 * short-circuit && runs ++row only for them. For certInfos {a, null, b} and number 1, a
	 * becomes row 0, the null is skipped, and b becomes row 1 and is shown. A selection index of
	 * -1 never matches, since row starts at -1 and is incremented before the test.
	 */
	private void showCertInfo(int number) {
		// Any Throwable from the lookup or from the details dialog is caught and dropped, so a
		// failed double click leaves this dialog as it was.
		try {
			JavaFxView v = new JavaFxView();
			int row = -1;
			for (int i = 0; i < certInfos.length; i++) {
				if (certInfos[i] != null && ++row == number) {
					v.showCertificateInfoDialog(certInfos[i]);
					break;
				}
			}
		} catch (Throwable e) {
		}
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
		title.setMaxWidth(WND_WIDTH - 100);
		close.setMaxWidth(100.0);
		close.setAlignment(Pos.BASELINE_RIGHT);
		close.setPadding(new Insets(0.0, 8.0, 0.0, 0.0));

		closeX = SKSJDialogFX.createCloseButton(SkinResourceBundle.getImageURL("exit-bundle.png"));
		closeX.setCursor(Cursor.HAND);

		headerPane.getChildren().addAll(title, close, closeX);

		content.getChildren().add(headerPane);

		htmlScene = new HtmlSceneFX(JFX_WIDTH, JFX_HEIGHT);
		Node htmlPanel = htmlScene.getHtmlPanel();
		web = new VBox();
		web.getChildren().add(htmlPanel);

		content.getChildren().add(web);

		// The bundle array must hold at least four names, one for each column in this order.
		String[] columnNames = res.getStringArray("SIG_INFOS_COLUMN_NAMES");

		final TableView<Info> signsPanel = new TableView<Info>(FXCollections.observableArrayList(infos));

		TableColumn<Info, String> c1 = new TableColumn<Info, String>(columnNames[0]);
		c1.setCellValueFactory(new PropertyValueFactory<Info, String>("subject"));
		signsPanel.getColumns().add(c1);

		TableColumn<Info, String> c2 = new TableColumn<Info, String>(columnNames[1]);
		c2.setCellValueFactory(new PropertyValueFactory<Info, String>("issuer"));
		signsPanel.getColumns().add(c2);

		TableColumn<Info, String> c3 = new TableColumn<Info, String>(columnNames[2]);
		c3.setCellValueFactory(new PropertyValueFactory<Info, String>("valid"));
		signsPanel.getColumns().add(c3);

		TableColumn<Info, String> c4 = new TableColumn<Info, String>(columnNames[3]);
		c4.setCellValueFactory(new PropertyValueFactory<Info, String>("algorithm"));
		signsPanel.getColumns().add(c4);

		signsPanel.setMinHeight(TBL_HEIGHT);
		signsPanel.setPrefHeight(TBL_HEIGHT);

		// Single selection means a double click reports exactly one row index, which showCertInfo
		// maps to a certificate.
		signsPanel.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		// double click on a row opens the certificate details
		signsPanel.setOnMouseClicked(click -> {
			if (click.getClickCount() == 2) {
				showCertInfo(signsPanel.getSelectionModel().getSelectedIndex());
			}
		});

		// The constrained policy shares the table width among the four columns, so there is no
		// horizontal scroll.
		signsPanel.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

		content.getChildren().add(signsPanel);

		VBox attachPane = new VBox();
		attachPane.setPadding(new Insets(1, 1, 1, 1));
		attachPane.setSpacing(5);
		attachPane.setAlignment(Pos.TOP_LEFT);

		HBox buttonPane = new HBox();
		buttonPane.setPadding(new Insets(1, 1, 1, 1));
		buttonPane.setSpacing(5);
		buttonPane.setAlignment(Pos.TOP_LEFT);

		buttonPane.setMinHeight(FOOTER_HEIGHT);

		buttonPane.setPrefHeight(FOOTER_HEIGHT);

		buttonPane.setStyle("-fx-border-color: #E2E2E2; -fx-border-width: 1px");
		// This CENTER alignment replaces the TOP_LEFT set above.
		buttonPane.setAlignment(Pos.CENTER);
		buttonPane.setBackground(new Background(new BackgroundFill(Color.web("#f0f0f0"), CornerRadii.EMPTY, Insets.EMPTY)));

		buttonOk = SKSJDialogFX.createImageButton(res.getString("OK"), true);
		buttonRetry = SKSJDialogFX.createImageButton(res.getString("SAVE"), true);
		buttonCancel = SKSJDialogFX.createImageButton(res.getString("OPEN"), false);

		// Only the first attachment name is used. With needSave, the note adds the open-or-save
		// text and the bar shows Open then Save; otherwise it shows only OK. Without an
		// attachment, the note pane is left out and only OK is shown.
		if (attachNames != null && attachNames[0] != null) {

			String attachText;
			if (needSave) {
				// ATTACHED_FILE_INFO is used as a format string, with the attachment name as its
				// argument.
				attachText = String.format(res.getString("ATTACHED_FILE_INFO"), attachNames[0]) + " " + res.getString("OPEN_OR_SAVE");
				buttonRetry.getScene();
				buttonPane.getChildren().addAll(buttonCancel, buttonRetry);
			} else {
				attachText = String.format(res.getString("ATTACHED_FILE_INFO"), attachNames[0]);
				buttonPane.getChildren().addAll(buttonOk);
			}

			// The note is a read-only, wrapped TextArea fixed at 40 pixels high.
			TextArea attach = new TextArea(attachText);
			attach.setWrapText(true);
			attach.setEditable(false);
			attach.setMinHeight(40.0);
			attach.setPrefHeight(40.0);
			attachPane.getChildren().add(attach);

			content.getChildren().add(attachPane);

		} else {
			buttonPane.getChildren().addAll(buttonOk);
		}

		content.getChildren().add(buttonPane);

		getDialogPane().getChildren().add(content);
	}

}
