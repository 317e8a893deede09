/*
 * Starts the JavaFX application. main picks the root log level from user preferences and launches.
 * start then reads the product version from the classpath, stores the device and language file
 * versions from decrypted local JSON files in ApplicationContext, loads the language bundle and
 * shows the primary scene maximized. LanguageLoader's bundle must be set before loadFXML runs,
 * because FXML loading here always passes that bundle. The static canvas, registered through
 * setCanvas, is what getOwner uses to find the main window for child dialogs.
 */
package ixbevik;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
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
import ixbevik.util.DeviceFileUtil;
import ixbevik.util.LanguageLoader;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * JavaFX App
 */
public class App extends Application {

    private static final Logger log = LogManager.getLogger(App.class);
    /**
     * Scene for the main window, kept static and assigned once in start.
     */
    private static Scene scene;
    /**
     * Per-user preferences node, read in main for log_level before the JavaFX runtime starts.
     */
    private static final Preferences preferences = Preferences.userRoot().node("marc-utility");
    private final ApplicationContext context = ApplicationContext.getInstance();
    /**
     * Main content pane registered through setCanvas; it is null until that call.
     */
    private static AnchorPane canvas;

    @Override
    public void start(Stage stage) throws IOException {
        System.out.println("****************** Start App Class ******************");
        Properties versionProperties = new Properties();
        // getResourceAsStream returns null when the resource is absent, and load then throws,
        // which aborts start.
        InputStream inputStream = getClass().getResourceAsStream("/version.properties");
        System.err.println("properties ---->"+inputStream);
        versionProperties.load(inputStream);
        inputStream.close();
        // Keeps the text before the first hyphen, so "2.3.1-SNAPSHOT" becomes "2.3.1". If the
        // 'version' property is missing, this line throws NullPointerException.
        String versionNumber = versionProperties.getProperty("version").split("-")[0];
        log.info("Local Product version number: {}", versionNumber);
        context.setProductVersion(versionNumber);
        log.info("product is updated: {}", context.getProductIsUpdated());
        // Both file versions come back as empty strings when their files cannot be decrypted or
        // parsed, so start continues either way.
        String languageFileVersion=getLocalLanguageVersionFile();
        String deviceFileVersion = getLocalVersionFile();
        context.setDeviceFileVersion(deviceFileVersion);
        log.info("device file version : {}", context.getDeviceFileVersion());
        context.setLanguageFileVersion(languageFileVersion);
        log.info("language  file version : {}", context.getLanguageFileVersion());
        
        // This must run before loadFXML, which passes LanguageLoader's bundle to the loader.
        loadLanguage();
        Thread.currentThread().setName("UI");
        log.info("Starting marc Configuration Utility");
        scene = new Scene(loadFXML("primary"));
        stage.setScene(scene);
        stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/logo_marc.png")));
        stage.setTitle("marc Configuration Utility");
        stage.initStyle(StageStyle.UNIFIED);
        stage.show();
        stage.setMaximized(true);
    }

    private static Parent loadFXML(String fxml) throws IOException {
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
        App.canvas = canvas;
    }

    /**
     * Walks from canvas to its parent's scene window. It throws NullPointerException if setCanvas
     * was never called or if the canvas has no parent in a scene attached to a window.
     */
    public static Window getOwner() {
        return (canvas.getParent().getScene().getWindow());
    }

    public static void main(String[] args) {

        // Only the exact stored value "info" selects INFO. Any other value, including "INFO",
        // selects DEBUG. With nothing stored, the default is info.
        String level = preferences.get("log_level", "info");

        if (level.equals("info")) {
            Configurator.setRootLevel(Level.INFO);
            log.info("Logging level set to info");

        } else {
            Configurator.setRootLevel(Level.DEBUG);
            log.info("Logging level set to debug");
        }

        // launch blocks until the application exits and calls start on the JavaFX application
        // thread.
        launch(args);
    }

    /**
     * Reads the language code from /language.properties and looks for
     * user.dir/language/lang_<code>.properties; for example, "de" gives lang_de.properties. If
     * that file exists, its bundle, code and bundle name are given to LanguageLoader. Otherwise
     * English is offered after a confirmation dialog, and if the English file is also missing, the
     * application exits once the user confirms.
     */
    private void loadLanguage() {
        try {
            Properties languageProperties = new Properties();
            InputStream inputStream = getClass().getResourceAsStream("/language.properties");
            languageProperties.load(inputStream);
            inputStream.close();
            String selectedLanguage = languageProperties.getProperty("language");

            log.info("selectedLanguage:{} ", selectedLanguage);

            String currentDir = System.getProperty("user.dir");
            String folderPath = currentDir + File.separator + "language";
            String fileName = "lang_" + new Locale(selectedLanguage) + ".properties";
            File languageFile = new File(folderPath + File.separator + fileName);

            if (languageFile.exists()) {
                log.info("Language File found ");
                ResourceBundle resourceBundle = fromFile(languageFile);
                LanguageLoader.setSelectedLanguage(selectedLanguage);
                LanguageLoader.setResourceBundle(resourceBundle);
                LanguageLoader.setBundleName("lang_" + selectedLanguage);
            } else {
                log.info("Selected language file is missing. Trying to start in the English language");
                String englishFileName = "lang_" + new Locale("en") + ".properties";
                File englishLanguageFile = new File(folderPath + File.separator + englishFileName);

                if (englishLanguageFile.exists()) {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("marc lite");
                    alert.setHeaderText("Language Error");
                    alert.setContentText("Language files not found \n Press 'OK' to start in the English Language");
                    Optional<ButtonType> result = alert.showAndWait();

                    // If the user does not press OK, no bundle, language or bundle name is set
                    // here.
                    if (result.get() == ButtonType.OK) {
                        ResourceBundle resourceBundle = fromFile(englishLanguageFile);
                        LanguageLoader.setSelectedLanguage("en");
                        LanguageLoader.setResourceBundle(resourceBundle);
                        LanguageLoader.setBundleName("lang_en");
                    }
                } else {
                    log.info("English Language file is missing shutting down applicaiton...");
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("marc lite");
                    alert.setHeaderText("Language Error");
                    alert.setContentText("Language files are missing");
                    Optional<ButtonType> result = alert.showAndWait();
                    // Exit happens only on OK. Any other answer returns from this method, and
                    // startup continues without a bundle being set.
                    if (result.get() == ButtonType.OK) {
                        Platform.exit();
                        System.exit(0);
                    }

                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * PropertyResourceBundle reads the whole stream in its constructor, so the stream can be
     * closed in finally once construction returns.
     */
    private static ResourceBundle fromFile(File languageFile) throws IOException {
        FileInputStream fis = new FileInputStream(languageFile);
        System.out.println("fis--> " + languageFile.getAbsolutePath());
        try {
            return new PropertyResourceBundle(fis);
        } finally {
            fis.close();
        }
    }

    /**
     * Returns device_model_version from the first element of the decrypted devices JSON array. It
     * returns an empty string when the key is absent or when anything fails, including an empty
     * array or a root that is not an array.
     */
    public String getLocalVersionFile() {
        String updatedVersionNo = "";
        try {
            File decryptedFileObject = DeviceFileUtil.decrypt("devices");
            JsonArray jsonArray = (JsonArray) new JsonParser().parse(FileUtils.readFileToString(decryptedFileObject, Charset.defaultCharset()));
            JsonObject jsonObject = jsonArray.get(0).getAsJsonObject();
            if(jsonObject.has("device_model_version"))
            {
               updatedVersionNo = jsonObject.get("device_model_version").getAsString();
            }
            
        } catch (Exception e) {
               e.printStackTrace();
        }
        return updatedVersionNo;
    }
    /**
     * Returns language_file_version from the decrypted systemmcu JSON object, or an empty string
     * when the key is absent or reading fails.
     */
    public String getLocalLanguageVersionFile() {
        String updatedVersionNo = "";
        try {
            File decryptedFileObject = DeviceFileUtil.decrypt("systemmcu");
            JsonObject jsonObject = new JsonParser().parse(FileUtils.readFileToString(decryptedFileObject, Charset.defaultCharset())).getAsJsonObject();
            if(jsonObject.has("language_file_version"))
            {
               updatedVersionNo = jsonObject.get("language_file_version").getAsString();
               System.out.println(updatedVersionNo);
            }
           
            System.out.println(updatedVersionNo);

        } catch (Exception e) {
               e.printStackTrace();
        }
        return updatedVersionNo;
    }

}
