/*
 * Edits the overflow parameters and overflow type kept under load_profile_config for one data
 * logger device. The constructor loads the FXML with this object as root and controller, which
 * calls initialize; it sets up the two editable columns, then loadTableData copies the stored rows
 * into overflowParamList and the table and selects the radio button for the stored type. Add,
 * remove and cell edits change overflowParamList or its row objects, and the table items are
 * rebuilt from it after each add or remove. Save checks every row and, if all are filled, writes
 * the rows and the selected type back into the shared device array and the devices file.
 */
package ixbevik.lm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;

import ixbevik.model.DSMOverflowParameter;
import ixbevik.util.ApplicationContext;
import ixbevik.util.Device;
import ixbevik.util.DeviceFileUtil;
import ixbevik.util.LanguageLoader;
import ixbevik.util.UIUtils;

public class OverflowParametersController extends AnchorPane implements Initializable
{

    @FXML
    private AnchorPane overflowAnchorPane;

    @FXML
    private ToggleGroup parameterGroup;

    @FXML
    private TableView<DSMOverflowParameter> tableView;

    @FXML
    private TableColumn<DSMOverflowParameter, String> parameterNameColumn;

    @FXML
    private TableColumn<DSMOverflowParameter, String> parameterAddressColumn;

    /**
     * Rows being edited; the table items are the same objects, so cell edits made in the table
     * also change these rows.
     */
    ObservableList<DSMOverflowParameter> overflowParamList = FXCollections.observableArrayList();
    /**
     * Holds the load_profile_config object read by loadTableData, whose overFlowType picks the
     * radio button to select.
     */
    JsonObject profileConfigJson = new JsonObject();
    JsonParser parser = new JsonParser();
    /**
     * A field rather than a local because the save lambda assigns it; save resets it to true
     * before checking the rows.
     */
    boolean isReadyToInsert = true;

    private Device device;
    private JsonObject configurations;

    public OverflowParametersController(Device device) {
        FXMLLoader fxmlLoader = new FXMLLoader(OverflowParametersController.class.getResource("OverflowParameters.fxml"), LanguageLoader.getResourceBundle());
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        System.out.println("load configuration");
        try {
            // Assigned before load, because load calls initialize and loadTableData compares each
            // entry with device.getDeviceID().
            this.device = device;
            fxmlLoader.load();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        initTableView();
        loadTableData();
    }

    private void initTableView() {
        parameterNameColumn.setCellValueFactory((TableColumn.CellDataFeatures<DSMOverflowParameter, String> value) -> value.getValue().getParameterName());
        parameterAddressColumn.setCellValueFactory((TableColumn.CellDataFeatures<DSMOverflowParameter, String> value) -> value.getValue().getParameterAddress());

        parameterNameColumn.setCellFactory(TextFieldTableCell.<DSMOverflowParameter>forTableColumn());
        parameterAddressColumn.setCellFactory(TextFieldTableCell.<DSMOverflowParameter>forTableColumn());
        parameterNameColumn.setOnEditCommit((TableColumn.CellEditEvent<DSMOverflowParameter, String> t) -> {
            // getRow indexes the table items, which hold the same objects as overflowParamList, so
            // the change reaches the list that save reads.
            DSMOverflowParameter model = t.getTableView().getItems().get(t.getTablePosition().getRow());
            model.setParameterName(t.getNewValue());
        });

        parameterAddressColumn.setOnEditCommit((TableColumn.CellEditEvent<DSMOverflowParameter, String> t) -> {
            DSMOverflowParameter model = t.getTableView().getItems().get(t.getTablePosition().getRow());
            model.setParameterAddress(t.getNewValue());
        });
    }

    public void loadTableData() {
        for (JsonElement jsonElement : ApplicationContext.getInstance().getDeviceJsonArray()) {
            JsonObject deviceJson = jsonElement.getAsJsonObject();

            // An entry matches when meter_model_id equals the device id and meter_model_category
            // contains "Data Logger"; the table is filled only if that entry has
            // load_profile_config with an overFlowParameter array, otherwise it stays empty.
            if (deviceJson.has("meter_model_id") && deviceJson.get("meter_model_id").getAsString().equals(device.getDeviceID().toString())) {
                if (deviceJson.get("meter_model_category").getAsString().contains("Data Logger")) {
                    configurations = deviceJson.get("configurations").getAsJsonObject();

                    if (configurations.has("load_profile_config")) {
                        profileConfigJson = configurations.get("load_profile_config").getAsJsonObject();

                        if (profileConfigJson.has("overFlowParameter")) {
                            JsonArray overFlowParameters = profileConfigJson.get("overFlowParameter").getAsJsonArray();

                            for (JsonElement parameterElement : overFlowParameters) {
                                JsonObject json = parameterElement.getAsJsonObject();
                                // Rows are appended to overflowParamList in stored order; each
                                // object must have string parameterName and parameterAddress
                                // members.
                                overflowParamList.add(new DSMOverflowParameter(json.get("parameterName").getAsString(), json.get("parameterAddress").getAsString()));
                            }

                            // Selects the first radio button whose text equals the stored
                            // overFlowType, so that stored value must equal one button's text for
                            // get(0) to find a toggle.
                            parameterGroup.selectToggle(parameterGroup.getToggles().filtered(toggle -> ((RadioButton) toggle).getText().equals(profileConfigJson.get("overFlowType").getAsString())).get(0));

                            tableView.getItems().clear();
                            tableView.getItems().addAll(overflowParamList);
                        }
                    }
                }
            }
        }
    }

    @FXML
    void onAddButtonAction(ActionEvent event) {
        tableView.getItems().clear();
        // The blank row must have both cells edited before save accepts it.
        overflowParamList.add(new DSMOverflowParameter("", ""));
        tableView.getItems().addAll(overflowParamList);
    }

    @FXML
    void onRemoveButtonAction(ActionEvent event) {
        // With no selection, model is null and no row is removed before the table is rebuilt.
        DSMOverflowParameter model = tableView.getSelectionModel().getSelectedItem();
        tableView.getItems().clear();
        this.overflowParamList.remove(model);
        tableView.getItems().addAll(overflowParamList);
    }

    @FXML
    void onSaveButtonAction(ActionEvent event) {
        // Save needs at least one row and a selected type; otherwise the method returns with no
        // alert and nothing is written.
        if (overflowParamList != null && overflowParamList.size() > 0 && parameterGroup.getSelectedToggle() != null) {
            for (JsonElement jsonElement : ApplicationContext.getInstance().getDeviceJsonArray()) {
                JsonObject deviceJson = jsonElement.getAsJsonObject();

                if (deviceJson.has("meter_model_id") && deviceJson.get("meter_model_id").getAsString().equals(device.getDeviceID().toString())) {
                    if (deviceJson.get("meter_model_category").getAsString().contains("Data Logger")) {
                        configurations = deviceJson.get("configurations").getAsJsonObject();
                        // Only matching entries that already hold load_profile_config are updated;
                        // if none does, the method ends without writing and without any alert.
                        if (configurations.has("load_profile_config")) {
                            JsonObject profileConfigJson = configurations.get("load_profile_config").getAsJsonObject();
                            isReadyToInsert = true;
                            JsonArray overflowParamJsonArray = new JsonArray();
                            // Every row is checked; one with an empty name or address clears the
                            // flag and is left out of the array. Example: rows ("A","100") and
                            // ("B","") give a one-object array and end in the warning, so no
                            // change is stored.
                            overflowParamList.stream().forEach((ce) -> {
                                if (!ce.getParameterName().getValue().equals("") && !ce.getParameterAddress().getValue().equals("")) {
                                    JsonObject jsonObject1 = new JsonObject();

                                    jsonObject1.addProperty("parameterName", ce.getParameterName().getValue());
                                    jsonObject1.addProperty("parameterAddress", ce.getParameterAddress().getValue());

                                    overflowParamJsonArray.add(jsonObject1);
                                } else {
                                    isReadyToInsert = false;
                                }
                            });
                            if (isReadyToInsert) {
                                // overFlowParameter is replaced by the new array, and overFlowType
                                // becomes the selected radio button's text.
                                profileConfigJson.add("overFlowParameter", overflowParamJsonArray);
                                profileConfigJson.addProperty("overFlowType", ((RadioButton) parameterGroup.getSelectedToggle()).getText());

                                configurations.add("load_profile_config", profileConfigJson);

                                // The updated configurations object is put back into every entry
                                // matching the device id and the "Data Logger" category.
                                for (JsonElement element : ApplicationContext.getInstance().getDeviceJsonArray()) {
                                    JsonObject jsonObject = element.getAsJsonObject();

                                    if (jsonObject.has("meter_model_id")) {
                                        if (jsonObject.get("meter_model_id").getAsString().equals(device.getDeviceID().toString())) {
                                            if (jsonObject.get("meter_model_category").getAsString().contains("Data Logger")) {
                                                jsonObject.add("configurations", configurations);
                                            }
                                        }
                                    }
                                }

                                // The whole shared device array is handed to
                                // DeviceFileUtil.updateFile, then a success alert is shown and the
                                // window hidden.
                                DeviceFileUtil.updateFile("\\devices", ApplicationContext.getInstance().getDeviceJsonArray());
                                UIUtils.showAlert(Alert.AlertType.INFORMATION, LMDataLoggerController.bundle.getString("Overflow_parameters_saved_successfully")).showAndWait();
                                tableView.getScene().getWindow().hide();
                            } else {
                                UIUtils.showAlert(Alert.AlertType.WARNING, LMDataLoggerController.bundle.getString("Please_fill_all_the_details")).showAndWait();
                            }
                        }
                    }
                }
            }
        }
    }

    @FXML
    void CancelButtonAction(ActionEvent event) {
        // Hides the window without saving; the stored JSON keeps its previous rows and type.
        overflowAnchorPane.getScene().getWindow().hide();
    }

}
