/*
 * Provides a pane whose plus button opens the communication settings window. It also holds two
 * checks that compare a product_version read from a JSON file against the running version held in
 * ApplicationContext. isProductUpdated tries the remote file first: it downloads it, parses it,
 * encrypts the downloaded copy through DeviceFileUtil, and on any exception falls back to
 * getLocalVersionFile. getLocalVersionFile decrypts the stored systemmcu file and compares the
 * same key. Both checks show the user an alert before returning false on a mismatch.
 */
package ixbevik;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import ixbevik.util.ApplicationContext;
import ixbevik.util.DeviceFileUtil;
import ixbevik.util.LanguageLoader;
import ixbevik.util.UIUtils;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddScreen extends AnchorPane implements Initializable {

    private final Logger log = LogManager.getLogger(AddScreen.class.getName());
    private final ContextMenu contextMenu = new ContextMenu();
    private final ApplicationContext context = ApplicationContext.getInstance();

    public AddScreen() {
        FXMLLoader fxmlLoader = new FXMLLoader(AddScreen.class.getResource("addScreen.fxml"),LanguageLoader.getResourceBundle());
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("error", e);
        }

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    @FXML
    private void onPlusButtonClick(ActionEvent event) {
        log.info("----- onPlusButtonClick() ----- ");
        context.setProductIsUpdated(true);
        if (context.getProductIsUpdated()) {
            log.info("********************* Product update verification completed ************************");
            // Opens CommunicationSetting with the arguments "Next" and "mfm" in an
            // application-modal utility window. The window is owned by App.getOwner(), which needs
            // App's canvas to be set and shown already.
            Scene scene = new Scene(new CommunicationSetting("Next", "mfm"));
            Stage stage = new Stage();
            stage.setScene(scene);
            stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/MarcAdmin.png")));
            stage.setTitle("Setting");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(App.getOwner());
            stage.initStyle(StageStyle.UTILITY);
            stage.show();

        } else {
            log.info("Product is not updated");
        }

    }
    
    /**
     * Returns true only when the trimmed remote product_version equals the trimmed local version.
     * For example, " 1.2.0" and "1.2.0" match, but "1.2.1" does not.
     */
    public boolean isProductUpdated() {

        try {

            URL fileURL = new URL("https://downloads.example/files/systemmcu.json");
            File tempFile = new File("\\systemmcu");
            // The download is written to a local file because that same file is parsed next and
            // then passed to DeviceFileUtil.encrypt.
            FileUtils.copyURLToFile(fileURL, tempFile);
            log.info("Version file found on server");

            // Parsing runs before encrypt is called, so the JSON is read from the content exactly
            // as it was downloaded.
            JsonObject jsonObject = new JsonParser().parse(FileUtils.readFileToString(tempFile, Charset.defaultCharset())).getAsJsonObject();
            DeviceFileUtil.encrypt(tempFile);
            String updatedVersionNo = jsonObject.get("product_version").getAsString();
           
            log.info("Local version number:{} ",context.getProductVersion());
            log.info("Updated version number on cloud:{} ",updatedVersionNo);

            if (updatedVersionNo.trim().equals(context.getProductVersion().trim())) {

                log.info("Local and cloud version match");
                return true;
            } else {
                log.info("Local and cloud version don't match");
                UIUtils.showAlert(Alert.AlertType.WARNING, LanguageLoader.getResourceBundle().getString("Please_update_the_software")).showAndWait();
                return false;

            }
        } catch (Exception e) {
            log.info("Version file not found:{} ", e.getLocalizedMessage());
            log.info("System file not found on server, checking local system file");
            return getLocalVersionFile();

        }
    }

    /**
     * Decrypts the stored systemmcu file and applies the same trimmed comparison. Only IOException
     * is handled: the user is told to connect to the internet and false is returned. Other
     * failures, such as a missing product_version key, reach the caller.
     */
    public boolean getLocalVersionFile() {
        try {
            File decryptedFileObject = DeviceFileUtil.decrypt("systemmcu");
            JsonObject jsonObject = new JsonParser().parse(FileUtils.readFileToString(decryptedFileObject, Charset.defaultCharset())).getAsJsonObject();
            String updatedVersionNo = jsonObject.get("product_version").getAsString();
            log.info("localVersionNumber:{} ", context.getProductVersion());
            log.info("updatedVersionNo:{}", updatedVersionNo);

            if (updatedVersionNo.trim().equals(context.getProductVersion().trim())) {
                log.info("Local and cloud version match from local file");
                return true;
            } else {
                log.info("Local and cloud version don't match");
                UIUtils.showAlert(Alert.AlertType.ERROR, LanguageLoader.getResourceBundle().getString("Please_update_the_software")).showAndWait();
                return false;
            }

        } catch (IOException e) {
            log.error("System file is missing. Please update the Software");
            UIUtils.showAlert(Alert.AlertType.ERROR,LanguageLoader.getResourceBundle().getString("System_file_is_missing.\n_Please_connect_to_internet")).showAndWait();
            return false;
        }

    }

}
