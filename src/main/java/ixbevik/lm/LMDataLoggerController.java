/*
 * Builds the Data Logger screen from LMDataLogger.fxml, with this pane as both controller and
 * root. It fills the device combo box either with the one device passed in, locked, or with the
 * Data Logger entries of the devices file, which it also stores in ApplicationContext.
 * Configuration opens a modal DLConfigurationController on the chosen device's configuration
 * object. Read checks the model and unit id, builds a ModbusRegisterReadWrite from
 * time_based_config and the stored communication preferences, and runs it on a background Task
 * behind a wait box. It then lists each time-based parameter with its value in the grid.
 */
package ixbevik.lm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.prefs.Preferences;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import ixbevik.App;
import ixbevik.enums.CommunicationType;
import ixbevik.util.ApplicationContext;
import ixbevik.util.Device;
import ixbevik.util.DeviceFileUtil;
import ixbevik.util.LanguageLoader;
import ixbevik.util.UIUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data Logger screen: the device handed in (or, when none is, a choice among the Data Logger
 * devices of the devices file), its configuration dialogs and a read of its time-based logged
 * parameters.
 */
public class LMDataLoggerController extends AnchorPane implements Initializable {

    private final Logger log = LogManager.getLogger(LMDataLoggerController.class);

    @FXML
    private ComboBox<Device> devicesComboBox;
    @FXML
    private TextField deviceIDTextField;
    @FXML
    private GridPane readingGridPane;

    /**
     * When null, initialize offers the Data Logger devices of the devices file instead of a single
     * locked device.
     */
    private final Device device;
    /**
     * Static, so it is read once when the class is first used and keeps the bundle LanguageLoader
     * held then.
     */
    static ResourceBundle bundle = LanguageLoader.getResourceBundle();

    public LMDataLoggerController(Device device) {
        this.device = device;
        // The language bundle lets the FXML resolve its text keys, and setController must come
        // before load so that the @FXML fields are injected and initialize runs during load.
        FXMLLoader fxmlLoader = new FXMLLoader(LMDataLoggerController.class.getResource("LMDataLogger.fxml"), LanguageLoader.getResourceBundle());
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        try {
            // initialize runs inside load, so a failed load is only logged and leaves the @FXML
            // fields null for every later handler.
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("error", e);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The passed device becomes the only, selected and disabled choice, so Configuration and
        // Read always act on it.
        if (device != null) {
            devicesComboBox.getItems().add(device);
            devicesComboBox.getSelectionModel().select(device);
            devicesComboBox.setDisable(true);
        } else {
            try {
                initDevices();
            } catch (IOException e) {
                log.error("error", e);
                // decrypt throws when the stored "devices" file is absent, which is the case
                // reported here.
                UIUtils.showAlert(Alert.AlertType.ERROR, bundle.getString("Can_not_find_device_template_file")).showAndWait();
            }
        }
    }

    /**
     * Loads the devices file into ApplicationContext as MFMScreen does and offers its Data Logger
     * devices.
     */
    private void initDevices() throws IOException {
        // decrypt hands out a temporary copy that is marked for deletion on exit; the try block
        // closes the reader before the copy is deleted below.
        File devicesFile = DeviceFileUtil.decrypt("devices");
        try (FileReader reader = new FileReader(devicesFile)) {
            ApplicationContext.getInstance().setDeviceJsonArray(new JsonParser().parse(reader).getAsJsonArray().deepCopy());
        }
        devicesFile.delete();
        for (JsonElement element : ApplicationContext.getInstance().getDeviceJsonArray()) {
            JsonObject item = element.getAsJsonObject();
            // The category is matched as a substring, so any category text containing "Data
            // Logger" qualifies; entries without meter_model_id are skipped.
            if (item.has("meter_model_id") && item.get("meter_model_category").getAsString().contains("Data Logger")) {
                // The configuration passed here is the same JsonObject held in the
                // ApplicationContext array, so edits made by the configuration dialog land in that
                // array.
                devicesComboBox.getItems().add(new Device(
                        UUID.fromString(item.get("meter_model_id").getAsString()),
                        item.get("meter_model").getAsString(),
                        item.get("meter_make").getAsString(),
                        null,
                        null,
                        item.get("configurations").getAsJsonObject()));
            }
        }
    }

    @FXML
    private void onConfigurationClicked(ActionEvent event) {
        Device selectedDevice = devicesComboBox.getSelectionModel().getSelectedItem();
        if (selectedDevice == null) {
            UIUtils.showAlert(Alert.AlertType.WARNING, bundle.getString("Please_select_device_model")).showAndWait();
            return;
        }
        // Passes the device's configuration object itself, not a copy, so the dialog edits it in
        // place.
        DLConfigurationController configurationController = new DLConfigurationController(selectedDevice.getConfiguration(), selectedDevice);
        Scene scene = new Scene(configurationController);
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/MarcIcon.png")));
        stage.setTitle("Data Logger Configuration");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner(App.getOwner());
        stage.initStyle(StageStyle.UTILITY);
        // show rather than showAndWait, so this handler returns while the modal dialog stays open.
        stage.show();
    }

    /**
     * Reads paramCount Float32 values, two holding registers each, from the time-based logged
     * parameter address, and shows each beside the time-based parameter whose id is its position.
     */
    @FXML
    private void onReadClicked(ActionEvent event) {
        Device selectedDevice = devicesComboBox.getSelectionModel().getSelectedItem();
        String deviceID = deviceIDTextField.getText().trim();
        // The id is trimmed first, so an id of only spaces counts as missing.
        if (selectedDevice == null || deviceID.equals("")) {
            UIUtils.showAlert(Alert.AlertType.WARNING, bundle.getString("Device_model_or_device_id_is_not_provided")).showAndWait();
            return;
        }
        // Only plain digits pass: "12" is accepted, while "-1", "1.5" and "12a" are rejected.
        if (!deviceID.matches("\\d+")) {
            UIUtils.showAlert(Alert.AlertType.WARNING, bundle.getString("Device_ID_should_be_Integer")).showAndWait();
            return;
        }
        JsonObject configurations = selectedDevice.getConfiguration();
        JsonObject timeConfigJson = configurations.getAsJsonObject("time_based_config");
        String communicationType = getCommunicationType();
        // Each Float32 spans two 16-bit holding registers, so the register count is twice
        // paramCount; for example, paramCount 3 reads 6 registers starting at loggedParameter.
        ModbusRegisterReadWrite readWrite = new ModbusRegisterReadWrite(selectedDevice.getDeviceID().toString(),
                communicationType, getCommunicationConfig(communicationType), Integer.parseInt(deviceID), 0,
                timeConfigJson.get("loggedParameter").getAsInt(), 2 * timeConfigJson.get("paramCount").getAsInt(),
                "Float32", "Holding Register", "", "", "", "");

        // Shown at once and modal over this window, so the user cannot start another action until
        // a handler hides it.
        Stage waitBox = ScreenLoader.loadWaitBox("LoadingBox.fxml", getScene().getWindow(), StageStyle.UNDECORATED, Modality.APPLICATION_MODAL);
        // The reading blocks on the device, so it runs off the JavaFX thread; the succeeded and
        // failed handlers run back on the JavaFX thread.
        Task<Object> readTask = new Task<Object>() {
            @Override
            protected Object call() {
                return readWrite.startLMMeterReading();
            }
        };
        readTask.setOnSucceeded(evt -> {
            waitBox.hide();
            // A result carrying an "Error" key is shown as an error alert; a null result hides the
            // wait box and shows nothing.
            JsonObject result = (JsonObject) readTask.getValue();
            if (result != null && result.has("Error")) {
                UIUtils.showAlert(Alert.AlertType.ERROR, result.get("Error").getAsString()).showAndWait();
            } else if (result != null) {
                showReadings(configurations, result);
            }
        });
        // A thrown exception is only logged after the wait box is hidden; the user sees no alert.
        readTask.setOnFailed(evt -> {
            waitBox.hide();
            log.error("reading failed", readTask.getException());
        });
        new Thread(readTask).start();
    }

    /**
     * The grid is cleared first so that repeated reads do not stack rows; a configuration without
     * time_based_parameter leaves it empty.
     */
    private void showReadings(JsonObject configurations, JsonObject result) {
        readingGridPane.getChildren().clear();
        if (!configurations.has("time_based_parameter")) {
            return;
        }
        int row = 0;
        for (JsonElement element : configurations.getAsJsonArray("time_based_parameter")) {
            JsonObject parameter = element.getAsJsonObject();
            // Values are keyed by the parameter's parameterId text. For example, id "2" with a
            // result of {"2":1.5} shows 1.5, and a missing key shows "-".
            JsonElement value = result.get(parameter.get("parameterId").getAsString());
            readingGridPane.addRow(row++, new Label(parameter.get("parameterName").getAsString()),
                    new Label(value == null ? "-" : value.getAsString()));
        }
    }

    /**
     * The communication type the reader expects, from the stored preference.
     */
    private String getCommunicationType() {
        // A missing preference falls back to "Serial", and an unknown value makes enumOf return
        // null; only "TCP/IP" selects MODBUS/TCP, and everything else selects MODBUS-RTU.
        return CommunicationType.enumOf(App.getUserPreference().get("communication_type", "Serial")) == CommunicationType.TCP_IP
                ? "MODBUS/TCP" : "MODBUS-RTU";
    }

    /**
     * Fills only the keys of the chosen transport, adds the timeout for both, and turns a missing
     * preference into an empty string.
     */
    private JsonObject getCommunicationConfig(String communicationType) {
        Preferences pref = App.getUserPreference();
        JsonObject config = new JsonObject();
        if (communicationType.equals("MODBUS/TCP")) {
            config.addProperty("ipaddress", pref.get("tcp_ip", ""));
            config.addProperty("port", pref.get("tcp_port", ""));
        } else {
            config.addProperty("comport", pref.get("serial_com_port", ""));
            config.addProperty("baudrate", pref.get("serial_baud_rate", ""));
            config.addProperty("parity", pref.get("serial_parity", ""));
            config.addProperty("databits", pref.get("serial_data_bits", ""));
            config.addProperty("stopbits", pref.get("serial_stop_bits", ""));
        }
        config.addProperty("timeout", pref.get("time_out", ""));
        return config;
    }
}
