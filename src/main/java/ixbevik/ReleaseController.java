/*
 * Shows release notes read from "marcrelease.properties" in the working directory: key "1" fills
 * the version label, key "2" the date label, and keys "3" onward each add a bold numbered heading
 * and a wrapped text label to the VBox. The class is its own FXML root and controller, so building
 * it loads MarcRelease.fxml and runs initialize before the constructor returns.
 */
package ixbevik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import ixbevik.util.LanguageLoader;

public class ReleaseController extends AnchorPane implements Initializable {

    @FXML
    private AnchorPane aPane;

    @FXML
    private VBox vbox;

    @FXML
    private Label versionNo;

    @FXML
    private Label releaseDate;
    private ObservableList<String> value = FXCollections.observableArrayList();

    String marcUpdateFile = System.getProperty("user.dir") + File.separator + "marcrelease.properties";

    /**
     * Setting this object as both controller and root lets the FXML fill this AnchorPane and
     * inject its fields; a load failure is printed, leaving an empty pane.
     */
    public ReleaseController() {
        FXMLLoader fxmlLoader = new FXMLLoader(ReleaseController.class.getResource("MarcRelease.fxml"), LanguageLoader.getResourceBundle());
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        try {

            // The name is relative, so it resolves against the process's working directory.
            Properties prop = readPropertiesFile("marcrelease.properties");
            System.out.println("Total Property Size " + prop.size());

            versionNo.setText("Version No : " + prop.getProperty("1"));
            releaseDate.setText("Release Date : " + prop.getProperty("2"));

            // Assumes keys run from "1" to the entry count without gaps; with keys 1 to 5 the loop
            // reads 3, 4 and 5 and numbers them 1, 2 and 3. A gap makes getProperty return null,
            // the split throws, and the catch keeps the labels added so far.
            for (int i = 3; i <= prop.size(); i++) {

                String number = String.valueOf(i - 2);

                // The limit of 2 splits at the first colon only, so "Export:Fixed: time" gives
                // heading "Export" and text "Fixed: time".
                String[] property = prop.getProperty(String.valueOf(i)).split(":", 2);

                Label main = new Label(number + "." + property[0]);

                main.setStyle("-fx-font-weight: bold;");
                main.setMinWidth(Region.USE_COMPUTED_SIZE);
                main.setMinHeight(Region.USE_COMPUTED_SIZE);

                // An entry without a colon keeps its whole value as the heading and gets empty
                // text.
                Label label = new Label(property.length > 1 ? property[1] : "");

                label.setMinWidth(Region.USE_COMPUTED_SIZE);
                label.setMinHeight(Region.USE_COMPUTED_SIZE);
                label.setTextAlignment(TextAlignment.JUSTIFY);
                label.setWrapText(true);

                VBox.setVgrow(main, Priority.ALWAYS);
                VBox.setVgrow(label, Priority.ALWAYS);

                vbox.getChildren().add(main);
                vbox.getChildren().add(label);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

       

    }

    /**
     * Returns null when the file cannot be opened or read, having printed the error; the caller's
     * prop.size() then throws and the catch in initialize handles it.
     */
    public static Properties readPropertiesFile(String fileName) throws IOException {
        FileInputStream fis = null;
        Properties prop = null;
        try {

            fis = new FileInputStream(fileName);
            prop = new Properties();
            prop.load(fis);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return prop;
    }

}
