package ixbevik;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

import ixbevik.util.ApplicationContext;
import ixbevik.util.LanguageLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AboutScreen extends AnchorPane implements Initializable {

    private final Logger log = LogManager.getLogger(PrimaryController.class);
    private final ApplicationContext context = ApplicationContext.getInstance();

    @FXML
    private Label versionLabel;

    @FXML
    private Label copyrightLbl;
    
    @FXML
    private Label deviceVersion;
    
    @FXML
    private Label languageFile;

    /**
     * Controller and root must both be set before load() so that the FXML root element attaches to
     * this pane. A failed load is only logged, and the pane stays empty.
     */
    public AboutScreen() {
        FXMLLoader fxmlLoader = new FXMLLoader(AboutScreen.class.getResource("aboutScreen.fxml"),
                LanguageLoader.getResourceBundle());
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
        log.info("Version--> ");
        log.info(context.getProductVersion());
        // The prefix comes from the 'Version' bundle key. If that key is missing, getString throws
        // MissingResourceException.
        versionLabel.setText(LanguageLoader.getResourceBundle().getString("Version") + " " + context.getProductVersion());
        deviceVersion.setText(context.getDeviceFileVersion());
        languageFile.setText(context.getLanguageFileVersion());
        copyrightLbl.setText(LanguageLoader.getResourceBundle().getString("Copyright") + " (C) Northwind Systems, 2019-2020.");
    }

}
