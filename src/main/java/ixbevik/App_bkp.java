/*
 * Starts the JavaFX application and prepares its first window. `main` sets the root log level from
 * a stored preference and then launches. `start` records the product version in the shared
 * `ApplicationContext`, then calls `loadLanguage`, which looks for a language file and stores the
 * bundle in `LanguageLoader`. Only then is the primary FXML loaded, because `loadFXML` pulls its
 * text from that stored bundle. The static canvas is null until `setCanvas` is called, and
 * `getOwner` depends on it.
 */
package ixbevik;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import ixbevik.util.ApplicationContext;
import ixbevik.util.LanguageLoader;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * JavaFX App
 */
public class App_bkp extends Application {
    private static final Logger log = LogManager.getLogger(App.class);
    private static Scene scene;
    /**
     * Static, so `main` can read it before any instance exists; it is the preferences node the
     * rest of the program reaches through `getUserPreference`.
     */
    private static final Preferences preferences = Preferences.userRoot().node("marc-utility");
    private final ApplicationContext context = ApplicationContext.getInstance();
    /**
     * Null until `setCanvas` is called; `getOwner` needs a canvas that is already attached to a
     * scene shown in a window.
     */
    private static AnchorPane canvas;

    @Override
    public void start(Stage stage) throws IOException {

        // get product version details.
        System.out.println("****************** Start App Class ******************");
        Properties versionProperties = new Properties();
        InputStream inputStream = getClass().getResourceAsStream("/version.properties");
        System.err.println("properties ---->" + inputStream);
        // The version resource must exist on the classpath and define `version`; a missing
        // resource or key makes `start` throw before any window appears.
        versionProperties.load(inputStream);
        inputStream.close();
        // Keeps only the text before the first hyphen: "1.4.2-SNAPSHOT" becomes "1.4.2", while a
        // value with no hyphen is kept whole.
        String versionNumber = versionProperties.getProperty("version").split("-")[0];
        log.info("Local Product version number: {}", versionNumber);
        context.setProductVersion(versionNumber);
        log.info("product is updated: {}", context.getProductIsUpdated());

        // Must run before `loadFXML`, since the FXML loader takes its resource bundle from
        // `LanguageLoader` at that moment.
        loadLanguage();
        // Renames the JavaFX application thread so its log lines carry the name "UI".
        Thread.currentThread().setName("UI");
        log.info("Starting marc Configuration Utility");
        scene = new Scene(loadFXML("primary"));
        stage.setScene(scene);
        stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/logo_marc.png")));
        stage.setTitle("marc Configuration Utility");
        // JavaFX accepts a stage style only before the stage is first shown, so this has to stay
        // ahead of `show`.
        stage.initStyle(StageStyle.UNIFIED);
        stage.show();
        // Maximizing after `show` lets the stage open first and then fill the screen.
        stage.setMaximized(true);
    }

    private static Parent loadFXML(String fxml) throws IOException {
        // The name is resolved next to the `App` class, so "primary" loads "primary.fxml"; the
        // bundle supplies any %key text in the FXML.
        FXMLLoader fxmlLoader = new FXMLLoader(App.class.getResource(fxml + ".fxml"), LanguageLoader.getResourceBundle());
        return fxmlLoader.load();
    }

    public static Preferences getUserPreference() {
        return preferences;
    }

    public static AnchorPane getCanvas() {
        return canvas;
    }

    public static void setCanvas(AnchorPane canvas) {
        App_bkp.canvas = canvas;
    }

    public static Window getOwner() {
        // Walks from the canvas to its parent, then the scene, then the window; a null canvas or a
        // detached parent throws here.
        return canvas.getParent().getScene().getWindow();
    }

    public static void main(String[] args) {
        // get log level from user preference, Use INFO level by default
        String level = preferences.get("log_level", "info");
        // Only the exact string "info" selects INFO; any other stored value, such as "INFO" or
        // "warn", turns on DEBUG.
        if (level.equals("info")) {
            Configurator.setRootLevel(Level.INFO);
            log.info("Logging level set to info");
        } else {
            Configurator.setRootLevel(Level.DEBUG);
            log.info("Logging level set to debug");
        }
        // Blocks until the application exits; JavaFX creates the instance and calls `start` on its
        // UI thread.
        launch(args);
    }

    /**
     * load language configuiration
     */
    private void loadLanguage() {
        try {

            Properties languageProperties = new Properties();
            InputStream inputStream = getClass().getResourceAsStream("/language.properties");
            languageProperties.load(inputStream);
            inputStream.close();
            String selectedLanguage = languageProperties.getProperty("language");
            // The file is looked up as user.dir/language/lang_<locale>.properties, so "fr" is read
            // from language/lang_fr.properties.
            log.info("selectedLanguage:{} ", selectedLanguage);

            // Get the current directory
            String currentDir = System.getProperty("user.dir");

            // Build the path to the subfolder
            String folderPath = currentDir + File.separator + "language";

            // Build the file name
            String fileName = "lang_" + new Locale(selectedLanguage) + ".properties";

            // Create a File object for the text file
            File languageFile = new File(folderPath + File.separator + fileName);

            // Check if the file exists
            if (languageFile.exists()) {
                log.info("Language File found ");

                // Load the resource bundle
                ResourceBundle resourceBundle = fromFile(languageFile);
                // All three values are set together, so the language code, the bundle and the
                // bundle name describe the same file.
                LanguageLoader.setSelectedLanguage(selectedLanguage);
                LanguageLoader.setResourceBundle(resourceBundle);
                LanguageLoader.setBundleName("lang_" + selectedLanguage);
            } else {

                log.info("Selected language file is missing. Trying to start in the English language");
                // Check if for English Language file
                // Build the file name
                String englishFileName = "lang_" + new Locale("en") + ".properties";

                // Create a File object for the text file
                File englishLanguageFile = new File(folderPath + File.separator + englishFileName);
                if (englishLanguageFile.exists()) {

                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("marc lite");
                    alert.setHeaderText("Language Error");
                    alert.setContentText("Language files not found \n Press 'OK' to start in the English Language");

                    Optional<ButtonType> result = alert.showAndWait();
                    // Closing the dialog without OK stores no bundle, and `start` still goes on to
                    // load the FXML.
                    if (result.get() == ButtonType.OK) {

                        // Load the resource bundle
                        ResourceBundle resourceBundle = fromFile(englishLanguageFile);
                        LanguageLoader.setSelectedLanguage("en");
                        LanguageLoader.setResourceBundle(resourceBundle);
                        LanguageLoader.setBundleName("lang_" + "en");
                    }
                } else {
                    log.info("English Language file is missing shutting down applicaiton...");
                    // if both language file missing shutdown
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("marc lite");
                    alert.setHeaderText("Language Error");
                    alert.setContentText("Language files are missing");

                    Optional<ButtonType> result = alert.showAndWait();
                    // Only OK ends the program; any other response returns, and `start` continues.
                    if (result.get() == ButtonType.OK) {
                        Platform.exit();
                        // Ends the JVM at once, so `start` never reaches `loadFXML` without a
                        // language bundle.
                        System.exit(0);

                    }

                }

            }
        } catch (IOException e) {
            // A read error is only printed, and startup continues with whatever bundle
            // `LanguageLoader` already holds.
            e.printStackTrace(); // Handle exception
        }
    }

    private static ResourceBundle fromFile(File languageFile) throws IOException {
        FileInputStream fis = new FileInputStream(languageFile);
        System.out.println("fis--> " + languageFile.getAbsolutePath());
        try {
            return new PropertyResourceBundle(fis);
        } finally {
            // The stream is closed whether or not the bundle could be parsed.
            fis.close();
        }
    }

}
