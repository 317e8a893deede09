package ixbevik.util;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import ixbevik.lm.LoadingBoxController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog helpers shared by the screens. Both return their window without showing it.
 */
public class UIUtils {

    private static final Logger log = LogManager.getLogger(UIUtils.class);

    /**
     * With no button types the alert keeps the default buttons of its type.
     */
    public static Alert showAlert(Alert.AlertType alertType, String message, ButtonType... buttonTypes) {
        return new Alert(alertType, message, buttonTypes);
    }

    /**
     * The wait box view is resolved beside LoadingBoxController, which it names as its controller.
     */
    public static Stage loadWaitBox(String fxml, Window owner, StageStyle stageStyle, Modality modality) {
        Stage stage = new Stage(stageStyle);
        try {
            Parent root = FXMLLoader.load(LoadingBoxController.class.getResource(fxml), LanguageLoader.getResourceBundle());
            stage.setScene(new Scene(root));
        } catch (IOException e) {
            log.error("error", e);
        }
        stage.initOwner(owner);
        stage.initModality(modality);
        return stage;
    }
}
