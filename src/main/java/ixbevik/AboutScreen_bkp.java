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

public class AboutScreen_bkp extends AnchorPane implements Initializable {

    private final Logger log = LogManager.getLogger(PrimaryController.class);
    private final ApplicationContext context = ApplicationContext.getInstance();

    @FXML
    private Label versionLabel;

    @FXML
    private Label copyrightLbl;

    /**
     * Controller and root are set before load(). Any fx:id in the FXML that has no matching field
     * here is not injected. A load failure is only logged.
     */
    public AboutScreen_bkp() {
        FXMLLoader fxmlLoader = new FXMLLoader(AboutScreen.class.getResource("aboutScreen.fxml"),LanguageLoader.getResourceBundle());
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
        // Joins the localized 'Version' text and the product version with a single space.
        versionLabel.setText(LanguageLoader.getResourceBundle().getString("Version")+" "+context.getProductVersion());
        copyrightLbl.setText(LanguageLoader.getResourceBundle().getString("Copyright")+" (C) Northwind Systems, A Fabrikam Holdings Company, 2019-2020.");
    }

}
