/*
 * Provides a settings pane that is both the root and the controller of its own FXML form. It lets
 * the user choose serial or TCP/IP communication. During loading, `initialize` fills the fields
 * from the shared user preferences node, lists the serial ports found on the machine and toggles
 * which parameter row is visible. A click goes to `onNextClick`, which runs `saveSetting` to
 * validate, write and flush the chosen values. Depending on the button text and target screen, it
 * then either just logs the result or replaces the application canvas with the next screen.
 */
package ixbevik;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import ixbevik.enums.BaudRate;
import ixbevik.enums.CommunicationType;
import ixbevik.enums.DataBits;
import ixbevik.enums.Parity;
import ixbevik.enums.StopBits;
import ixbevik.lm.LMDataLoggerController;
import ixbevik.util.LanguageLoader;
import ixbevik.util.UIUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommunicationSetting extends AnchorPane implements Initializable {

    private final Logger log = LogManager.getLogger(CommunicationSetting.class.getName());
    //building fxml object
    @FXML
    private ComboBox<String> comPortComboBox;
    @FXML
    private ComboBox<CommunicationType> commTypeComboBox;
    @FXML
    private TextField ipAddressTextField;
    @FXML
    private TextField portTextField;
    @FXML
    private HBox serialParameterHBox;
    @FXML
    private HBox tcpParameterHBox;
    @FXML
    private ComboBox<BaudRate> baudRateComboBox;
    @FXML
    private ComboBox<Parity> parityComboBox;
    @FXML
    private ComboBox<DataBits> dataBitsComboBox;
    @FXML
    private ComboBox<StopBits> stopBitsComboBox;
    @FXML
    private Button saveButton;
    @FXML
    private TextField timeOutTextField; // for Serial Connection
    @FXML
    private TextField timeOutTextField1; // for TCP Connection
    //building fxml objects end
    private final String buttonName;
    /**
     * "mfm" opens the MFM screen; any other value opens the LM data logger.
     */
    private final String forwardToScreen;
    /**
     * Field initializers run before the constructor body, so the bundle is ready when the loader
     * below is built.
     */
    ResourceBundle resourceBundle = LanguageLoader.getResourceBundle();

    public CommunicationSetting(String buttonName, String forwardToScreen) {
        this.buttonName = buttonName;
        this.forwardToScreen = forwardToScreen;
        FXMLLoader fxmlLoader = new FXMLLoader(CommunicationSetting.class.getResource("communicationSetting.fxml"), resourceBundle);
        // With this pane as both controller and root, the FXML fields are injected into this
        // instance and its content is added to this pane.
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        try {
            // `initialize` runs inside this call; if loading fails, the error is only logged and
            // the injected fields stay null.
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("error", e);
        }

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        saveButton.setText(buttonName);
        ipAddressTextField.setText(App.getUserPreference().get("tcp_ip", ""));
        portTextField.setText(App.getUserPreference().get("tcp_port", ""));
        timeOutTextField.setText(App.getUserPreference().get("time_out", ""));
        timeOutTextField1.setText(App.getUserPreference().get("time_out", ""));
        // This runs before any ports are listed, yet the ComboBox still keeps a saved port that is
        // not in its list as the selected item.
        comPortComboBox.getSelectionModel().select(App.getUserPreference().get("serial_com_port", null));
        initComPorts();
        initCommunicationMode();
        initSerialParameters();
    }

    /**
     * Scans for Com port available and update comport combobox with available
     * com port
     */
    private void initComPorts() {
        // When no ports are found, the loop body never runs, the list stays empty and only the
        // earlier selection remains.
        SerialPort[] serialPorts = SerialPort.getCommPorts();
        log.debug("Scanning for com ports");
        for (SerialPort port : serialPorts) {
            log.debug("com port {} found", port.getSystemPortName());
            comPortComboBox.getItems().add(port.getSystemPortName());
            comPortComboBox.getSelectionModel().select(App.getUserPreference().get("serial_com_port", null));
            // `initSerialParameters` runs later and selects these combos again after their items
            // are added, so its selection is the one that stays.
            baudRateComboBox.getSelectionModel().select(BaudRate.enumOf(App.getUserPreference().get("serial_baud_rate", "")));
            parityComboBox.getSelectionModel().select(Parity.enumOf(App.getUserPreference().get("serial_parity", "")));
            dataBitsComboBox.getSelectionModel().select(DataBits.enumOf(App.getUserPreference().get("serial_data_bits", "")));
            stopBitsComboBox.getSelectionModel().select(StopBits.enumOf(App.getUserPreference().get("serial_stop_bits", "")));

        }
    }

    /**
     * Initializes communication mode and adds listener to comboBox change event
     * to display corresponding hbox
     */
    private void initCommunicationMode() {
        commTypeComboBox.getItems().addAll(CommunicationType.SERIAL, CommunicationType.TCP_IP);
        // Registered before the selection on the last line of this method, so that first selection
        // already fires it and sets which row is visible.
        commTypeComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            switch (newValue) {
                case SERIAL:
                    log.debug("Communication mode {}", newValue.value);
                    serialParameterHBox.setVisible(true);
                    tcpParameterHBox.setVisible(false);
                    break;
                case TCP_IP:
                    log.debug("Communication mode {}", newValue.value);
                    tcpParameterHBox.setVisible(true);
                    serialParameterHBox.setVisible(false);
                    break;
            }
        });
        // With nothing saved yet, the mode defaults to "Serial".
        commTypeComboBox.getSelectionModel().select(CommunicationType.enumOf(App.getUserPreference().get("communication_type", "Serial")));
    }

    /**
     * initialise serial parameter combobox with default or user saved values
     */
    private void initSerialParameters() {
        baudRateComboBox.getItems().addAll(BaudRate.values());
        // With no saved values, the form shows 110 baud, "0-None" parity, 7 data bits and 1 stop
        // bit.
        baudRateComboBox.getSelectionModel().select(BaudRate.enumOf(App.getUserPreference().get("serial_baud_rate", "110")));
        parityComboBox.getItems().addAll(Parity.values());
        parityComboBox.getSelectionModel().select(Parity.enumOf(App.getUserPreference().get("serial_parity", "0-None")));
        dataBitsComboBox.getItems().addAll(DataBits.values());
        dataBitsComboBox.getSelectionModel().select(DataBits.enumOf(App.getUserPreference().get("serial_data_bits", "7")));
        stopBitsComboBox.getItems().addAll(StopBits.values());
        stopBitsComboBox.getSelectionModel().select(StopBits.enumOf(App.getUserPreference().get("serial_stop_bits", "1")));

    }

    /**
     * Handle the on click event of save/next button
     *
     * @param event the button action event
     */
    @FXML
    private void onNextClick(ActionEvent event) {
        if (buttonName.equals("Next")) {
            // Navigation happens only when saving succeeds; by then `saveSetting` has already
            // hidden the settings window.
            if (saveSetting()) {
                if (forwardToScreen.equals("mfm")) {
                    MFMScreen mfmScreen = new MFMScreen();
                    // Anchoring all four sides at 0 stretches the new screen to fill the canvas.
                    AnchorPane.setTopAnchor(mfmScreen, 0.0);
                    AnchorPane.setLeftAnchor(mfmScreen, 0.0);
                    AnchorPane.setRightAnchor(mfmScreen, 0.0);
                    AnchorPane.setBottomAnchor(mfmScreen, 0.0);
                    // Clearing first leaves the new screen as the canvas's only child.
                    App.getCanvas().getChildren().clear();
                    App.getCanvas().getChildren().add(mfmScreen);
                } else {
                    LMDataLoggerController lmDataLoggerController = new LMDataLoggerController(null);
                    AnchorPane.setTopAnchor(lmDataLoggerController, 0.0);
                    AnchorPane.setLeftAnchor(lmDataLoggerController, 0.0);
                    AnchorPane.setRightAnchor(lmDataLoggerController, 0.0);
                    AnchorPane.setBottomAnchor(lmDataLoggerController, 0.0);

                    App.getCanvas().getChildren().clear();
                    App.getCanvas().getChildren().add(lmDataLoggerController);
                }
            }
        } else if (saveSetting()) {
            log.info("setting updated");
        } else {
            log.info("setting update failed");
        }
    }

    /**
     * method to save setting to user preferences
     *
     * @return true if the setting was saved, false otherwise
     */
    private boolean saveSetting() {
        boolean returnValue = false;

        Preferences prefs = App.getUserPreference();
        // The mode is stored before any validation, and the flush at the end always runs, so a
        // failed save still keeps the chosen mode.
        prefs.put("communication_type", commTypeComboBox.getSelectionModel().getSelectedItem().value);

        switch (commTypeComboBox.getSelectionModel().getSelectedItem()) {
            case SERIAL:
                /*if serial communication type selected save corresponding parameters and hide the settings window */
                // Only a port found on this machine counts; a stored port that is gone is not selected.
                if (comPortComboBox.getItems().contains(comPortComboBox.getSelectionModel().getSelectedItem())) {
                    prefs.put("serial_com_port", comPortComboBox.getSelectionModel().getSelectedItem());
                    // Each serial parameter is saved by its enum's `value` string, the same form
                    // `enumOf` reads back in `initSerialParameters`.
                    prefs.put("serial_baud_rate", baudRateComboBox.getSelectionModel().getSelectedItem().value);
                    prefs.put("serial_parity", parityComboBox.getSelectionModel().getSelectedItem().value);
                    prefs.put("serial_data_bits", dataBitsComboBox.getSelectionModel().getSelectedItem().value);
                    prefs.put("serial_stop_bits", stopBitsComboBox.getSelectionModel().getSelectedItem().value);
                    System.out.println("***** time out default value is******" + timeOutTextField.getText());
                    // Only surrounding spaces are trimmed; an empty or non-numeric timeout is
                    // stored as it is.
                    prefs.put("time_out", timeOutTextField.getText().trim());
                    // Hides whichever window holds this pane, which closes the settings dialog.
                    saveButton.getScene().getWindow().hide(); //hide the settings window
                    returnValue = true;
                } else {
                    UIUtils.showAlert(Alert.AlertType.INFORMATION, LanguageLoader.getResourceBundle().getString("Comport_is_not_selected")).showAndWait();
                    log.info("Comport is not selected");
                    returnValue = false;
                }
                break;
            case TCP_IP:
                /*if TCP Communication type selected validate ipAddress and port number is filled and
                save ip address and port number and hide the settings window
                 */
                if (ipAddressTextField.getText().trim().equals("") || portTextField.getText().trim().equals("")) {
                    // A field holding only spaces trims to "" and counts as missing; the IP and
                    // port are not checked in any other way.
                    UIUtils.showAlert(Alert.AlertType.INFORMATION, LanguageLoader.getResourceBundle().getString("IP_address/port_number_is_missing")).showAndWait();
                    log.debug("ip or port is missing");
                    returnValue = false;
                } else {
                    prefs.put("tcp_ip", ipAddressTextField.getText().trim());
                    prefs.put("tcp_port", portTextField.getText().trim());

                    System.out.println("***** time out default value is******" + timeOutTextField1.getText());
                    prefs.put("time_out", timeOutTextField1.getText().trim());
                    saveButton.getScene().getWindow().hide(); //hide the settings window
                    returnValue = true;
                }
                break;
            // Reached by any communication type other than SERIAL and TCP_IP.
            default:
                UIUtils.showAlert(Alert.AlertType.INFORMATION, LanguageLoader.getResourceBundle().getString("Unsupported_communication_type")).showAndWait();
                log.debug("Unsupported communication mode");
                returnValue = false;
        }
        try {
            // If the flush fails, the error is only logged and the result is unchanged, so the
            // caller may see true even though nothing was persisted.
            prefs.flush();
        } catch (BackingStoreException e) {
            log.error("error", e);
        }
        return returnValue;
    }
}
