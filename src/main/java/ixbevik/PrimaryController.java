/*
 * Runs the main window of a JavaFX configuration utility. It fills the root pane with an
 * AddScreen, builds a logging-level menu backed by user Preferences, and opens modal utility
 * windows for device settings, about, updater settings and releases. The update chain starts at
 * upDateAll, which calls updateDevicesFile. That task compares the server's device_model_version
 * with the local decrypted copy, then confirms on the FX thread and calls updateLanguage.
 * updateLanguage downloads the language pack, unzips it when language_file_version differs, and
 * then runs updateSoftware. Logging changes travel through Preferences: the menu items write
 * log_level, and preferenceChange applies it to the root logger.
 */
package ixbevik;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import ixbevik.util.ApplicationContext;
import ixbevik.util.DeviceFileUtil;
import ixbevik.util.FileUnzipper;
import ixbevik.util.LanguageLoader;
import ixbevik.util.UIUtils;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Implements Initializable so the FXML loader calls initialize after loggingMenu and anchorPane
 * are injected. Implements PreferenceChangeListener so writes to log_level reach preferenceChange.
 */
public class PrimaryController implements Initializable, PreferenceChangeListener {

    private final Logger log = LogManager.getLogger(PrimaryController.class);
    private final ApplicationContext context = ApplicationContext.getInstance();
    @FXML
    private Menu loggingMenu;
    @FXML
    private AnchorPane anchorPane;
    /**
     * Shared by the menu handlers, which write log_level, and by preferenceChange, which reads it
     * back.
     */
    final Preferences preferences = App.getUserPreference();
    private boolean status = false;
    /**
     * Base address of the update server; the system property marc.update.url or the environment
     * variable MARC_UPDATE_URL points it elsewhere.
     */
    private static final String UPDATE_URL = System.getProperty("marc.update.url",
            System.getenv().getOrDefault("MARC_UPDATE_URL", "https://updates.vendor.example/marc_lite"));


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        System.out.println("****************** Start Primary Screen Controller Class ****************************");
        App.setCanvas(anchorPane);
        preferences.addPreferenceChangeListener(this);
        initLoggingMenu();
        AddScreen addScreen = new AddScreen();
        // Zero anchors on all four sides make AddScreen stretch and shrink with anchorPane.
        AnchorPane.setTopAnchor(addScreen, 0.0);
        AnchorPane.setLeftAnchor(addScreen, 0.0);
        AnchorPane.setRightAnchor(addScreen, 0.0);
        AnchorPane.setBottomAnchor(addScreen, 0.0);
        anchorPane.getChildren().add(addScreen);
    }

    @FXML
    private void close(ActionEvent event) {
        preferences.removePreferenceChangeListener(this);
        Platform.exit();
        System.exit(0);
    }

    @Override
    public void preferenceChange(PreferenceChangeEvent evt) {
        if (evt.getKey().equals("log_level")) {
            String level = preferences.get(evt.getKey(), "info");
            if (level.equals("info")) {
                Configurator.setRootLevel(Level.INFO);
                log.info("Logging level changed to info");
            } else {
                Configurator.setRootLevel(Level.DEBUG);
                log.info("Logging level changed to debug");
            }
        }
    }

    /**
     * Both radio items share one ToggleGroup, so selecting one deselects the other. Each handler
     * only writes log_level; the actual level change happens in preferenceChange, which the put
     * triggers.
     */
    private void initLoggingMenu() {
        RadioMenuItem infoMenuItem = new RadioMenuItem("INFO");
        infoMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                preferences.put("log_level", "info");
               
                try {
                    // A failed flush is only logged. The put has already changed the in-memory
                    // preference, so the listener still applies the new level for this session.
                    preferences.flush();
                } catch (BackingStoreException e) {
                    log.error("error", e);
                }

            }
        });

        RadioMenuItem debugMenuItem = new RadioMenuItem("DEBUG");
        debugMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                preferences.put("log_level", "debug");
                try {
                    preferences.flush();
                } catch (BackingStoreException e) {
                    log.error("error", e);
                }
            }
        });

        ToggleGroup toggleGroup = new ToggleGroup();
        toggleGroup.getToggles().addAll(infoMenuItem, debugMenuItem);

        // Uses the same rule as preferenceChange: only an exact "info" selects INFO, and anything
        // else shows DEBUG as selected.
        if (preferences.get("log_level", "info").equals("info")) {
            infoMenuItem.setSelected(true);
        } else {
            debugMenuItem.setSelected(true);
        }

        // loggingMenu is injected from FXML, so this must run from initialize or later, never from
        // the constructor.
        loggingMenu.getItems().addAll(infoMenuItem, debugMenuItem);
    }

    @FXML
    private void onMFMDeviceClicked(ActionEvent event) {
        Scene scene = new Scene(new CommunicationSetting("Next", "mfm"));
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/MarcAdmin.png")));
        stage.setTitle("Setting");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner(App.getOwner());
        stage.initStyle(StageStyle.UTILITY);
        stage.show();
    }

    @FXML
    private void onDataLoggerClicked(ActionEvent event) {
        Scene scene = new Scene(new CommunicationSetting("Next", "dl"));
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/MarcAdmin.png")));
        stage.setTitle("Setting");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner(App.getOwner());
        stage.initStyle(StageStyle.UTILITY);
        stage.show();
    }


    @FXML
    private void onAboutUsClicked(ActionEvent event) {
        Scene scene = new Scene(new AboutScreen());
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/MarcAdmin.png")));
        stage.setTitle("About marc Configuration Utility");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner(App.getOwner());
        stage.initStyle(StageStyle.UTILITY);
        stage.show();
    }

    @FXML
    void onUpdateSettingsClicked(ActionEvent event) 
    {
      System.out.println(" in update settings clicked ");
         try 
         {
            Scene scene = new Scene(new UpdaterSettings());
            Stage stage = new Stage();
            stage.setScene(scene);
            stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/MarcAdmin.png")));
            stage.setTitle("marc Configuration Utility Updater Setting");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(App.getOwner());
            stage.initStyle(StageStyle.UTILITY);
            stage.show();
        }catch(Exception e)
        {
         e.printStackTrace();  
        }
    }
    
    @FXML
    void onMarcReleaseClicked(ActionEvent event) 
    {
        System.out.println(" in update settings clicked ");
        try 
        {
            Scene scene = new Scene(new ReleaseController());
            Stage stage = new Stage();
            stage.setScene(scene);
            stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/MarcAdmin.png")));
            stage.setTitle("marc Configuration Utility Release");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(App.getOwner());
            stage.initStyle(StageStyle.UTILITY);
            stage.show();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
      
    public boolean updateDevicesFile()
    {
        try 
        {
                    // anchorPane must already be in a shown scene. If it is not, getScene() is
                    // null, and the resulting exception lands in the outer catch.
                    Stage waitBox = UIUtils.loadWaitBox(
                    "LoadingBox.fxml", anchorPane.getScene().getWindow(), StageStyle.UNDECORATED, Modality.WINDOW_MODAL);
                Task backgroundTask = new Task<Object>() 
                {
                    @Override
                    protected Void call()
                    {
                            try
                            {
                                // The file name is appended directly to the base URL. With a base
                                // ending in "/", the request path contains a double slash.
                                URL fileURL = new URL(UPDATE_URL + "/devices.json");
                                File tempFile = new File("\\devices");
                                FileUtils.copyURLToFile(fileURL, tempFile);
                                log.info("Version file found on server");

                                // The server file must be a JSON array whose first element is an
                                // object with device_model_version. A bare object fails the cast,
                                // and an empty array fails on get(0); both land in the catch
                                // below.
                                JsonArray jsonArray = (JsonArray) new JsonParser().parse(FileUtils.readFileToString(tempFile, Charset.defaultCharset()));
                                JsonObject jsonObject = jsonArray.get(0).getAsJsonObject();
                                String updatedVersionNo = jsonObject.get("device_model_version").getAsString();
                                System.out.println(" device file cloud version number ----->"+updatedVersionNo);
                                // getLocalVersionFile returns "" on any failure. A missing or
                                // unreadable local file therefore never matches and is treated as
                                // out of date.
                                String localVersion = getLocalVersionFile();
                                System.out.println(" device file local version number ----->"+localVersion);
                                log.info("Updated version number device file on cloud:{} ",updatedVersionNo);
                                log.info("Updated version number device file on local System:{} ",localVersion);
                                
                              // This is plain string equality, not a version ordering. For
                              // example, "1.10" against "1.1" counts as different, and so does a
                              // server version older than the local one.
                              if (updatedVersionNo.equals(localVersion)) 
                              {
                                 System.out.println(" local and cloud versions match ");
                                } 
                             else 
                             {
                                 System.out.println("new  device file is available ");
                                 // DeviceFileUtil.encrypt is only reached when the versions
                                 // differ. On a match, the freshly downloaded file is left as it
                                 // is.
                                 DeviceFileUtil.encrypt(tempFile);
                                 log.info("Devices file downloaded successfully");
                                 log.info("path {}", tempFile.getAbsolutePath());
                                  System.out.println("new  device file is downloaded ");
                             }
                            // This is queued in both branches, so a successful check always shows
                            // the confirmation. After the user closes it, updateLanguage starts
                            // the next stage on the FX thread.
                            Platform.runLater(new Runnable() 
                                {
                                @Override
                                public void run() 
                                {
                                UIUtils.showAlert(Alert.AlertType.CONFIRMATION,
                                LanguageLoader.getResourceBundle()
                                .getString("Devices_Updated_Successfully,\n_Press_Ok_to_restart_marc_Configuration_Utility"), ButtonType.NEXT).showAndWait();
                                updateLanguage();
                                }
                               });
                            }
            
                             catch (Exception e)
                             {
                             log.error("In backgroundTask " + e.getLocalizedMessage());
                             UIUtils.showAlert(Alert.AlertType.ERROR, e.getLocalizedMessage()).showAndWait();
                             }
                             return null;   
                       }
   
                };
            
      
          // Task handlers run on the FX thread, so hiding the wait box here is safe. The status
          // printed is the field as it stands when the task ends.
          backgroundTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) 
            {
            waitBox.hide();
            log.info("Wait Box Hidden in setOnSucceeded");
            System.out.println(" status after updating device file "+status);
             }
            });



          // Reached only for non-Exception throwables, since call() handles ordinary exceptions
          // itself.
          backgroundTask.setOnFailed(new EventHandler<WorkerStateEvent>() 
            {
            @Override
            public void handle(WorkerStateEvent t) 
            {
            waitBox.hide();
            log.info("Wait Box Hidden in setOnFailed method");
            UIUtils.showAlert(Alert.AlertType.ERROR, 
            LanguageLoader.getResourceBundle()
            .getString("Devices_file_not_updated_\n_Check_your_Internet_Connection_or_\n_Try_running_application_with_Administrative_Privileges"), ButtonType.NEXT).showAndWait();
            }
            });

            // The thread is plain and non-pooled. Its handlers are queued to the FX thread, which
            // is busy running this method, so no handler can hide the box before show() has run.
            waitBox.show();
            new Thread(backgroundTask).start();

        } catch (Exception ex) {
            log.info("Error while downloading devices file " + ex.getLocalizedMessage());
            UIUtils.showAlert(Alert.AlertType.ERROR, ex.getLocalizedMessage()).showAndWait();
        }
        
         return status;
}
 
    /**
     * Starts the updater executable at a fixed install path only if it exists. It then waits by
     * polling isAlive until the process ends, so this method does not return before the updater
     * exits. An IOException from start is printed and the method returns.
     */
    void updateSoftware() {
        System.out.println("In Execute EXE code......");
        File file = new File("C:\\Program Files\\ESL\\marc Configuration Utility\\marc Configuration Utility Updater.exe");
        if(file.exists()){
            System.out.println("File found");
            try {
                String exePath = "C:\\Program Files\\ESL\\marc Configuration Utility\\marc Configuration Utility Updater.exe";
                // The executable is started with no arguments, and the working directory is
                // inherited from this JVM.
                ProcessBuilder processBuilder = new ProcessBuilder(exePath);
                Process updaterProcess = processBuilder.start();
                System.out.println("Running........");

                // Wait for the process to exit
                while (updaterProcess.isAlive()) {
                } 
                if (updaterProcess.isAlive()) {
                    System.out.println("running");
                } else {
                    System.out.println("Stop");
                }
                System.out.println("Done");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }else{
            System.out.println("FIle Not Found");
        }
    }
    
        void updateLanguage() // this method is used to update language pack and it will call after devices file update
    {
        try 
        {
        
            Stage waitBox = UIUtils.loadWaitBox(
            "LoadingBox.fxml", anchorPane.getScene().getWindow(), StageStyle.UNDECORATED, Modality.WINDOW_MODAL);
             

            Task backgroundTask = new Task<Object>() {
                @Override
                protected Void call()
                {  

                    try
                    {
                        URL fileURL = new URL(UPDATE_URL + "/Language.zip");
                        // copyURLToFile creates the languageZip directory if needed and overwrites
                        // any earlier download. A download error throws into the catch below.
                        File file = new File("languageZip" + File.separator + "language.zip");
                        FileUtils.copyURLToFile(fileURL, file);
                        log.info("Language zip file downloaded");
                        log.info("path {}", file.getAbsolutePath());
                        
                        File languageZipFile = new File("languageZip" + File.separator + "language.zip");
                    
                        // systemmcu.json is saved to the same path as devices.json and replaces
                        // it. Unlike devices.json, it must parse as a single JSON object, not an
                        // array.
                        fileURL = new URL(UPDATE_URL + "/systemmcu.json");
                        File tempFile = new File("\\devices");
                        FileUtils.copyURLToFile(fileURL, tempFile);
                        log.info("Version file found on server");
 
                        JsonObject jsonObject = new JsonParser().parse(FileUtils.readFileToString(tempFile, Charset.defaultCharset())).getAsJsonObject();
                        String updatedVersionNo = jsonObject.get("language_file_version").getAsString();
                        System.out.println(" language  file cloud version number ----->"+updatedVersionNo);
                        // getLocalLanguageVersionFile returns "" on any failure, which always
                        // differs from the server version and forces an unzip.
                        String localVersion = getLocalLanguageVersionFile();
                        System.out.println(" language  file local version number ----->"+localVersion);
                        log.info("Updated version number language  file on cloud:{} ",updatedVersionNo);
                        log.info("Updated version number language  file on local System:{} ",localVersion);
                        
                        if(languageZipFile.exists())
                        {
                          // Same exact-string comparison as for the devices file, so any
                          // difference at all triggers extraction.
                          if(!updatedVersionNo.equals(localVersion))
                          {
                            String zipFileDir = "languageZip";
                            String zipFileName = "language.zip";
                            String unzipDir = System.getProperty("user.dir"); // extract into the working directory
                            // FileUnzipper receives the zip's directory, the zip's name and the
                            // target directory as separate arguments.
                            FileUnzipper fileUnzipper = new FileUnzipper(zipFileDir, zipFileName, unzipDir);
                            fileUnzipper.unzip();
                          }
                          else
                          {
                            System.out.println(" local and cloud versions match ");
                            log.info(" local and cloud version of language file match ");
                          }
                            // Queued whether or not extraction happened. After the user confirms,
                            // updateSoftware runs, which ends the update chain.
                            Platform.runLater(new Runnable() 
                            {
                            @Override
                            public void run() 
                            {
                            UIUtils.showAlert(Alert.AlertType.CONFIRMATION,
                            LanguageLoader.getResourceBundle()
                            .getString("Language_File's_Updated_Successfully,\n_Press_Ok_to_restart_marc_Configuration_Utility"), ButtonType.NEXT).showAndWait();
                            updateSoftware();
                            }
                        });
                            
                            // Logged right after the alert is queued, possibly before it appears.
                            // It is also logged when versions matched and nothing was unzipped.
                            log.info("******** Language File UnZip Done ***********");
                        }
                        else
                        {
                            log.info("***** Zip File Not Found *****");
                            
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        log.error("In backgroundTask " + e.getLocalizedMessage());
                        UIUtils.showAlert(Alert.AlertType.ERROR, e.getLocalizedMessage()).showAndWait();
                    }
                    return null;

                }
            };
            // Hides this stage's own wait box. It is separate from the one updateDevicesFile used.
            backgroundTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() 
            {
            @Override
            public void handle(WorkerStateEvent t) 
            {
            waitBox.hide();
            log.info("Wait Box Hidden in setOnSucceeded");
            }
            });

            // As in updateDevicesFile, this only runs for throwables that call() does not catch.
            backgroundTask.setOnFailed(new EventHandler<WorkerStateEvent>() 
            {
            @Override
            public void handle(WorkerStateEvent t) 
            {
            waitBox.hide();
            log.info("Wait Box Hidden in setOnFailed method");
            log.info("Language zip file not downloaded successfully");
            UIUtils.showAlert(Alert.AlertType.ERROR, 
            LanguageLoader.getResourceBundle()
            .getString("Language_file_not_updated_\n_Check_your_Internet_Connection_or_\n_Try_running_application_with_Administrative_Privileges"), ButtonType.NEXT).showAndWait();
            }
            });

            waitBox.show();
            new Thread(backgroundTask).start();

        } catch (Exception ex) {
            log.info("Error while downloading language file " + ex.getLocalizedMessage());
            UIUtils.showAlert(Alert.AlertType.ERROR, ex.getLocalizedMessage()).showAndWait();
        }

}

    @FXML
    void changeLanguage(ActionEvent event) 
    {
    
        try {
        
            Parent root = FXMLLoader.load(LanguageSetting.class.getResource("LanguageSetting.fxml"),
            LanguageLoader.getResourceBundle());
            Scene scene = new Scene(root);
            Stage stage = new Stage(StageStyle.UNDECORATED);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(anchorPane.getScene().getWindow());
            stage.setScene(scene);
            stage.show();
           
        } catch (IOException ex) {
            // A load failure is only logged, and no window opens.
            log.error("error", ex);
        }
    
}

    @FXML
    void upDateAll(ActionEvent event)
    {
        updateDevicesFile(); 

    }
    public String getLocalVersionFile()  
    {
    String updatedVersionNo="";
    try 
    {
    File decryptedFileObject = DeviceFileUtil.decrypt("devices");    
    JsonArray jsonArray = (JsonArray) new JsonParser().parse(FileUtils.readFileToString(decryptedFileObject, Charset.defaultCharset()));  
    JsonObject jsonObject = jsonArray.get(0).getAsJsonObject();
                
                if (jsonObject.has("device_model_version")) 
                {
                updatedVersionNo = jsonObject.get("device_model_version").getAsString();
                }
     }
     catch (Exception e)
     {
       e.printStackTrace();
     }    
                
    return updatedVersionNo;
}
    public String getLocalLanguageVersionFile()  
    {
        String updatedVersionNo = "";
    
        try
        {
            File decryptedFileObject = DeviceFileUtil.decrypt("systemmcu");
            JsonObject jsonObject = new JsonParser().parse(FileUtils.readFileToString(decryptedFileObject, Charset.defaultCharset())).getAsJsonObject();
            if (jsonObject.has("language_file_version")) 
            {
                updatedVersionNo = jsonObject.get("language_file_version").getAsString();
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        return updatedVersionNo;  
  }
}
