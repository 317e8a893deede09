/*
 * Builds a JavaFX screen for reading and writing meter parameters over Modbus, with the FXML
 * layout loaded onto this pane and this object as its controller. Device templates come from a
 * JSON array held in ApplicationContext. Choosing an operation, then a category, then a device
 * rebuilds a read table and a write table from that device's JSON mappings. Start runs a repeating
 * read service whose results fill the read table, and Stop cancels it. Each write-table button
 * instead builds a trimmed deep copy of the device's write mapping, a ModbusDevice from the saved
 * connection preferences, and a one-off service, while the operationMode flag decides which
 * write-table controls are enabled.
 */
package ixbevik;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Paint;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import ixbevik.enums.BaudRate;
import ixbevik.enums.CommunicationType;
import ixbevik.enums.DataBits;
import ixbevik.enums.Operation;
import ixbevik.enums.Parity;
import ixbevik.enums.StopBits;
import ixbevik.lm.LMDataLoggerController;
import ixbevik.lm.ScreenLoader;
import ixbevik.modbus.ModbusDevice;
import ixbevik.modbus.ModbusDeviceBuilder;
import ixbevik.modbus.ModbusDeviceService;
import ixbevik.util.ApplicationContext;
import ixbevik.util.Device;
import ixbevik.util.DeviceFileUtil;
import ixbevik.util.LanguageLoader;
import ixbevik.util.UIUtils;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MFMScreen extends AnchorPane implements Initializable {

    private final Logger log = LogManager.getLogger(MFMScreen.class);

    /**
     * Holds only READ and WRITE_SETTING, added by initOperation. Its choice drives operationMode
     * and the visibility of Start and Stop, and the click handlers on the other two combo boxes
     * warn while it is empty.
     */
    @FXML
    private ComboBox<Operation> operationComboBox;
    /**
     * Filled by the category listener with a placeholder row followed by the devices of the chosen
     * category. Start and every write-table button read its selection when clicked.
     */
    @FXML
    private ComboBox<Device> devicesComboBox;
    /**
     * Filled once in initDevices with the distinct meter_model_category values; a change of
     * selection repopulates devicesComboBox.
     */
    @FXML
    private ComboBox<String> categoryComboBox;
    /**
     * Modbus unit id typed by the user; every action trims it and requires isNumber to accept it
     * before building a ModbusDevice.
     */
    @FXML
    private TextField deviceIDTextField;
    /**
     * Hidden in WRITE_SETTING mode; pressing it disables itself and enables Stop until Stop is
     * pressed.
     */
    @FXML
    Button startButton;
    @FXML
    Button stopButton;
    /**
     * Receives the two-column GridPane built by createReadTableUI, replacing the previous device's
     * table.
     */
    @FXML
    ScrollPane readTableScorllPane;
    /**
     * Receives the write GridPane; Read All and Write All also use this pane's scene window as the
     * owner of their wait box, so the pane must already be in a shown scene when they run.
     */
    @FXML
    ScrollPane writeTableScorllPane;
    /**
     * Updated by the polling service handlers: green text per result, red text with the exception
     * on failure, black text after cancel.
     */
    @FXML
    Label statusLabel;
    /**
     * Text follows the chosen category, or reverts to "Category" when the selection is cleared.
     */
    @FXML
    private Tooltip categoryTooltip;

    /**
     * Text follows the selected device's name, or reverts to "Device Model" when the selection is
     * cleared.
     */
    @FXML
    private Tooltip deviceModelToolTip;

    @FXML
    private Tooltip OperationToolTip;

    /**
     * Opens the communication settings; Start disables it and Stop enables it again, so connection
     * settings cannot be opened while polling runs.
     */
    @FXML
    private JFXButton settingBtn;

    /**
     * The live polling service, replaced on each Start. One-off reads and writes and the Read All
     * and Write All batches keep their own service in a local variable, so Stop always ends
     * polling.
     */
    private ModbusDeviceService modbusDeviceService;
    /**
     * Maps each parameter id in the selected device's parameterIndexing to the Label in the read
     * table's Value column. createReadTableUI clears and refills it, updateTableUI writes each
     * polled value through it, and the polling service's cancel handler resets every label to "-".
     */
    private final Map<String, Label> readTableValueColumnMap = new HashMap<>();
    /**
     * True in READ mode and false in WRITE_SETTING mode and before any mode is chosen. Each
     * write-table text field and per-row Read or Write button binds its disable property both ways
     * to this flag, so choosing READ disables all of them at once, and rows built later start in
     * the matching state. Read All and Write All are not bound to it.
     */
    private final BooleanProperty operationMode = new SimpleBooleanProperty(false);

    public MFMScreen() {
        try {
            // load this node
            final FXMLLoader fxmlLoader = new FXMLLoader(
                    App.class.getResource("secondary.fxml"),
                    LanguageLoader.getResourceBundle()
            );
            fxmlLoader.setController(this);
            fxmlLoader.setRoot(this);
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("error", e);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Load the devices from template file
        try {
            initDevices();
            initOperation();
        } catch (JsonIOException | JsonSyntaxException | IOException ex) {
            log.error("error", ex);
            // JsonIOException and JsonSyntaxException are only logged; an IOException, as when the
            // template file cannot be read, also shows an error alert and waits for the user to
            // close it.
            if (ex instanceof IOException) {
                // File not exist
                UIUtils.showAlert(
                        Alert.AlertType.ERROR,
                        LanguageLoader.getResourceBundle().getString("Can_not_find_device_template_file")
                ).showAndWait();
            }
        }
    }

    /**
     * Loads the device template array into ApplicationContext, fills the category combo box and
     * installs the listeners that link category choice, device choice and table building. When the
     * file returned by DeviceFileUtil.decrypt does not exist, the array ApplicationContext already
     * holds is used unchanged.
     */
    private void initDevices() throws JsonIOException, JsonSyntaxException, IOException {
        log.debug("Loading devices from the template file");

        // Check if devices file exists
        File devicesFile = DeviceFileUtil.decrypt("devices");
        if (devicesFile.exists()) {
            // The whole file must be a JSON array; its text is read with the platform default
            // charset and parsed, and a deep copy becomes the shared device list that the category
            // listener reads on every change.
            log.info("Devices file found");
            // read the devices from json file and set is deviceJsonArray
            ApplicationContext.getInstance().setDeviceJsonArray(
                    new JsonParser()
                            .parse(FileUtils.readFileToString(devicesFile, Charset.defaultCharset()))
                            .getAsJsonArray()
                            .deepCopy()
            );
        } else {
            log.info("Devices File Not Found");
        }

        // Devices of the selected category
        ObservableList<Device> list = FXCollections.observableArrayList();

        // Category Extraction
        Set<String> categorySet = new HashSet<String>();
        // Collects categories in a HashSet, so a category shared by five devices is added once.
        // Entries without meter_model_category are skipped here. The combo box receives them in
        // the set's iteration order, not in file order.
        ApplicationContext.getInstance().getDeviceJsonArray().forEach(elem -> {
            JsonObject item = elem.getAsJsonObject();
            if (item.has("meter_model_category")) {
                categorySet.add(item.get("meter_model_category").getAsString());
            }
        });

        log.info("****** categorySet:{}", categorySet);
        categorySet.forEach((item) -> {
            categoryComboBox.getItems().add(item);
        });

        // Only shows a warning and leaves the click event untouched, so the order operation, then
        // category, then device is prompted rather than enforced. Example: with an operation
        // chosen but no category, a click shows the "select the category" message.
        devicesComboBox.setOnMouseClicked(evt -> {
            if (operationComboBox.getSelectionModel().getSelectedItem() != null) {
                if (categoryComboBox.getSelectionModel().getSelectedItem() == null) {
                    UIUtils.showAlert(
                            Alert.AlertType.WARNING,
                            LanguageLoader.getResourceBundle().getString("Please_select_the_category")
                    ).showAndWait();
                }
            } else {
                UIUtils.showAlert(
                        Alert.AlertType.WARNING,
                        LanguageLoader.getResourceBundle().getString("Please_select_the_operation_mode_and_category")
                ).showAndWait();
            }
        }
        );

        // Warns when the category box is clicked before an operation is chosen; like the device
        // box handler it does not block the click.
        categoryComboBox.setOnMouseClicked(evt -> {
            if (operationComboBox.getSelectionModel().getSelectedItem() == null) {
                UIUtils.showAlert(
                        Alert.AlertType.WARNING,
                        LanguageLoader.getResourceBundle().getString("Please_select_the_operation_mode")
                ).showAndWait();
            }
        }
        );

        // Rebuilds the device choices on each category change. The single list captured here is
        // cleared each time, then filled with a "--Select Device--" placeholder whose id and JSON
        // fields are null, followed by every device in the chosen category. Clearing the device
        // selection first makes the device listener see null and reset its tooltip and prompt.
        categoryComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            list.clear();
            devicesComboBox.getSelectionModel().clearSelection();
            devicesComboBox.getItems().clear();
            log.info("New Value:{}", newValue);
            if (newValue != null) {
                categoryTooltip.setText(newValue);
                list.add(new Device(null, "--Select Device--", null, null, null, null));
                // Scans the in-memory array held by ApplicationContext, not the file, which is
                // deleted at the end of initDevices.
                ApplicationContext.getInstance().getDeviceJsonArray().forEach(elem -> {
                    JsonObject item = elem.getAsJsonObject();
                    if (item.has("meter_model_category")) {
                        if (newValue.equals(item.get("meter_model_category").getAsString())) {
                            // configurations is optional and defaults to an empty object; every
                            // other field read below must be present.
                            JsonObject configuration = new JsonObject();
                            if (item.has("configurations")) {
                                configuration = item.get("configurations").getAsJsonObject();
                            }
                            // meter_model_id must parse as a UUID string, and cellcom and
                            // write_parameter_conf each hold JSON object text that is parsed a
                            // second time here before being passed to Device.
                            list.add(
                                    new Device(
                                            UUID.fromString(item.get("meter_model_id").getAsString()),
                                            item.get("meter_model").getAsString(),
                                            item.get("meter_make").getAsString(),
                                            (new JsonParser()).parse(item.get("cellcom").getAsString()).getAsJsonObject(),
                                            (new JsonParser()).parse(item.get("write_parameter_conf").getAsString()).getAsJsonObject(),
                                            configuration
                                    )
                            );
                        }
                    } else {
                        // An entry with no meter_model_category can never match a category, so it
                        // is only logged.
                        log.error("meter_model_category not found in:{}", item);
                    }
                });
                // Added after the whole scan, so the combo box receives the filtered devices in a
                // single change.
                devicesComboBox.getItems().addAll(list);
            } else {
                categoryTooltip.setText("Category");
            }
        });

        // Rebuilds both tables for each newly selected device. A null selection, as produced by
        // clearSelection in the category listener, only resets the tooltip and prompt text, so the
        // previous device's tables stay on screen. Selecting the placeholder also reaches the
        // table builders, whose catch blocks log any exception.
        devicesComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                log.info("New Value: {} ", newValue);

                deviceModelToolTip.setText(newValue.getDeviceName());

                // create table
                createReadTableUI(newValue);
                createWriteTableUI(newValue);
                log.info("New Device Selected:{}", newValue.getDeviceName());
                log.info(newValue.getDeviceName());
                // A device name ending in "DL" also opens an LMDataLoggerController for that
                // device in a modal utility window owned by App.getOwner(). The match is
                // case-sensitive: "MODEL-DL" opens the window, while "DL-MODEL" and "model-dl" do
                // not.
                if (newValue.getDeviceName().endsWith("DL")) {
                    LMDataLoggerController lmDataLoggerController = new LMDataLoggerController(newValue);
                    Scene scene = new Scene(lmDataLoggerController);
                    Stage stage = new Stage();
                    stage.setScene(scene);
                    stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/MarcIcon.png")));
                    stage.setTitle("LM Data Logger");
                    stage.initModality(Modality.APPLICATION_MODAL);
                    // Specifies the owner Window (parent) for new window
                    stage.initOwner(App.getOwner());
                    stage.initStyle(StageStyle.UTILITY);
                    stage.show();
                }
            } else {
                deviceModelToolTip.setText("Device Model");
                devicesComboBox.setPromptText("Device Model");
            }
        });
        // Deletes the template file once the array is in memory and every listener is installed;
        // from here on, category changes read only the ApplicationContext copy.
        devicesFile.delete();
    }

    /**
     * In READ mode Start and Stop are shown and operationMode becomes true, disabling the write
     * table's per-row controls. In WRITE_SETTING mode Start and Stop are hidden and those controls
     * are enabled. Any other value only reaches the logging default branch.
     */
    private void initOperation() {
        operationComboBox.getItems().addAll(Operation.READ, Operation.WRITE_SETTING);
        operationComboBox.getSelectionModel().selectedItemProperty().addListener((observer, oldValue, newValue) -> {
            switch (newValue) {
                case WRITE_SETTING:
                    // hide Start stop button
                    startButton.setVisible(false);
                    stopButton.setVisible(false);
                    // toggle value write
                    operationMode.set(false);
                    break;
                case READ:
                    // show start and stop button
                    startButton.setVisible(true);
                    stopButton.setVisible(true);
                    operationMode.set(true);
                    break;
                default:
                    log.info("unsupported operation mode \"{}\"", newValue);
            }
        });
    }

    /**
     * Starts continuous reading for the selected device. The checks run in order: a device is
     * selected, the trimmed id is not empty, and isNumber accepts it; each failure shows a warning
     * and changes nothing. On success every selection control and the settings button are disabled
     * until Stop, a ModbusDevice is built with Operation.READ, and a new service replaces the
     * modbusDeviceService field.
     */
    @FXML
    private void onStartClicked(ActionEvent event) {
        if (devicesComboBox.getSelectionModel().getSelectedItem() != null) {
            if (!(deviceIDTextField.getText().trim().equals(""))) {
                if (isNumber(deviceIDTextField.getText().trim())) {
                    startButton.setDisable(true);
                    stopButton.setDisable(false);
                    devicesComboBox.setDisable(true);
                    deviceIDTextField.setDisable(true);
                    operationComboBox.setDisable(true);
                    categoryComboBox.setDisable(true);
                    settingBtn.setDisable(true);
                    // app runtime setting
                    Preferences pref = App.getUserPreference();
                    // communication_type picks the connection kind. When it is absent, no branch
                    // runs and device stays null; the same happens when a serial or TCP key is
                    // missing, after an error alert.
                    String communicationType = pref.get("communication_type", null);
                    ModbusDevice device = null;
                    if (communicationType != null) {
                        // CommunicationType.enumOf turns the stored string into the enum; only
                        // SERIAL and TCP_IP build a device, and any other result is only logged.
                        switch (CommunicationType.enumOf(communicationType)) {
                            case SERIAL: {
                                // if the connection is serial
                                String comPort = pref.get("serial_com_port", null);
                                String baudRate = pref.get("serial_baud_rate", null);
                                String parity = pref.get("serial_parity", null);
                                String stopBits = pref.get("serial_stop_bits", null);
                                String dataBits = pref.get("serial_data_bits", null);
                                // All five serial keys must be present; each string is turned into
                                // its enum by that enum's enumOf, and the trimmed id text is
                                // passed to the builder as typed.
                                if (comPort != null && baudRate != null && parity != null && stopBits != null && dataBits != null) {
                                    log.debug(
                                            "starting polling with comport: {}, baudrate: {}, parity: {}, stopbits: {}, databits: {}",
                                            comPort, baudRate, parity, stopBits, dataBits
                                    );
                                    device = new ModbusDeviceBuilder(
                                            (Device) devicesComboBox.getSelectionModel().getSelectedItem(),
                                            CommunicationType.SERIAL,
                                            Operation.READ
                                    )
                                            .setDeviceID(deviceIDTextField.getText().trim())
                                            .setComPort(comPort)
                                            .setBaudRate(BaudRate.enumOf(baudRate))
                                            .setParity(Parity.enumOf(parity))
                                            .setStopBits(StopBits.enumOf(stopBits))
                                            .setDataBits(DataBits.enumOf(dataBits))
                                            .build();
                                } else {
                                    UIUtils.showAlert(
                                            Alert.AlertType.ERROR,
                                            LanguageLoader.getResourceBundle().getString("Serial_connection_should_not_be_null")
                                    ).showAndWait();
                                    log.debug("serial connection object is null");
                                }
                                break;
                            }
                            case TCP_IP: {
                                // if the connection is tcp-ip
                                String ip = pref.get("tcp_ip", null);
                                String port = pref.get("tcp_port", null);
                                // Both keys must be present, and port must be decimal integer
                                // text: "502" gives 502, while "502a" makes Integer.parseInt throw
                                // NumberFormatException.
                                if (ip != null && port != null) {
                                    log.debug("starting polling with ip: {} on port: {}", ip, port);
                                    device = new ModbusDeviceBuilder(
                                            (Device) devicesComboBox.getSelectionModel().getSelectedItem(),
                                            CommunicationType.TCP_IP,
                                            Operation.READ
                                    )
                                            .setDeviceID(deviceIDTextField.getText().trim())
                                            .setIp(ip)
                                            .setPort(Integer.parseInt(port))
                                            .build();
                                } else {
                                    UIUtils.showAlert(
                                            Alert.AlertType.ERROR,
                                            LanguageLoader.getResourceBundle().getString("TCP_connection_should_not_be_null")
                                    ).showAndWait();
                                    log.debug("tcp connection object is null");
                                }
                                break;
                            }
                            default: {
                                log.info("Communication type is not supported {}", communicationType);
                            }
                        }
                    }

                    // The handlers below read the modbusDeviceService field, not a local, so each
                    // one reports on the service the field holds at the moment it runs.
                    modbusDeviceService = new ModbusDeviceService(device);
                    // Polling is the only service here with restart on failure switched on; every
                    // one-off read or write below switches it off.
                    modbusDeviceService.setRestartOnFailure(true);
                    // Each failure writes the exception text in red to the status label and logs
                    // it with its stack trace.
                    modbusDeviceService.setOnFailed(evt -> {
                        // log error
                        statusLabel.setText("Status - Not communicating due to " + modbusDeviceService.getException());
                        statusLabel.setTextFill(Paint.valueOf("red"));
                        log.error("polling task failed with error", modbusDeviceService.getException());
                    });
                    // Each result turns the status green and copies every value into the read
                    // table through updateTableUI, so the result object must contain every key of
                    // readTableValueColumnMap.
                    modbusDeviceService.setOnSucceeded(evt -> {
                        // update the newly recieved result
                        statusLabel.setText("Status - Communicating");
                        statusLabel.setTextFill(Paint.valueOf("green"));
                        JsonObject data = modbusDeviceService.getValue();
                        log.info(data);
                        // update ui
                        updateTableUI(data);
                    });
                    // On cancel the status turns black and every read-table value returns to "-",
                    // so no reading from before Stop stays visible.
                    modbusDeviceService.setOnCancelled(evt -> {
                        // log info that device polling is stopped
                        statusLabel.setText("Status - Polling stopped");
                        statusLabel.setTextFill(Paint.valueOf("#000000"));
                        if (readTableValueColumnMap.size() != 0) {
                            readTableValueColumnMap.entrySet().forEach(entry -> {
                                entry.getValue().setText("-");
                            });
                        }
                        log.info("Polling stopped");
                    });
                    modbusDeviceService.start();
                    log.info("Polling started");
                    statusLabel.setText("Status - Polling started");
                } else {
                    UIUtils.showAlert(Alert.AlertType.WARNING, LanguageLoader.getResourceBundle().getString("Device_ID_should_be_Integer")).showAndWait();
                }
            } else {
                UIUtils.showAlert(Alert.AlertType.WARNING, LanguageLoader.getResourceBundle().getString("Please_select_device_ID")).showAndWait();
            }
        } else {
            UIUtils.showAlert(Alert.AlertType.WARNING, LanguageLoader.getResourceBundle().getString("Please_select_device_model")).showAndWait();
        }
    }

    /**
     * Cancels the service held in the field and re-enables the same controls that Start disabled,
     * with Start and Stop swapped back. The field keeps the cancelled service until the next Start
     * replaces it.
     */
    @FXML
    private void onStopClicked(ActionEvent event) {
        modbusDeviceService.cancel();
        startButton.setDisable(false);
        stopButton.setDisable(true);
        devicesComboBox.setDisable(false);
        deviceIDTextField.setDisable(false);
        operationComboBox.setDisable(false);
        categoryComboBox.setDisable(false);
        settingBtn.setDisable(false);
    }

    /**
     * Opens CommunicationSetting in a modal utility window owned by App.getOwner(). Every action
     * on this screen reads the connection preferences at click time, so nothing is cached here.
     */
    @FXML
    private void onSettingClicked(ActionEvent event) {
        Scene scene = new Scene(new CommunicationSetting("Update", "mfm"));
        Stage stage = new Stage();
        stage.setScene(scene);
        stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/MarcAdmin.png")));
        stage.setTitle("Setting");
        stage.initModality(Modality.APPLICATION_MODAL);
        // Specifies the owner Window (parent) for new window
        stage.initOwner(App.getOwner());
        stage.initStyle(StageStyle.UTILITY);
        stage.show();
    }

    /**
     * Writes each polled value into its read-table label by parameter id; keys in data with no
     * label are ignored. Example: labels for "1" and "2" with data {"1":"230.1","2":"5","9":"x"}
     * set the two labels to "230.1" and "5" and skip "9".
     */
    private void updateTableUI(JsonObject data) {
        if (readTableValueColumnMap.size() != 0) {
            readTableValueColumnMap.entrySet().forEach(entry -> {
                entry.getValue().setText(
                        data.get(entry.getKey()).getAsString()
                );
            });
        }
    }

    /**
     * Builds a Parameter and Value table with one row per key of the device mapping's
     * parameterIndexing, each named through parameterNameById, and points readTableValueColumnMap
     * at the new Value labels. The map is cleared first, so labels of a previously selected device
     * stop receiving updates. Any exception, such as a missing mapping object or a parameter id
     * with no name, is logged and the scroll pane keeps its earlier content.
     */
    private void createReadTableUI(Device device) {
        try {
            Label parameterLable = new Label("Parameter");
            parameterLable.setStyle("-fx-font-weight: bold");
            Label valueLable = new Label("Value");
            valueLable.setStyle("-fx-font-weight: bold");
            readTableValueColumnMap.clear();

            GridPane gridPane = new GridPane();

            // Both columns never grow and keep at least their preferred width, so a long parameter
            // name widens its column instead of being cut short.
            ColumnConstraints col1 = new ColumnConstraints();
            col1.setHgrow(Priority.NEVER);
            col1.setMinWidth(ColumnConstraints.CONSTRAIN_TO_PREF);
            ColumnConstraints col2 = new ColumnConstraints();
            col2.setHgrow(Priority.NEVER);
            col2.setMinWidth(ColumnConstraints.CONSTRAIN_TO_PREF);
            gridPane.getColumnConstraints().addAll(col1, col2);

            gridPane.setPrefWidth(350);
            gridPane.setPadding(new Insets(10, 10, 10, 10));
            gridPane.setGridLinesVisible(true);
            parameterLable.setPadding(new Insets(5));
            valueLable.setPadding(new Insets(5));
            // The header row uses index 0, so createCell gives it the even-row style.
            gridPane.add(createCell(parameterLable, 0), 0, 0);
            gridPane.add(createCell(valueLable, 0), 1, 0);

            JsonObject parameterMapping = device.getDeviceMapping().getAsJsonObject("parameterIndexing");
            JsonObject parameterName = device.getDeviceMapping().getAsJsonObject("parameterNameById");
            // Data rows start at 1 and alternate odd and even styles; the first parameter is row 1
            // and gets the odd style.
            int index = 1;
            // Rows follow parameterIndexing's entry order, which Gson's JsonObject keeps as
            // insertion order, and the value of each entry is not used here.
            for (Map.Entry<String, JsonElement> entry : parameterMapping.entrySet()) {
                Label parameterCellLabel = createLabelCell(parameterName.get(entry.getKey()).getAsString());
                Label valueCellLabel = createLabelCell("-");
                gridPane.add(createCell(parameterCellLabel, index), 0, index);
                gridPane.add(createCell(valueCellLabel, index), 1, index);
                readTableValueColumnMap.put(entry.getKey(), valueCellLabel);
                index++;
            }
            readTableScorllPane.setContent(gridPane);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage());
        }
    }

    /**
     * Builds the five-column write table: parameter name, last read value, a Read button, an input
     * field and a Write button, one row per entry of the write mapping's parameterNameById, plus a
     * final row holding Read All under the Read column and Write All under the Write column. Each
     * row's label and field go into local maps keyed by parameter id, which only the Read All and
     * Write All handlers keep. Any exception is logged and the pane keeps its earlier content.
     */
    private void createWriteTableUI(Device device) {
        try {
            Label parameterLable = new Label("Parameter");
            parameterLable.setStyle("-fx-font-weight: bold");
            Label oldValueLable = new Label("Old Value");
            oldValueLable.setStyle("-fx-font-weight: bold");
            Label newValueLable = new Label("New Value");
            newValueLable.setStyle("-fx-font-weight: bold");
            Label actionLable1 = new Label("Action");
            actionLable1.setStyle("-fx-font-weight: bold");
            Label actionLable2 = new Label("Action");
            actionLable2.setStyle("-fx-font-weight: bold");

            GridPane gridPane = new GridPane();
            //Getting number of column and their setup
            ColumnConstraints col1 = new ColumnConstraints();
            col1.setHgrow(Priority.NEVER);
            ColumnConstraints col2 = new ColumnConstraints();
            col2.setHgrow(Priority.NEVER);
            ColumnConstraints col3 = new ColumnConstraints();
            col3.setHgrow(Priority.NEVER);
            ColumnConstraints col4 = new ColumnConstraints();
            col4.setHgrow(Priority.NEVER);
            ColumnConstraints col5 = new ColumnConstraints();
            col5.setHgrow(Priority.NEVER);
            gridPane.getColumnConstraints().addAll(
                    col1,
                    col2,
                    col3,
                    col4,
                    col5
            );

            gridPane.setPrefWidth(350);
            gridPane.setPadding(new Insets(10, 10, 10, 10));

            parameterLable.setPadding(new Insets(5));
            GridPane.setHalignment(parameterLable, HPos.CENTER);
            gridPane.add(createCell(parameterLable, 0), 0, 0);

            oldValueLable.setPadding(new Insets(5));
            GridPane.setHalignment(oldValueLable, HPos.CENTER);
            gridPane.add(createCell(oldValueLable, 0), 1, 0);

            actionLable1.setPadding(new Insets(5));
            GridPane.setHalignment(actionLable1, HPos.CENTER);
            gridPane.add(createCell(actionLable1, 0), 2, 0);

            newValueLable.setPadding(new Insets(5));
            GridPane.setHalignment(newValueLable, HPos.CENTER);
            gridPane.add(createCell(newValueLable, 0), 3, 0);

            actionLable2.setPadding(new Insets(5));
            GridPane.setHalignment(actionLable2, HPos.CENTER);
            gridPane.add(createCell(actionLable2, 0), 4, 0);

            // Row order follows parameterNameById's insertion order; each key is the parameter id
            // that the row's buttons use to pick queries.
            JsonObject parameterName = device.getWriteParameterMapping().getAsJsonObject("parameterNameById");
            int index = 1;
            Map<String, Label> parameterIDLableMap = new HashMap<>();
            Map<String, TextField> parameterIDTextFieldMap = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : parameterName.entrySet()) {

                gridPane.add(
                        createCell(
                                createLabelCell(entry.getValue().getAsString()),
                                index
                        ),
                        0,
                        index
                );


                // The field and label are created before their cells so that the very same objects
                // can be handed to the row's Write and Read buttons and to the bulk maps.
                TextField textField = createTextCell();
                Label label = createLabelCell("-");
                gridPane.add(
                        createCell(label, index),
                        1,
                        index
                );
                // The Read button receives the value label to fill, and the Write button further
                // down receives the text field to read; both receive the row's parameter id.
                gridPane.add(
                        createCell(createButtonCell(label, Operation.READ_SETTING, entry.getKey()), index),
                        2,
                        index
                );
                gridPane.add(
                        createCell(textField, index),
                        3,
                        index
                );
                gridPane.add(
                        createCell(createButtonCell(textField, Operation.WRITE_SETTING, entry.getKey()), index),
                        4,
                        index
                );

                index++;
                parameterIDLableMap.put(entry.getKey(), label);
                parameterIDTextFieldMap.put(entry.getKey(), textField);
            }
            // After the loop index equals the number of rows plus one, so with three parameters
            // the bulk buttons go in row 4, directly below the last parameter.
            gridPane.add(
                    createCell(
                            createReadAllButtonCell(
                                    parameterIDLableMap,
                                    "Read All"
                            ),
                            index
                    ),
                    2,
                    index
            );
            gridPane.add(
                    createCell(
                            createWriteAllButtonCell(
                                    parameterIDTextFieldMap,
                                    "Write All"
                            ),
                            index
                    ),
                    4,
                    index
            );

            writeTableScorllPane.setContent(
                    gridPane
            );
        } catch (Exception e) {
            log.error(e.getLocalizedMessage());
        }
    }

    /**
     * Wraps a node in a StackPane that fills its grid slot; buttons are centred and every other
     * node is left-aligned. Odd indexes get one background and even ones, including header row 0,
     * get another, with the same border for both: rows 1 and 3 share a style, rows 0, 2 and 4 the
     * other.
     */
    private StackPane createCell(Node node, int index) {
        StackPane stackPane = new StackPane();
        try {
            GridPane.setFillHeight(stackPane, true);
            GridPane.setFillWidth(stackPane, true);
            if (node instanceof Button) {
                StackPane.setAlignment(node, Pos.CENTER);
            } else {
                StackPane.setAlignment(node, Pos.CENTER_LEFT);
            }
            stackPane.getChildren().add(node);
            if (index % 2 == 1) {
                stackPane.setStyle("-fx-background-color: #fde6d4; -fx-border-color: #f3bd84;");
            } else {
                stackPane.setStyle("-fx-background-color: #e6e6e6; -fx-border-color: #f3bd84;");
            }
        } catch (Exception e) {
            log.error(e.getLocalizedMessage());
        }

        return stackPane;
    }

    /**
     * Padded label used for names and values; the "-" text marks a value not yet read.
     */
    private Label createLabelCell(String name) {
        Label label = new Label(name);
        label.setPadding(new Insets(5));
        GridPane.setHalignment(label, HPos.CENTER);
        return label;
    }

    /**
     * Input cell whose disable state is bound both ways to operationMode, so it is disabled in
     * READ mode; its text is read and trimmed only when a Write or Write All button is pressed.
     */
    private TextField createTextCell() {
        TextField field = new TextField();
        field.disableProperty().bindBidirectional(operationMode);
        field.setPromptText("Value");
        field.setPrefWidth(10);
        return field;
    }

    /**
     * Creates a row's Read or Write button labelled with type.value. For READ_SETTING, field must
     * be the row's value Label, and for WRITE_SETTING the row's TextField, since the handlers cast
     * to those types. Any other type returns a button with no action.
     */
    private Button createButtonCell(Node field, Operation type, String parameterIndex) {
        Button typeButton = new Button(type.value);
        typeButton.disableProperty().bindBidirectional(operationMode);
        GridPane.setMargin(typeButton, new Insets(5));
        GridPane.setHalignment(typeButton, HPos.CENTER);

        switch (type) {
            case READ_SETTING: {
                typeButton.setOnAction(evt -> {
                    Device device = devicesComboBox.getSelectionModel().getSelectedItem();
                    if (!(deviceIDTextField.getText().trim().equals("")) && device != null) {
                        if (isNumber(deviceIDTextField.getText().trim())) {
                            // Works on deep copies of the selected device's JSON, so trimming the
                            // queries never changes the Device held by the combo box and every
                            // click starts from the full query list.
                            Device newDevice = new Device(
                                    device.getDeviceID(),
                                    device.getDeviceName(),
                                    device.getDeviceMake(),
                                    device.getDeviceMapping().deepCopy(),
                                    device.getWriteParameterMapping().deepCopy(),
                                    device.getConfiguration().deepCopy()
                            );

                            // Keeps only queries whose parameterId equals this row's id; from
                            // queries with ids "3", "7", "7" on row "7", both "7" queries are
                            // kept.
                            JsonArray oldQueries = newDevice.getWriteParameterMapping().get("queries").getAsJsonArray();
                            JsonArray newQueries = new JsonArray();
                            oldQueries.forEach(ent -> {
                                JsonObject object = ent.getAsJsonObject();
                                if (object.get("parameterId").getAsString().equals(parameterIndex)) {
                                    newQueries.add(object);
                                }
                            });
                            // Per-row reads map the parameter id to the string "1", whereas Read
                            // All uses numeric positions.
                            JsonObject parameterMapping = new JsonObject();
                            parameterMapping.addProperty(parameterIndex, "1");

                            // The copy handed to ModbusDeviceBuilder carries only this parameter's
                            // queries and this one-entry indexing.
                            newDevice.getWriteParameterMapping().add("queries", newQueries);
                            newDevice.getWriteParameterMapping().add("parameterIndexing", parameterMapping);

                            // app runtime setting
                            Preferences pref = App.getUserPreference();
                            // Reads the same preference keys as Start, but builds with
                            // Operation.READ_SETTING and the trimmed copy; a missing key leaves
                            // modbusDevice null after the alert.
                            String communicationType = pref.get("communication_type", null);
                            ModbusDevice modbusDevice = null;
                            if (communicationType != null) {
                                switch (CommunicationType.enumOf(communicationType)) {
                                    case SERIAL: {
                                        // if the connection is serial
                                        String comPort = pref.get("serial_com_port", null);
                                        String baudRate = pref.get("serial_baud_rate", null);
                                        String parity = pref.get("serial_parity", null);
                                        String stopBits = pref.get("serial_stop_bits", null);
                                        String dataBits = pref.get("serial_data_bits", null);
                                        if (comPort != null && baudRate != null && parity != null && stopBits != null && dataBits != null) {
                                            log.debug(
                                                    "starting polling with comport: {}, baudrate: {}, parity: {}, stopbits: {}, databits: {}",
                                                    comPort, baudRate, parity, stopBits, dataBits
                                            );
                                            modbusDevice = new ModbusDeviceBuilder(
                                                    newDevice,
                                                    CommunicationType.SERIAL,
                                                    Operation.READ_SETTING
                                            )
                                                    .setDeviceID(deviceIDTextField.getText().trim())
                                                    .setComPort(comPort)
                                                    .setBaudRate(BaudRate.enumOf(baudRate))
                                                    .setParity(Parity.enumOf(parity))
                                                    .setStopBits(StopBits.enumOf(stopBits))
                                                    .setDataBits(DataBits.enumOf(dataBits))
                                                    .build();
                                        } else {
                                            UIUtils.showAlert(
                                                    Alert.AlertType.ERROR,
                                                    LanguageLoader.getResourceBundle().getString("Serial_connection_should_not_be_null")
                                            ).showAndWait();
                                            log.debug("serial connection object is null");
                                        }
                                        break;
                                    }
                                    case TCP_IP: {
                                        // if the connection is tcp-ip
                                        String ip = pref.get("tcp_ip", null);
                                        String port = pref.get("tcp_port", null);
                                        if (ip != null && port != null) {
                                            log.debug("starting polling with ip: {} on port: {}", ip, port);
                                            modbusDevice = new ModbusDeviceBuilder(
                                                    newDevice,
                                                    CommunicationType.TCP_IP,
                                                    Operation.READ_SETTING
                                            )
                                                    .setDeviceID(deviceIDTextField.getText().trim())
                                                    .setIp(ip)
                                                    .setPort(Integer.parseInt(port))
                                                    .build();
                                        } else {
                                            UIUtils.showAlert(
                                                    Alert.AlertType.ERROR,
                                                    LanguageLoader.getResourceBundle().getString("TCP_connection_should_not_be_null")
                                            ).showAndWait();
                                            log.debug("tcp connection object is null");
                                        }
                                        break;
                                    }
                                    default: {
                                        log.info("Communication type is not supported {}", communicationType);
                                    }
                                }
                            }

                            // A new service per click, held only in this local variable, so Stop
                            // and the polling field never reach it; restart on failure is off.
                            ModbusDeviceService modbusDeviceService = new ModbusDeviceService(modbusDevice);
                            modbusDeviceService.setRestartOnFailure(false);
                            // On failure the row label goes back to "-" and an error alert shows
                            // the exception message.
                            modbusDeviceService.setOnFailed(event -> {
                                // log error
                                log.error("polling task failed with error", modbusDeviceService.getException());
                                ((Label) field).setText("-");
                                modbusDeviceService.cancel();

                                UIUtils.showAlert(
                                        Alert.AlertType.ERROR,
                                        "Can not start polling due to " + modbusDeviceService.getException().getLocalizedMessage()
                                ).showAndWait();
                            });
                            // The result must contain this row's parameter id; its value replaces
                            // the label text, then cancel() is called on the service, whose cancel
                            // handler only logs.
                            modbusDeviceService.setOnSucceeded(event -> {
                                // update the newly received result
                                JsonObject data = modbusDeviceService.getValue();
                                log.info(data);
                                // update ui
                                ((Label) field).setText(data.get(parameterIndex).getAsString());
                                modbusDeviceService.cancel();
                            });
                            modbusDeviceService.setOnCancelled(event -> {
                                // log info that device polling is stopped
                                log.info("Polling stopped");
                            });
                            modbusDeviceService.start();
                            log.info("Polling started");
                        } else {
                            UIUtils.showAlert(Alert.AlertType.WARNING, LanguageLoader.getResourceBundle().getString("Device_ID_should_be_Integer")).showAndWait();
                        }
                    } else {
                        UIUtils.showAlert(Alert.AlertType.WARNING, LanguageLoader.getResourceBundle().getString("Device_model_or_device_id_is_not_provided")).showAndWait();
                    }
                });
                break;
            }
            case WRITE_SETTING: {
                // Checks run in order: device and non-empty id, then isNumber, then a non-empty
                // trimmed value in this row's field; each failure shows its own warning.
                typeButton.setOnAction(evt -> {
                    Device device = devicesComboBox.getSelectionModel().getSelectedItem();
                    if (!(deviceIDTextField.getText().trim().equals("")) && device != null) {
                        if (isNumber(deviceIDTextField.getText().trim())) {
                            String value = ((TextField) field).getText().trim();
                            if (!value.equals("")) {
                                Device newDevice = new Device(
                                        device.getDeviceID(),
                                        device.getDeviceName(),
                                        device.getDeviceMake(),
                                        device.getDeviceMapping().deepCopy(),
                                        device.getWriteParameterMapping().deepCopy(),
                                        device.getConfiguration().deepCopy()
                                );

                                JsonArray oldQueries = newDevice.getWriteParameterMapping().get("queries").getAsJsonArray();
                                JsonArray newQueries = new JsonArray();
                                oldQueries.forEach(ent -> {
                                    JsonObject object = ent.getAsJsonObject();
                                    if (object.get("parameterId").getAsString().equals(parameterIndex)) {
                                        // Sets valueToWrite on each matching query of the copy;
                                        // typing " 50 " in row "7" writes "50" into every query
                                        // whose parameterId is "7".
                                        object.addProperty("valueToWrite", value);
                                        newQueries.add(object);
                                    }
                                });
                                JsonObject parameterMapping = new JsonObject();
                                parameterMapping.addProperty(parameterIndex, "1");

                                newDevice.getWriteParameterMapping().add("queries", newQueries);
                                newDevice.getWriteParameterMapping().add("parameterIndexing", parameterMapping);

                                // app runtime setting
                                Preferences pref = App.getUserPreference();
                                // Same preference handling as the Read button, but the device is
                                // built with Operation.WRITE_SETTING.
                                String communicationType = pref.get("communication_type", null);
                                ModbusDevice modbusDevice = null;
                                if (communicationType != null) {
                                    switch (CommunicationType.enumOf(communicationType)) {
                                        case SERIAL: {
                                            // if the connection is serial
                                            String comPort = pref.get("serial_com_port", null);
                                            String baudRate = pref.get("serial_baud_rate", null);
                                            String parity = pref.get("serial_parity", null);
                                            String stopBits = pref.get("serial_stop_bits", null);
                                            String dataBits = pref.get("serial_data_bits", null);
                                            if (comPort != null && baudRate != null && parity != null && stopBits != null && dataBits != null) {
                                                log.debug(
                                                        "starting polling with comport: {}, baudrate: {}, parity: {}, stopbits: {}, databits: {}",
                                                        comPort, baudRate, parity, stopBits, dataBits
                                                );
                                                modbusDevice = new ModbusDeviceBuilder(
                                                        newDevice,
                                                        CommunicationType.SERIAL,
                                                        Operation.WRITE_SETTING
                                                )
                                                        .setDeviceID(deviceIDTextField.getText().trim())
                                                        .setComPort(comPort)
                                                        .setBaudRate(BaudRate.enumOf(baudRate))
                                                        .setParity(Parity.enumOf(parity))
                                                        .setStopBits(StopBits.enumOf(stopBits))
                                                        .setDataBits(DataBits.enumOf(dataBits))
                                                        .build();
                                            } else {
                                                UIUtils.showAlert(
                                                        Alert.AlertType.ERROR,
                                                        LanguageLoader.getResourceBundle().getString("Serial_connection_should_not_be_null")
                                                ).showAndWait();
                                                log.debug("serial connection object is null");
                                            }
                                            break;
                                        }
                                        case TCP_IP: {
                                            // if the connection is tcp-ip
                                            String ip = pref.get("tcp_ip", null);
                                            String port = pref.get("tcp_port", null);
                                            if (ip != null && port != null) {
                                                log.debug("starting polling with ip: {} on port: {}", ip, port);
                                                modbusDevice = new ModbusDeviceBuilder(
                                                        newDevice,
                                                        CommunicationType.TCP_IP,
                                                        Operation.WRITE_SETTING
                                                )
                                                        .setDeviceID(deviceIDTextField.getText().trim())
                                                        .setIp(ip)
                                                        .setPort(Integer.parseInt(port))
                                                        .build();
                                            } else {
                                                UIUtils.showAlert(
                                                        Alert.AlertType.ERROR,
                                                        LanguageLoader.getResourceBundle().getString("TCP_connection_should_not_be_null")
                                                ).showAndWait();
                                                log.debug("tcp connection object is null");
                                            }
                                            break;
                                        }
                                        default: {
                                            log.info("Communication type is not supported {}", communicationType);
                                        }
                                    }
                                }

                                // One-off write service kept in a local variable, with restart on
                                // failure off.
                                ModbusDeviceService modbusDeviceService = new ModbusDeviceService(modbusDevice);
                                modbusDeviceService.setRestartOnFailure(false);
                                modbusDeviceService.setOnFailed(event -> {
                                    // log error
                                    log.error("Writing task failed with error", modbusDeviceService.getException());

                                    UIUtils.showAlert(
                                            Alert.AlertType.ERROR,
                                            "Can not write due to " + modbusDeviceService.getException().getLocalizedMessage()
                                    ).showAndWait();
                                });
                                // Any successful completion shows the success confirmation; the
                                // returned object is only logged, unlike Write All, which checks
                                // it for a status key.
                                modbusDeviceService.setOnSucceeded(event -> {
                                    // update the newly recieved result
                                    JsonObject data = modbusDeviceService.getValue();
                                    log.info(data);
                                    UIUtils.showAlert(Alert.AlertType.CONFIRMATION, LanguageLoader.getResourceBundle().getString("Value_written_successfully")).showAndWait();
                                    modbusDeviceService.cancel();
                                });
                                modbusDeviceService.setOnCancelled(event -> {
                                    // log info that device writing is stopped
                                    log.info("Writing stopped");
                                });
                                modbusDeviceService.start();
                                log.info("Writing started");
                            } else {
                                UIUtils.showAlert(Alert.AlertType.WARNING, LanguageLoader.getResourceBundle().getString("Please_enter_value_to_write")).showAndWait();
                            }
                        } else {
                            UIUtils.showAlert(Alert.AlertType.WARNING, LanguageLoader.getResourceBundle().getString("Device_ID_should_be_Integer")).showAndWait();
                        }
                    } else {
                        UIUtils.showAlert(Alert.AlertType.WARNING, LanguageLoader.getResourceBundle().getString("Device_model_or_device_id_is_not_provided")).showAndWait();
                    }
                });
                break;
            }
        }

        return typeButton;
    }

    /**
     * Reads every parameter of the write table in one service run and fills each row's label. The
     * button is hidden at the start of the handler and shown again after a 500 ms sleep at its
     * end. It is not bound to operationMode, so it stays usable in READ mode.
     */
    private Node createReadAllButtonCell(Map<String, Label> parameterIDLableMap, String name) {
        Button button = new Button(name);
        GridPane.setMargin(button, new Insets(5));
        GridPane.setHalignment(button, HPos.CENTER);
        button.setOnAction(evt -> {
            button.setVisible(false);
            Device device = devicesComboBox.getSelectionModel().getSelectedItem();
            if (!(deviceIDTextField.getText().trim().equals("")) && device != null) {
                if (isNumber(deviceIDTextField.getText().trim())) {
                    Device newDevice = new Device(
                            device.getDeviceID(),
                            device.getDeviceName(),
                            device.getDeviceMake(),
                            device.getDeviceMapping().deepCopy(),
                            device.getWriteParameterMapping().deepCopy(),
                            device.getConfiguration().deepCopy()
                    );

                    JsonArray oldQueries = newDevice.getWriteParameterMapping().get("queries").getAsJsonArray();
                    JsonArray newQueries = new JsonArray();
                    JsonObject parameterMapping = new JsonObject();
                    int index = 1;
                    for (JsonElement ent : oldQueries) {
                        JsonObject object = ent.getAsJsonObject();
                        // Queries are kept when their parameterId is a row key, and
                        // parameterIndexing numbers those ids from 1 in query order. Queries for
                        // ids "2", "5", "9" give {"2":1,"5":2,"9":3}; if two queries share an id,
                        // addProperty replaces the earlier number, so "2", "2", "5" give
                        // {"2":2,"5":3}.
                        if (parameterIDLableMap.containsKey(object.get("parameterId").getAsString())) {
                            newQueries.add(object);
                            parameterMapping.addProperty(object.get("parameterId").getAsString(), index);
                            index++;
                        }
                    }

                    newDevice.getWriteParameterMapping().add("queries", newQueries);
                    newDevice.getWriteParameterMapping().add("parameterIndexing", parameterMapping);

                    // app runtime setting
                    Preferences pref = App.getUserPreference();
                    // Same preference keys as the other actions; the batch read is built with
                    // Operation.READ_SETTING.
                    String communicationType = pref.get("communication_type", null);
                    ModbusDevice modbusDevice = null;
                    if (communicationType != null) {
                        switch (CommunicationType.enumOf(communicationType)) {
                            case SERIAL: {
                                // if the connection is serial
                                String comPort = pref.get("serial_com_port", null);
                                String baudRate = pref.get("serial_baud_rate", null);
                                String parity = pref.get("serial_parity", null);
                                String stopBits = pref.get("serial_stop_bits", null);
                                String dataBits = pref.get("serial_data_bits", null);
                                if (comPort != null && baudRate != null && parity != null && stopBits != null && dataBits != null) {
                                    log.debug(
                                            "starting polling with comport: {}, baudrate: {}, parity: {}, stopbits: {}, databits: {}",
                                            comPort, baudRate, parity, stopBits, dataBits
                                    );
                                    modbusDevice = new ModbusDeviceBuilder(
                                            newDevice,
                                            CommunicationType.SERIAL,
                                            Operation.READ_SETTING
                                    )
                                            .setDeviceID(deviceIDTextField.getText().trim())
                                            .setComPort(comPort)
                                            .setBaudRate(BaudRate.enumOf(baudRate))
                                            .setParity(Parity.enumOf(parity))
                                            .setStopBits(StopBits.enumOf(stopBits))
                                            .setDataBits(DataBits.enumOf(dataBits))
                                            .build();
                                } else {
                                    UIUtils.showAlert(
                                            Alert.AlertType.ERROR,
                                            LanguageLoader.getResourceBundle().getString("Serial_connection_should_not_be_null")
                                    ).showAndWait();
                                    log.debug("serial connection object is null");
                                }
                                break;
                            }
                            case TCP_IP: {
                                // if the connection is tcp-ip
                                String ip = pref.get("tcp_ip", null);
                                String port = pref.get("tcp_port", null);
                                if (ip != null && port != null) {
                                    log.debug("starting polling with ip: {} on port: {}", ip, port);
                                    modbusDevice = new ModbusDeviceBuilder(
                                            newDevice,
                                            CommunicationType.TCP_IP,
                                            Operation.READ_SETTING
                                    )
                                            .setDeviceID(deviceIDTextField.getText().trim())
                                            .setIp(ip)
                                            .setPort(Integer.parseInt(port))
                                            .build();
                                } else {
                                    UIUtils.showAlert(
                                            Alert.AlertType.ERROR,
                                            LanguageLoader.getResourceBundle().getString("TCP_connection_should_not_be_null")
                                    ).showAndWait();
                                    log.debug("tcp connection object is null");
                                }
                                break;
                            }
                            default: {
                                log.info("Communication type is not supported {}", communicationType);
                            }
                        }
                    }

                    // Batch service kept in a local variable, with restart on failure off.
                    ModbusDeviceService modbusDeviceService = new ModbusDeviceService(modbusDevice);
                    modbusDeviceService.setRestartOnFailure(false);
                    
                    // The Stage returned by ScreenLoader.loadWaitBox is owned by the write table's
                    // window and is hidden by both the failure and success handlers.
                    Stage waitBox = ScreenLoader.loadWaitBox(
                            "LoadingBox.fxml",
                            writeTableScorllPane.getScene().getWindow(),
                            StageStyle.UNDECORATED,
                            Modality.APPLICATION_MODAL
                    );

                    // Hides the wait box before logging and showing the error alert; the row
                    // labels keep their earlier text.
                    modbusDeviceService.setOnFailed(event -> {
                        waitBox.hide();
                        // log error
                        log.error("polling task failed with error", modbusDeviceService.getException());

                        modbusDeviceService.cancel();

                        UIUtils.showAlert(
                                Alert.AlertType.ERROR,
                                "Can not start polling due to " + modbusDeviceService.getException().getLocalizedMessage()
                        ).showAndWait();
                    });
                    modbusDeviceService.setOnSucceeded(event -> {
                        waitBox.hide();
                        // update the newly received result
                        JsonObject data = modbusDeviceService.getValue();
                        log.info(data);
                        // update ui
                        parameterIDLableMap.entrySet().forEach((ent) -> {
                            // Every row label is overwritten from the result, so the result must
                            // contain each row's parameter id.
                            Label label = ent.getValue();
                            label.setText(data.get(ent.getKey()).getAsString());
                        });

                        modbusDeviceService.cancel();
                    });
                    modbusDeviceService.setOnCancelled(event -> {
                        // log info that device polling is stopped
                        log.info("Polling stopped");
                    });
                    modbusDeviceService.start();
                    log.info("Polling started");

                } else {
                    UIUtils.showAlert(Alert.AlertType.WARNING, LanguageLoader.getResourceBundle().getString("Device_ID_should_be_Integer")).showAndWait();
                }
            } else {
                UIUtils.showAlert(Alert.AlertType.WARNING, LanguageLoader.getResourceBundle().getString("Device_model_or_device_id_is_not_provided")).showAndWait();
            }
            // Blocks the handler for 500 ms before showing the button again; an interrupt skips
            // setVisible(true) and is logged through java.util.logging.
            try {
                Thread.sleep(500);
                button.setVisible(true);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(MFMScreen.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        return button;
    }

    /**
     * Sends every non-blank field value in one service run; a row whose field is empty is left out
     * of the batch. The button is hidden at the start of the handler and shown again at its end,
     * and like Read All it is not bound to operationMode.
     */
    private Node createWriteAllButtonCell(Map<String, TextField> parameterIDTextFieldMap, String name) {
        Button button = new Button(name);
        GridPane.setMargin(button, new Insets(5));
        GridPane.setHalignment(button, HPos.CENTER);
        button.setOnAction(evt -> {
            button.setVisible(false);

            Device device = devicesComboBox.getSelectionModel().getSelectedItem();
            if (!(deviceIDTextField.getText().trim().equals("")) && device != null) {
                if (isNumber(deviceIDTextField.getText().trim())) {
                    Device newDevice = new Device(
                            device.getDeviceID(),
                            device.getDeviceName(),
                            device.getDeviceMake(),
                            device.getDeviceMapping().deepCopy(),
                            device.getWriteParameterMapping().deepCopy(),
                            device.getConfiguration().deepCopy()
                    );

                    JsonArray oldQueries = newDevice.getWriteParameterMapping().get("queries").getAsJsonArray();
                    JsonArray newQueries = new JsonArray();
                    JsonObject parameterMapping = new JsonObject();
                    int index = 1;
                    for (JsonElement ent : oldQueries) {
                        JsonObject object = ent.getAsJsonObject();
                        // Only rows with text are sent, numbered from 1 in query order: fields
                        // "2"="10", "5" blank and "9"="3" give queries for "2" and "9" with those
                        // values and indexing {"2":1,"9":2}.
                        if (parameterIDTextFieldMap.containsKey(object.get("parameterId").getAsString())) {
                            TextField field = parameterIDTextFieldMap.get(object.get("parameterId").getAsString());
                            if (!field.getText().trim().equals("")) {
                                object.addProperty("valueToWrite", field.getText().trim());
                                newQueries.add(object);
                                parameterMapping.addProperty(object.get("parameterId").getAsString(), index);
                                index++;
                            }
                        }
                    }

                    newDevice.getWriteParameterMapping().add("queries", newQueries);
                    newDevice.getWriteParameterMapping().add("parameterIndexing", parameterMapping);

                    // app runtime setting
                    Preferences pref = App.getUserPreference();
                    // Same preference keys as the other actions; the batch write is built with
                    // Operation.WRITE_SETTING.
                    String communicationType = pref.get("communication_type", null);
                    ModbusDevice modbusDevice = null;
                    if (communicationType != null) {
                        switch (CommunicationType.enumOf(communicationType)) {
                            case SERIAL: {
                                // if the connection is serial
                                String comPort = pref.get("serial_com_port", null);
                                String baudRate = pref.get("serial_baud_rate", null);
                                String parity = pref.get("serial_parity", null);
                                String stopBits = pref.get("serial_stop_bits", null);
                                String dataBits = pref.get("serial_data_bits", null);
                                if (comPort != null && baudRate != null && parity != null && stopBits != null && dataBits != null) {
                                    log.debug(
                                            "starting polling with comport: {}, baudrate: {}, parity: {}, stopbits: {}, databits: {}",
                                            comPort, baudRate, parity, stopBits, dataBits
                                    );
                                    modbusDevice = new ModbusDeviceBuilder(
                                            newDevice,
                                            CommunicationType.SERIAL,
                                            Operation.WRITE_SETTING
                                    )
                                            .setDeviceID(deviceIDTextField.getText().trim())
                                            .setComPort(comPort)
                                            .setBaudRate(BaudRate.enumOf(baudRate))
                                            .setParity(Parity.enumOf(parity))
                                            .setStopBits(StopBits.enumOf(stopBits))
                                            .setDataBits(DataBits.enumOf(dataBits))
                                            .build();
                                } else {
                                    UIUtils.showAlert(
                                            Alert.AlertType.ERROR,
                                            LanguageLoader.getResourceBundle().getString("Serial_connection_should_not_be_null")
                                    ).showAndWait();
                                    log.debug("serial connection object is null");
                                }
                                break;
                            }
                            case TCP_IP: {
                                // if the connection is tcp-ip
                                String ip = pref.get("tcp_ip", null);
                                String port = pref.get("tcp_port", null);
                                if (ip != null && port != null) {
                                    log.debug("starting polling with ip: {} on port: {}", ip, port);
                                    modbusDevice = new ModbusDeviceBuilder(
                                            newDevice,
                                            CommunicationType.TCP_IP,
                                            Operation.WRITE_SETTING
                                    )
                                            .setDeviceID(deviceIDTextField.getText().trim())
                                            .setIp(ip)
                                            .setPort(Integer.parseInt(port))
                                            .build();
                                } else {
                                    UIUtils.showAlert(
                                            Alert.AlertType.ERROR,
                                            LanguageLoader.getResourceBundle().getString("TCP_connection_should_not_be_null")
                                    ).showAndWait();
                                    log.debug("tcp connection object is null");
                                }
                                break;
                            }
                            default: {
                                log.info("Communication type is not supported {}", communicationType);
                            }
                        }
                    }

                    ModbusDeviceService modbusDeviceService = new ModbusDeviceService(modbusDevice);
                    modbusDeviceService.setRestartOnFailure(false);
                    
                    // Same wait box handling as Read All: both the failure and success handlers
                    // hide it before showing their alert.
                    Stage waitBox = ScreenLoader.loadWaitBox(
                            "LoadingBox.fxml",
                            writeTableScorllPane.getScene().getWindow(),
                            StageStyle.UNDECORATED,
                            Modality.APPLICATION_MODAL
                    );

                    modbusDeviceService.setOnFailed(event -> {
                        waitBox.hide();
                        // log error
                        log.error("Writing task failed with error", modbusDeviceService.getException());

                        // The failure text adds that some values might have been written, since
                        // earlier queries of the batch may already have run.
                        UIUtils.showAlert(
                                Alert.AlertType.ERROR,
                                "Can not write due to " + modbusDeviceService.getException().getLocalizedMessage() + "\nSome values might have been written"
                        ).showAndWait();
                    });
                    modbusDeviceService.setOnSucceeded(event -> {
                        waitBox.hide();
                        // update the newly recieved result
                        JsonObject data = modbusDeviceService.getValue();
                        log.info(data);
                        // Shows "written successfully" only when the result is non-null and has a
                        // status key; otherwise the "not written" message appears, also as a
                        // CONFIRMATION alert.
                        if (data != null && data.has("status")) {
                            UIUtils.showAlert(Alert.AlertType.CONFIRMATION, LanguageLoader.getResourceBundle().getString("Value_written_successfully")).showAndWait();
                        } else {
                            UIUtils.showAlert(Alert.AlertType.CONFIRMATION, LanguageLoader.getResourceBundle().getString("Value_not_written_successfully")).showAndWait();
                        }
                        modbusDeviceService.cancel();
                    });
                    modbusDeviceService.setOnCancelled(event -> {
                        // log info that device writing is stopped
                        log.info("Writing stopped");
                    });
                    modbusDeviceService.start();
                    log.info("Writing started");

                } else {
                    UIUtils.showAlert(Alert.AlertType.WARNING, LanguageLoader.getResourceBundle().getString("Device_ID_should_be_Integer")).showAndWait();
                }
            } else {
                UIUtils.showAlert(Alert.AlertType.WARNING, LanguageLoader.getResourceBundle().getString("Device_model_or_device_id_is_not_provided")).showAndWait();
            }
            // A zero-length sleep, so the button reappears as soon as the handler ends.
            try {
                Thread.sleep(0);
                button.setVisible(true);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(MFMScreen.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        return button;
    }

    /**
     * Returns true only when the whole string is one or more digits: the anchors make find act as
     * a full match. "17" gives true, while "", " 17", "-1" and "1.5" give false, which is why
     * callers trim first. No numeric conversion is done, so a digit string of any length passes.
     */
    public Boolean isNumber(String number) {
        Pattern pattern = Pattern.compile("^\\d+$");
        return pattern.matcher(number).find();
    }
}
