/*
 * Builds a Dialog whose content is a layout loaded from ClientAreaUtility.fxml, with this object
 * as the FXML controller, plus Continue and Cancel buttons. showX shows it and blocks until it
 * closes. showXX instead opens a separate 800 by 600 stage that holds a single text node.
 */
package cft.isd.ui.view.impl.javafx;

import cft.isd.ui.view.skin.SkinResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class XDialog extends Dialog {
	public XDialog(String s) {
		this();
	}

	public XDialog() {
		this.setTitle("Start Dialog");
		this.setHeaderText("Look, an Dialog");

		Region root;
		try {
			// The controller is set before load so that @FXML members such as handleUtilityAction
			// bind to this instance. If loading fails, an empty Region is used and the dialog can
			// still open.
			FXMLLoader fxmlLoader = new FXMLLoader(SkinResourceBundle.class.getResource("ClientAreaUtility.fxml"));

			fxmlLoader.setController(this);
			root = (Region) fxmlLoader.load();
		} catch (Exception ex) {
			root = new Region();
		}

		// The loaded layout is first made the root of a scene in a window-modal utility stage and
		// sized there; that stage is not shown here.
		Stage utilityStage = new Stage();
		utilityStage.setTitle("Stage Utility type demo");
		Scene scene = new Scene(root);
		utilityStage.setScene(scene);
		utilityStage.initModality(Modality.WINDOW_MODAL);
		utilityStage.sizeToScene();

		// Detach the loaded layout from the utility scene so it can be placed in the dialog pane.
		scene.setRoot(new Group());
		this.getDialogPane().setContent(root);

		// ButtonData.OK_DONE marks Continue as the dialog's confirming button.
		ButtonType loginButtonType = new ButtonType("Continue", ButtonBar.ButtonData.OK_DONE);

		this.getDialogPane().getButtonTypes().addAll(loginButtonType, ButtonType.CANCEL);
	}

	/**
	 * Hides whichever window holds the node that fired the event.
	 */
	@FXML
	private void handleUtilityAction(ActionEvent event) {
		System.out.println("handleUtilityAction");
		((Node) event.getSource()).getScene().getWindow().hide();
	}

	public void showX() {
		this.showAndWait();
		System.out.println("show");
	}

	public void showXX() {

		Stage dialog = new Stage();
		dialog.initStyle(StageStyle.UTILITY);
		dialog.initStyle(StageStyle.UNDECORATED);
		dialog.initStyle(StageStyle.DECORATED);

		new Image("cft/isd/ui/view/skin/img/exit-bundle.png");
		Scene scene = new Scene(new Group(new Text(25, 25, "Hello World!")));

		dialog.setScene(scene);
		dialog.setWidth(800);
		dialog.setHeight(600);
		dialog.showAndWait();
		dialog.toFront();
		System.out.println("show");
	}
}
