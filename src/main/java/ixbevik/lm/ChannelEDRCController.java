/*
 * Shows an editable three-column table of channel entries for one data-logger device, read from
 * and saved to the shared device JSON array in ApplicationContext. Loading the FXML runs
 * initialize, which sets up cell editing and copies the device's load_profile_config.channelEDRC
 * entries into channelConfigList. The add and remove buttons change channelConfigList and then
 * refill the table from it, so that list holds the rows. Save checks every row, writes the array
 * into each matching device entry, writes the device array to file through DeviceFileUtil and
 * closes the window.
 */
package ixbevik.lm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;

import marc.model.ChannelEDRCModel;

import ixbevik.util.ApplicationContext;
import ixbevik.util.Device;
import ixbevik.util.DeviceFileUtil;
import ixbevik.util.LanguageLoader;
import ixbevik.util.UIUtils;

public class ChannelEDRCController extends AnchorPane implements Initializable {

	@FXML
	private AnchorPane channelAnchorPane;

	@FXML
	private TableView<ChannelEDRCModel> tableView;

	@FXML
	private TableColumn<ChannelEDRCModel, String> channelNameColumn;

	@FXML
	private TableColumn<ChannelEDRCModel, String> edrcAddressColumn;

	@FXML
	private TableColumn<ChannelEDRCModel, String> startDateAddressColumn;

	/**
	 * Holds the same model objects as the table items, so cell edits made in the table show up
	 * here without copying.
	 */
	ObservableList<ChannelEDRCModel> channelConfigList = FXCollections.observableArrayList();

	private UUID meterModelUUID;

	JsonObject profileConfigJson = new JsonObject();
	JsonParser parser = new JsonParser();
	/**
	 * A field rather than a local because the forEach lambda in save cannot assign a local; save
	 * sets it back to true each time.
	 */
	boolean isReadyToInsert = true;

	private Device device;
	private JsonObject configurations;

	public ChannelEDRCController(Device device) {
		FXMLLoader fxmlLoader = new FXMLLoader(ChannelEDRCController.class.getResource("ChannelEDRC.fxml"),
				LanguageLoader.getResourceBundle());
		fxmlLoader.setController(this);
		fxmlLoader.setRoot(this);
		System.out.println("load configuration");

		try {
			// device must be set before load(), because load() calls initialize, and loadTableData
			// reads device.
			this.device = device;
			fxmlLoader.load();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		initTableView();
		loadTableData();
	}

	private void initTableView() {

		// Each column shows a property of the row model directly.
		channelNameColumn.setCellValueFactory(value -> value.getValue().getChannelName());
		edrcAddressColumn.setCellValueFactory(value -> value.getValue().getEdrcAddress());
		startDateAddressColumn.setCellValueFactory(value -> value.getValue().getStartDateAddress());

		channelNameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		edrcAddressColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		startDateAddressColumn.setCellFactory(TextFieldTableCell.forTableColumn());

		// A commit writes into the model at the edited row, which is the same object save later
		// reads from channelConfigList.
		channelNameColumn.setOnEditCommit(t -> {
			ChannelEDRCModel model = t.getTableView().getItems().get(t.getTablePosition().getRow());
			model.setChannelName(t.getNewValue());
		});

		edrcAddressColumn.setOnEditCommit(t -> {
			ChannelEDRCModel model = t.getTableView().getItems().get(t.getTablePosition().getRow());
			model.setEdrcAddress(t.getNewValue());
		});

		startDateAddressColumn.setOnEditCommit(t -> {
			ChannelEDRCModel model = t.getTableView().getItems().get(t.getTablePosition().getRow());
			model.setStartDateAddress(t.getNewValue());
		});

	}

	public void loadTableData() {
		for (JsonElement element : ApplicationContext.getInstance().getDeviceJsonArray()) {
			JsonObject deviceJson = element.getAsJsonObject();
			// A device entry matches when its meter_model_id equals this device's ID and its
			// category contains "Data Logger"; rows from every matching entry are appended.
			if (deviceJson.has("meter_model_id") && deviceJson.get("meter_model_id").getAsString()
					.equals(device.getDeviceID().toString())
					&& deviceJson.get("meter_model_category").getAsString().contains("Data Logger")) {
				configurations = deviceJson.get("configurations").getAsJsonObject();
				if (configurations.has("load_profile_config")) {
					profileConfigJson = configurations.get("load_profile_config").getAsJsonObject();

					if (profileConfigJson.has("channelEDRC")) {
						JsonArray channelEDRC = profileConfigJson.get("channelEDRC").getAsJsonArray();
						for (JsonElement channelElement : channelEDRC) {
							JsonObject json = channelElement.getAsJsonObject();
							channelConfigList.add(new ChannelEDRCModel(json.get("channelName").getAsString(),
									json.get("edrcAddress").getAsString(),
									json.get("startDateAddress").getAsString()));
						}
						// The table is cleared and refilled so it shows the whole of
						// channelConfigList.
						tableView.getItems().clear();
						tableView.getItems().addAll(channelConfigList);
					}

				}

			}
		}
	}

	@FXML
	void onAddRowButtonAction(ActionEvent event) {
		tableView.getItems().clear();
		// The new row is numbered from the list size, so with three rows it becomes "Channel 4";
		// its empty addresses make save refuse until they are filled.
		channelConfigList.add(new ChannelEDRCModel("Channel " + (channelConfigList.size() + 1), "", ""));
		tableView.getItems().addAll(channelConfigList);
	}

	@FXML
	void onRemoveRowButtonAction(ActionEvent event) {
		// With no row selected, the model is null, nothing is removed and the table is refilled
		// unchanged.
		ChannelEDRCModel model = tableView.getSelectionModel().getSelectedItem();
		tableView.getItems().clear();
		channelConfigList.remove(model);
		tableView.getItems().addAll(channelConfigList);
	}

	@FXML
	void onSaveButtonAction(ActionEvent event) {
		// An empty list makes save do nothing: no alert is shown and the window stays open.
		if (channelConfigList != null && channelConfigList.size() > 0) {
			isReadyToInsert = true;
			JsonArray channelEDRCJsonArray = new JsonArray();
			channelConfigList.stream().forEach(ce -> {
				// Every row is checked, and a single row with an empty name or EDRC address blocks
				// the whole save; the start-date address may stay empty.
				if (!ce.getChannelName().getValue().equals("") && !ce.getEdrcAddress().getValue().equals("")) {
					JsonObject jsonObject = new JsonObject();
					jsonObject.addProperty("channelName", ce.getChannelName().getValue());
					jsonObject.addProperty("edrcAddress", ce.getEdrcAddress().getValue());
					jsonObject.addProperty("startDateAddress", ce.getStartDateAddress().getValue());
					channelEDRCJsonArray.add(jsonObject);
				} else {
					isReadyToInsert = false;
				}
			});
			if (isReadyToInsert) {

				for (JsonElement element : ApplicationContext.getInstance().getDeviceJsonArray()) {
					JsonObject deviceJson = element.getAsJsonObject();
					if (deviceJson.has("meter_model_id") && deviceJson.get("meter_model_id").getAsString()
							.equals(device.getDeviceID().toString())
					&& deviceJson.get("meter_model_category").getAsString().contains("Data Logger")) {
						configurations = deviceJson.get("configurations").getAsJsonObject();
						if (configurations.has("load_profile_config")) {
							JsonObject profileConfigJson = configurations.get("load_profile_config").getAsJsonObject();
							// The new array replaces any existing channelEDRC, and the same array
							// instance goes into every matching device entry.
							profileConfigJson.add("channelEDRC", channelEDRCJsonArray);
						} else {
							JsonObject profileConfigJson = new JsonObject();
							profileConfigJson.add("channelEDRC", channelEDRCJsonArray);
							configurations.add("load_profile_config", profileConfigJson);
						}

					}
				}

				// The whole device array is written, then the user must dismiss the alert before
				// the window closes.
				DeviceFileUtil.updateFile("\\devices", ApplicationContext.getInstance().getDeviceJsonArray());
				UIUtils.showAlert(Alert.AlertType.INFORMATION, LMDataLoggerController.bundle.getString("Successfully_inserted"))
						.showAndWait();
				tableView.getScene().getWindow().hide();

			} else {
				// The window stays open and the device JSON is left unchanged, so the user can
				// fill in the missing rows.
				UIUtils.showAlert(Alert.AlertType.WARNING, LMDataLoggerController.bundle.getString("Please_fill_all_the_details"))
						.showAndWait();
			}
		}
	}

	@FXML
	void CancelButtonAction(ActionEvent event) {
		// Closing the window writes nothing to the device JSON or to file.
		channelAnchorPane.getScene().getWindow().hide();
	}

	public UUID getMeterModelUUID() {
		return meterModelUUID;
	}

	public void setMeterModelUUID(UUID meterModelUUID) {
		this.meterModelUUID = meterModelUUID;
	}

}
