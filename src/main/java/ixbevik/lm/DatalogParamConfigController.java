/*
 * Shows the time-based parameters stored for one data logger device as an editable table with id
 * and name columns, and writes them back on save. The constructor loads the FXML with this object
 * as root and controller, which calls initialize; that sets up the columns and runs
 * renderTableView once to fill paramList from the shared device JSON array. paramList holds every
 * row being edited, while the table shows a copy of it filtered by the search text. Add, remove
 * and cell edits change paramList or its row objects; save checks every row and, if all are
 * filled, replaces time_based_parameter on the matching device entries and writes the array out.
 */
package ixbevik.lm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import ixbevik.model.DLTimeParamModel;
import ixbevik.util.ApplicationContext;
import ixbevik.util.Device;
import ixbevik.util.DeviceFileUtil;
import ixbevik.util.LanguageLoader;
import ixbevik.util.UIUtils;

public class DatalogParamConfigController extends AnchorPane implements Initializable
{

    @FXML
    private TableView<DLTimeParamModel> tableView;

    @FXML
    private TableColumn<DLTimeParamModel, String> dlParamIdColumn;

    @FXML
    private TableColumn<DLTimeParamModel, String> dlParamNameColumn;

    @FXML
    private TextField txtSearch;

    @FXML
    private Label lblNoOfRows;

    private int paramCount;
    /**
     * False until the first renderTableView call has read the stored rows; after that,
     * renderTableView only filters paramList.
     */
    private boolean storedParamsLoaded;

    /**
     * The table items are added from this list, so both hold the same row objects and an edit
     * committed in a cell changes the row here too.
     */
    ObservableList<DLTimeParamModel> paramList = FXCollections.observableArrayList();
    /**
     * Kept as a field because the save lambda sets it and a lambda cannot assign a local variable;
     * save resets it to true before checking the rows.
     */
    boolean isReadyToInsert = true;
    JsonObject configurations = new JsonObject();
    Device device;

    public DatalogParamConfigController(Device device)
    {

        FXMLLoader fxmlLoader = new FXMLLoader(DatalogParamConfigController.class.getResource("DatalogParamConfig.fxml"), LanguageLoader.getResourceBundle());
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        System.out.println("load configuration");
        try
        {
            // Assigned before load, because load calls initialize, whose renderTableView compares
            // each stored entry with device.getDeviceID().
            this.device = device;
            fxmlLoader.load();
        }
        catch (IOException exception)
        {
            // On a load failure the stack trace is printed and the pane is left without its FXML
            // controls.
            exception.printStackTrace();
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        this.initTableView();
        this.renderTableView("");

        this.txtSearch.setOnKeyReleased(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent t)
            {
                // Each key release filters the rows being edited by the current search text.
                renderTableView(txtSearch.getText());

            }
        });

    }

    @FXML
    private void onAddRowButtonAction(ActionEvent event)
    {

        paramCount++;
        // Clearing the search makes the rebuilt table show every row of paramList, so the new
        // blank row is visible.
        txtSearch.clear();
        tableView.getItems().clear();
        // The new row has an empty id and name, so save refuses until both cells are edited.
        paramList.add(new DLTimeParamModel("", ""));
        lblNoOfRows.setText(String.valueOf(paramList.size()));
        tableView.getItems().addAll(paramList);

    }

    @FXML
    private void onSaveButtonAction(ActionEvent event)
    {
        // With no rows the save stops here with a warning, and the stored parameters are left as
        // they were.
        if (paramList != null && paramList.size() > 0)
        {
            JsonArray timeBasedParamArray = new JsonArray();
            isReadyToInsert = true;
            // Rows are checked in paramList order; a row with an empty id or name clears the flag
            // and is left out, but the loop still runs over the rest. Example: rows ("P1","Power")
            // and ("","Energy") build an array with one object and end in the warning, so nothing
            // is written.
            paramList.stream().forEach(param ->
            {
                if (param.getParamId().getValue().equals("") || param.getParamName().getValue().equals(""))
                {
                    isReadyToInsert = false;
                }
                else
                {
                    JsonObject jsonObject1 = new JsonObject();

                    jsonObject1.addProperty("parameterId", param.getParamId().getValue());
                    jsonObject1.addProperty("parameterName", param.getParamName().getValue());
                    timeBasedParamArray.add(jsonObject1);
                }
            });

            if (isReadyToInsert)
            {
                System.out.println("time_based_parameter>>>>>>>" + timeBasedParamArray);

                // Every entry whose meter_model_id equals the device id and whose
                // meter_model_category contains "Data Logger" gets the whole new array as
                // time_based_parameter, replacing any stored list.
                for (JsonElement element : ApplicationContext.getInstance().getDeviceJsonArray())
                {
                    JsonObject jsonObject = element.getAsJsonObject();

                    if (jsonObject.has("meter_model_id"))
                    {
                        if (jsonObject.get("meter_model_id").getAsString().equals(device.getDeviceID().toString()))
                        {
                            if (jsonObject.get("meter_model_category").getAsString().contains("Data Logger"))
                            {
                                configurations = jsonObject.get("configurations").getAsJsonObject();
                                configurations.add("time_based_parameter", timeBasedParamArray);
                                jsonObject.add("configurations", configurations);
                            }

                        }
                    }

                }
                // The whole shared device array is passed to DeviceFileUtil.updateFile; only then
                // is the success alert shown and the window hidden.
                DeviceFileUtil.updateFile("\\devices", ApplicationContext.getInstance().getDeviceJsonArray());
                UIUtils.showAlert(Alert.AlertType.INFORMATION, LMDataLoggerController.bundle.getString("Time_based_parameter_saved_successfully")).showAndWait();
                tableView.getScene().getWindow().hide();
            }
            else
            {
                UIUtils.showAlert(Alert.AlertType.WARNING, LMDataLoggerController.bundle.getString("Please_fill_all_the_details")).showAndWait();
            }

        }
        else
        {
            UIUtils.showAlert(Alert.AlertType.WARNING, LMDataLoggerController.bundle.getString("Atleast_one_parameter_required")).showAndWait();
        }

    }

    @FXML
    private void onRemoveRowButtonAction(ActionEvent event)
    {

        // With no selection, model is null and no row is removed; the table is then rebuilt from
        // the full paramList with the search cleared.
        DLTimeParamModel model = tableView.getSelectionModel().getSelectedItem();
        tableView.getItems().clear();
        this.txtSearch.clear();
        this.paramList.remove(model);
        lblNoOfRows.setText(String.valueOf(paramList.size()));
        tableView.getItems().addAll(paramList);
    }

    private void initTableView()
    {
        // Cell values come from each row's id and name properties, and TextFieldTableCell makes
        // both columns editable as plain text.
        dlParamIdColumn.setCellValueFactory((TableColumn.CellDataFeatures<DLTimeParamModel, String> value) -> value.getValue().getParamId());
        dlParamNameColumn.setCellValueFactory((TableColumn.CellDataFeatures<DLTimeParamModel, String> value) -> value.getValue().getParamName());

        dlParamIdColumn.setCellFactory(TextFieldTableCell.<DLTimeParamModel>forTableColumn());
        dlParamNameColumn.setCellFactory(TextFieldTableCell.<DLTimeParamModel>forTableColumn());

        //Adding event actions to table columns
        dlParamIdColumn.setOnEditCommit((TableColumn.CellEditEvent<DLTimeParamModel, String> t) ->
        {
            // getRow indexes the table items, which may be a filtered subset; the row object found
            // there is the same one held in paramList, so the edit reaches what save reads.
            DLTimeParamModel model = t.getTableView().getItems().get(t.getTablePosition().getRow());
            model.setParamId(t.getNewValue());

        });

        dlParamNameColumn.setOnEditCommit((TableColumn.CellEditEvent<DLTimeParamModel, String> t) ->
        {
            DLTimeParamModel model = t.getTableView().getItems().get(t.getTablePosition().getRow());
            model.setParamName(t.getNewValue());
        });
    }

    public void renderTableView(String searchKey)
    {
        // paramList is loaded from the stored device JSON on the first call only. Later calls
        // filter the rows being edited, so rows added or edited but not saved yet are kept.
        if (!storedParamsLoaded)
        {
            paramList.clear();
        }

        for (JsonElement jsonElement : ApplicationContext.getInstance().getDeviceJsonArray())
        {
            JsonObject deviceJson = jsonElement.getAsJsonObject();

            if (!storedParamsLoaded && deviceJson.has("meter_model_id"))
            {
                if (deviceJson.get("meter_model_id").getAsString().equals(device.getDeviceID().toString()))
                {
                    if (deviceJson.get("meter_model_category").getAsString().contains("Data Logger"))
                    {
                        configurations = deviceJson.get("configurations").getAsJsonObject();
                        if (configurations.has("time_based_parameter"))
                        {
                            JsonArray paramArray = configurations.get("time_based_parameter").getAsJsonArray();

                            for (JsonElement paramElement : paramArray)
                            {
                                JsonObject json = paramElement.getAsJsonObject();
                                // Each stored object must have string parameterId and
                                // parameterName members; rows from every matching entry are
                                // appended in stored order.
                                paramList.add(new DLTimeParamModel(json.get("parameterId").getAsString(), json.get("parameterName").getAsString()));
                            }

                        }

                    }
                }
            }

        }

        storedParamsLoaded = true;
        ObservableList<DLTimeParamModel> datalogParamTempList = FXCollections.observableArrayList();

        if (paramList.size() > 0)
        {
            paramList.stream().forEach(object ->
            {
                // Matching is a case-insensitive substring test on id or name, and an empty search
                // key matches every row. Example: the key "VOLT" keeps a row named "Voltage L1"
                // and drops one with id "P2" and name "Power".
                if (object.getParamId().getValue().toLowerCase().contains(searchKey.toLowerCase()) || object.getParamName().getValue().toLowerCase().contains(searchKey.toLowerCase()))
                {
                    datalogParamTempList.add(object);
                }
            });
            // The table items are replaced only when paramList has rows. Otherwise the items are
            // left as they were.
            this.tableView.getItems().clear();
            this.tableView.getItems().addAll(datalogParamTempList);
        }
        // The label shows the filtered row count and is set later on the FX application thread;
        // with an empty paramList it reads 0.
        Platform.runLater(() ->
        {
            this.lblNoOfRows.setText(String.valueOf(datalogParamTempList.size()));
        });
    }

    @FXML
    void CancleButtonAction(ActionEvent event)
    {
        // Closes the window without writing anything; unsaved edits remain only in this
        // controller's paramList.
        tableView.getScene().getWindow().hide();
    }

}
