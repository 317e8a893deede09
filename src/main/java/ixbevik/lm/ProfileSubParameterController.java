/*
 * A JavaFX dialog that loads its own FXML and edits groups of load profile sub parameters for one
 * Data Logger device, each group keyed by a set of checked profile parameters. loadParameters
 * finds the device's entry in the shared device JSON array and fills the group combo, the
 * parameter check boxes and the overflow and channel choices. Picking a group in the combo ticks
 * its check boxes and fills the table from its stored rows. Save and delete write into that same
 * shared configurations object, put it back into every matching device entry and then write the
 * whole array to the devices file. Stored keys join names with ";;", while the combo shows them
 * joined with " & ".
 */
package ixbevik.lm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import ixbevik.model.DLProfileParamModel;
import ixbevik.model.DLProfileSubParameterModel;
import ixbevik.model.OverFlowParameterComboBoxModel;
import ixbevik.util.ApplicationContext;
import ixbevik.util.Device;
import ixbevik.util.DeviceFileUtil;
import ixbevik.util.LanguageLoader;
import ixbevik.util.UIUtils;

public class ProfileSubParameterController extends AnchorPane implements Initializable {
	@FXML
	private VBox vBox;
	@FXML
	private TableView<DLProfileSubParameterModel> tableView;
	@FXML
	private TableColumn<DLProfileSubParameterModel, String> subParamNumberColumn;
	@FXML
	private TableColumn<DLProfileSubParameterModel, String> subParamNameColumn;
	@FXML
	private TableColumn<DLProfileSubParameterModel, OverFlowParameterComboBoxModel> subParamOverflowColumn;
	@FXML
	private TableColumn<DLProfileSubParameterModel, String> subParamChannelColumn;
	@FXML
	private CheckBox checkAllParameter;
	@FXML
	private ComboBox<String> cmbProfileParam;
	@FXML
	private Button btnCreateNewSubParam;

	/**
	 * Backing list for the table rows; every row action clears the table and re-adds this list,
	 * and save reads rows from here rather than from the table.
	 */
	private ObservableList<DLProfileSubParameterModel> profileSubParamList = FXCollections.observableArrayList();
	private ObservableList<DLProfileParamModel> profileParamList = FXCollections.observableArrayList();
	/**
	 * One check box per entry of the "parameters" array, in that order; the texts of the checked
	 * ones, joined with ";;", form the key a group is saved under.
	 */
	private ObservableList<CheckBox> profileParamCheckList = FXCollections.observableArrayList();
	/**
	 * Choices for the overflow combo cells; the column is bound to this same list before
	 * loadParameters fills it, so the cells see entries added later.
	 */
	private ObservableList<OverFlowParameterComboBoxModel> overFlowParamList = FXCollections.observableArrayList();
	private ObservableList<String> channelList = FXCollections.observableArrayList();

	private JsonParser parser = new JsonParser();
	/**
	 * The "subParameters" object of the device configuration, mapping stored keys such as
	 * "Voltage;;Current" to arrays of row objects.
	 */
	private JsonObject profileSubParameters = new JsonObject();
	private JsonObject profileParametersJson = new JsonObject();

	/**
	 * Number of currently checked parameter boxes, kept by each box's listener and compared with
	 * the box count to drive the check-all box.
	 */
	int checkedCount = 0;
	/**
	 * Stored key of the group loaded from the combo, or null when a new group is being entered;
	 * save lets the checked parameters reuse only this group's names.
	 */
	String editModeParameter = null;
	/**
	 * A field rather than a local because the row-check lambda in save must set it; save resets it
	 * on each run from whether the key is empty.
	 */
	boolean isReadyToInsert = true;
	private Device device;
	private JsonObject configurations;

	/**
	 * The device is assigned before load because load calls initialize, and loadParameters there
	 * matches the device ID. An IOException is only printed, which leaves the control without its
	 * FXML content.
	 */
	public ProfileSubParameterController(Device device) {
		FXMLLoader fxmlLoader = new FXMLLoader(ProfileSubParameterController.class.getResource("ProfileSubParameter.fxml"), LanguageLoader.getResourceBundle());
		fxmlLoader.setController(this);
		fxmlLoader.setRoot(this);
		System.out.println("load configuration");
		try {
			this.device = device;
			fxmlLoader.load();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cell factories are set before loadParameters fills their lists, and the check-all listener
	 * is attached before the boxes exist, so toggling check-all later selects or clears every box.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		initProfileSubParamTable();
		checkAllParameter.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				loadParametersCheckList(newValue);
			}
		});

		loadParameters();
		loadParametersCheckList(false);
		assignEvents();

	}

	public void assignEvents() {
		// Choosing a group ticks each box whose text is one of the " & " separated names, then
		// rebuilds the rows from the stored array under the ";;" form of the same name. Example:
		// "Voltage & Current" ticks those two boxes and reads key "Voltage;;Current". A null
		// value, as set by createNewSubParamAction, is ignored.
		cmbProfileParam.valueProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

				if(newValue !=null) {
					tableView.getItems().clear();
					profileSubParamList.clear();

					// Every box is cleared before being set, and each real change goes through its
					// listener, so checkedCount follows the new selection.
					profileParamCheckList.stream().forEach(chkbox -> {
						chkbox.setSelected(false);
						// A box is checked if its text is one of the names in the group name.
						if(Arrays.asList(newValue.split(" & ")).contains(chkbox.getText())) {
							chkbox.selectedProperty().setValue(true); 
						}
					});

					JsonArray jsonArray = profileSubParameters.get(newValue.replace(" & ", ";;")).getAsJsonArray();


					for (JsonElement element : jsonArray) {
						JsonObject json = element.getAsJsonObject();

						OverFlowParameterComboBoxModel OverFlowParam = null;
						// A stored row without "channel" gets an empty channel, which save treats
						// as incomplete.
						String channel = json.has("channel") ? json.get("channel").getAsString() : "";

						// The overflow choice is matched by name against the loaded overflow list;
						// without a match or without the field the row gets null, which save also
						// rejects.
						if(json.has("overFlowParameter"))	
							OverFlowParam =	overFlowParamList.stream()
							.filter(obj  -> obj.getParamName().equals(json.get("overFlowParameter").getAsString()))
							.findFirst()
							.orElse(null);

						profileSubParamList.add(new DLProfileSubParameterModel(json.get("parameterNumber").getAsString(), 
								json.get("parameterName").getAsString(), OverFlowParam, channel));
					}

					tableView.getItems().addAll(profileSubParamList);
				
					
					// Remembered in stored form so save can compare it with keys found in the
					// JSON.
					editModeParameter = newValue.replace(" & ", ";;");
				
				}
			}
		});

	}

	/**
	 * Scans the device array for entries whose meter_model_id equals this device's ID and whose
	 * category contains "Data Logger", and loads only when their configurations have
	 * "load_profile_parameter". Inside that, "load_profile_config" and its "parameters" array are
	 * read without a presence check, while overflow parameters, channels and sub parameters are
	 * optional.
	 */
	public void loadParameters() {

		for (JsonElement element : ApplicationContext.getInstance().getDeviceJsonArray()) {
			JsonObject deviceJson = element.getAsJsonObject();
			if(deviceJson.has("meter_model_id")) 
				if(deviceJson.get("meter_model_id").getAsString().equals(device.getDeviceID().toString())) 
					if(deviceJson.get("meter_model_category").getAsString().contains("Data Logger")) {
						configurations = deviceJson.get("configurations").getAsJsonObject();
						if (configurations.has("load_profile_parameter")) {
							// Get profile Parameter
							profileParametersJson = configurations.get("load_profile_parameter").getAsJsonObject();
							JsonObject profileConfigJson = configurations.get("load_profile_config").getAsJsonObject();
							JsonArray profileParamArray = profileParametersJson.get("parameters").getAsJsonArray();
							JsonArray overflowParamArray = profileConfigJson.has("overFlowParameter") 
									? profileConfigJson.get("overFlowParameter").getAsJsonArray() : null;
									JsonArray channelEDRC = profileConfigJson.has("channelEDRC") 
											? profileConfigJson.get("channelEDRC").getAsJsonArray() :  null;


											// Without "subParameters" the combo stays empty and
											// profileSubParameters keeps the empty object it
											// started with.
											if(profileParametersJson.has("subParameters")) {
												profileSubParameters = profileParametersJson.get("subParameters").getAsJsonObject();
												loadParametersInCombo(profileSubParameters);
											}	


											// Insert OverFlow Parameter
											if(overflowParamArray  != null) {

												for (JsonElement param : overflowParamArray) {
													JsonObject json = param.getAsJsonObject();
													overFlowParamList.add(new OverFlowParameterComboBoxModel(json.get("parameterName").getAsString(), 
															json.get("parameterAddress").getAsString()));
												}
											}

											// Set channel List
											if(channelEDRC  != null) 
												for (JsonElement channel : channelEDRC) {
													JsonObject json = channel.getAsJsonObject();
													channelList.add(json.get("channelName").getAsString());

												}


											for (JsonElement param : profileParamArray) {
												JsonObject json = param.getAsJsonObject();
												profileParamList.add(new DLProfileParamModel(json.get("parameterName").getAsString(), 
														json.get("parameterAddress").getAsString()));

												CheckBox chkParam = new CheckBox();
												chkParam.setText(json.get("parameterName").getAsString());

												// Keeps checkedCount in step with this box, and
												// syncs the check-all box when the count reaches
												// either end.
												chkParam.selectedProperty().addListener(new ChangeListener<Boolean>() {

													@Override
													public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
															Boolean newValue) {


														if (newValue) {
															checkedCount++;
														}
														else if(!newValue){
															checkedCount--;
														}

														// Example with three boxes: checking the third makes
														// the count 3 and ticks check-all; going back to 0
														// clears it; at 1 or 2 check-all keeps its previous
														// state.
														if((profileParamCheckList.size()) == checkedCount) {
															checkAllParameter.selectedProperty().set(true);
														}
														else if(checkedCount == 0) {
															checkAllParameter.selectedProperty().set(false);
														}
													}
												});

												profileParamCheckList.add(chkParam);
												vBox.getChildren().add(chkParam);
											}
						}
					}
		}
	}


	/**
	 * Adds each stored key in display form, so "Voltage;;Current" becomes "Voltage & Current", in
	 * the key order of the JSON object.
	 */
	public void loadParametersInCombo(JsonObject profileSubParameters) {
		profileSubParameters.keySet().stream()
		.forEach(key -> cmbProfileParam.getItems().add(key.replace(";;", " & ")));
	}

	/**
	 * Setting a box to the state it already has fires no change event, so checkedCount moves only
	 * for boxes that actually flip.
	 */
	public void loadParametersCheckList(boolean value) {
		if(profileParamCheckList != null && profileParamCheckList.size() > 0) {
			profileParamCheckList.stream().forEach(chkBox -> {
				chkBox.setSelected(value);
			});
		}
	}

	/**
	 * Each cell shows a property of its row model, and each edit commit writes the new value into
	 * that row's model, the same object held in profileSubParamList, so save sees committed edits.
	 */
	public void initProfileSubParamTable() {

		subParamNumberColumn.setCellValueFactory(value -> value.getValue().getParamNumber());
		subParamNameColumn.setCellValueFactory(value -> value.getValue().getParamName());
		subParamOverflowColumn.setCellValueFactory(value -> value.getValue().getOverFlowParamName());
		subParamChannelColumn.setCellValueFactory(value -> value.getValue().getChannelName());


		subParamNumberColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		subParamNameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		subParamOverflowColumn.setCellFactory(ComboBoxTableCell.forTableColumn(overFlowParamList));
		subParamChannelColumn.setCellFactory(ComboBoxTableCell.forTableColumn(channelList));

		subParamNumberColumn.setOnEditCommit(t -> {
			DLProfileSubParameterModel model = t.getTableView().getItems()
					.get(t.getTablePosition().getRow());
			model.setParamNumber(t.getNewValue());
		});
		subParamNameColumn.setOnEditCommit(t -> {
			DLProfileSubParameterModel model = t.getTableView().getItems()
					.get(t.getTablePosition().getRow());
			model.setParamName(t.getNewValue());
		});
		subParamOverflowColumn.setOnEditCommit(t -> {
			DLProfileSubParameterModel model = t.getTableView().getItems()
					.get(t.getTablePosition().getRow());
			model.setOverFlowParamName(t.getNewValue());
		});

		subParamChannelColumn.setOnEditCommit(t -> {
			DLProfileSubParameterModel model = t.getTableView().getItems()
					.get(t.getTablePosition().getRow());
			model.setChannelName(t.getNewValue());
		});

	}

	/**
	 * Delete asks for confirmation, removes the selected group's key from the loaded
	 * "subParameters" object in place, puts that object back into every matching device entry,
	 * writes the file and closes the window. Without a selection it only warns.
	 */
	@FXML
	void deleteSubParamAction(ActionEvent event) {

		if(cmbProfileParam.getValue() != null) {

			Alert alert = new Alert( AlertType.CONFIRMATION );
			alert.setHeaderText( "CONFIRMATION" ); 
			alert.setContentText( "Do you really want to delete sub parameters from " +   cmbProfileParam.getValue() + "?" );
			Optional<ButtonType> optionalSelect = alert.showAndWait();

			if (optionalSelect.get() == ButtonType.OK) {

				HashMap<String, JsonArray> newMeterDeviceMap = new HashMap<>();
				JsonObject tempSubParamJson = profileParametersJson.get("subParameters").getAsJsonObject();

				//delete parameter from temp json
				tempSubParamJson.remove(cmbProfileParam.getValue().replace(" & ", ";;")); 

				//add temp json to profileparameterJson
				profileParametersJson.add("subParameters", tempSubParamJson); 
				// add profileJson to configurations
				configurations.add("load_profile_parameter", profileParametersJson);

				for(JsonElement element : ApplicationContext.getInstance().getDeviceJsonArray()) {
					JsonObject jsonObject = element.getAsJsonObject();

					if(jsonObject.has("meter_model_id")) 
						if(jsonObject.get("meter_model_id").getAsString().equals(device.getDeviceID().toString())) 
							if(jsonObject.get("meter_model_category").getAsString().contains("Data Logger")) {
								jsonObject.add("configurations", configurations);

					}
				}

				// The whole device array is written, not only this device's entry.
				DeviceFileUtil.updateFile("\\devices",ApplicationContext.getInstance().getDeviceJsonArray());	

				UIUtils.showAlert(AlertType.INFORMATION, LMDataLoggerController.bundle.getString("Successfully_deleted")).showAndWait();
				tableView.getScene().getWindow().hide();
			}
		}else {
			UIUtils.showAlert(AlertType.WARNING, LMDataLoggerController.bundle.getString("Please_select_profile_parameter")).showAndWait();
		}

	}

	@FXML
	void createNewSubParamAction(ActionEvent event) {
		// clear the selection, table and check boxes so a new sub parameter group can be entered
		cmbProfileParam.getSelectionModel().select(null);
		tableView.getItems().clear();
		profileSubParamList.clear();
		// With no group in edit mode, save rejects any checked parameter that already belongs to a
		// stored group.
		editModeParameter = null;
		profileParamCheckList.stream().forEach(chkBox -> chkBox.setSelected(false));
	}

	@FXML
	void addRowButtonAction(ActionEvent event) {
		tableView.getItems().clear();
		// New rows start with empty fields and an empty overflow choice, so save refuses them
		// until every column is filled.
		profileSubParamList.add(new DLProfileSubParameterModel("", "", new OverFlowParameterComboBoxModel("", ""), ""));
		tableView.getItems().addAll(profileSubParamList);

	}

	@FXML
	void removeRowButtonAction(ActionEvent event) {

		// With no selected row, nothing matches in the list and the table is rebuilt unchanged.
		DLProfileSubParameterModel model = tableView.getSelectionModel().getSelectedItem();
		tableView.getItems().clear();
		profileSubParamList.remove(model);
		tableView.getItems().addAll(profileSubParamList);

	}

	/**
	 * Save runs only when at least one row exists. It re-reads configurations from the matching
	 * device entry, builds the key from the checked boxes, checks that no checked parameter
	 * belongs to another group, validates every row and then replaces the group in the shared JSON
	 * and writes the file.
	 */
	@FXML
	void saveRowButtonAction(ActionEvent event) {

		if(profileSubParamList != null && profileSubParamList.size() > 0) {

			for(JsonElement element : ApplicationContext.getInstance().getDeviceJsonArray()) {

				
				JsonObject deviceJson = element.getAsJsonObject();
				if(deviceJson.has("meter_model_id")) 
					if(deviceJson.get("meter_model_id").getAsString().equals(device.getDeviceID().toString())) 
						if(deviceJson.get("meter_model_category").getAsString().contains("Data Logger")) {
				
						configurations = deviceJson.get("configurations").getAsJsonObject();

						
				if (configurations.has("load_profile_parameter")) {
					JsonObject profileJson = configurations.get("load_profile_parameter").getAsJsonObject();

					// Boxes are joined in list order, so the same set of checked names always
					// gives the same key, for example "Voltage;;Current".
					String parametersKey = profileParamCheckList.stream().filter(chk -> chk.isSelected()).map(chk -> chk.getText())
							.collect(Collectors.joining(";;"));

					boolean isKeyExist = false;
					// No checked parameter makes an empty key, which cannot be saved.
					isReadyToInsert = !parametersKey.isEmpty();
					JsonObject subParameterJson = new JsonObject();
					if(profileJson.has("subParameters")) {
						// A copy, so nothing changes in the shared JSON unless the save goes through.
						subParameterJson = profileJson.get("subParameters").getAsJsonObject().deepCopy();

						// reject parameters used by another group; drop the group being edited
						for (String paramKey: parametersKey.split(";;")) {

							// A stored key naming one of the checked names means that parameter
							// already belongs to some group.
							String keyExist = subParameterJson.keySet().stream()
									.filter(key -> Arrays.asList(key.split(";;")).contains(paramKey))
									.findFirst()
									.orElse(null);

							if(keyExist != null)	
								if(!keyExist.equals(editModeParameter)) 
									isKeyExist = true;

							if(editModeParameter != null)
								if(Arrays.asList(editModeParameter.split(";;")).contains(paramKey)) 
									subParameterJson.remove(keyExist);

						}
					}


				
					// On a conflict nothing is written and the window stays open.
					if(isKeyExist) {
						UIUtils.showAlert(AlertType.WARNING, LMDataLoggerController.bundle.getString("Parameter_already_assigned")).showAndWait();
					}
					else {
					JsonArray subParamJsonArray = new JsonArray();


					// Every row must have a number, a name, an overflow choice with a non-empty
					// name and a channel; a single incomplete row clears isReadyToInsert, and then
					// nothing is saved even though the complete rows were built.
					profileSubParamList.stream().forEach(parameter ->  {
						if (parameter.getParamNumber().getValue().equals("") || parameter.getParamName().getValue().equals("") || 
								parameter.getOverFlowParamName().getValue() == null || parameter.getOverFlowParamName().getValue().getParamName().equals("") || parameter.getChannelName().getValue().equals(""))

							isReadyToInsert = false;
						else {
							
							JsonObject jsonObject = new JsonObject();
							jsonObject.addProperty("parameterNumber", parameter.getParamNumber().getValue());
							jsonObject.addProperty("parameterName", parameter.getParamName().getValue());
							jsonObject.addProperty("overFlowParameter", parameter.getOverFlowParamName().getValue().getParamName());
							jsonObject.addProperty("channel", parameter.getChannelName().getValue());
							subParamJsonArray.add(jsonObject);
						}

					});
					if(isReadyToInsert) {
						// Only here does the shared JSON change: the modified copy replaces
						// "subParameters" in the profile object taken from configurations.
						subParameterJson.add(parametersKey, subParamJsonArray);
						profileJson.add("subParameters", subParameterJson);

						System.out.println("sub_parameter>>>>>>>"+subParamJsonArray);

						configurations.add("load_profile_parameter", profileJson);

						// The updated configurations are put back into every entry matching this
						// device before the whole array is written to the file.
						for(JsonElement jsonElement : ApplicationContext.getInstance().getDeviceJsonArray()) {

							JsonObject jsonObject = jsonElement.getAsJsonObject();
							System.out.println("json object : "+jsonObject);
							System.out.println(device.getDeviceID());
							if(jsonObject.has("meter_model_id")) 
								if(jsonObject.get("meter_model_id").getAsString().equals(device.getDeviceID().toString())) 
									if(jsonObject.get("meter_model_category").getAsString().contains("Data Logger")) {
						
								jsonObject.add("configurations", configurations);

							}
						}

						DeviceFileUtil.updateFile("\\devices",ApplicationContext.getInstance().getDeviceJsonArray());	
						UIUtils.showAlert(AlertType.INFORMATION, LMDataLoggerController.bundle.getString("Subparameter_saved_successfully")).showAndWait();
						tableView.getScene().getWindow().hide();

					}
					

					else
						UIUtils.showAlert(AlertType.WARNING, LMDataLoggerController.bundle.getString("Please_fill_all_the_details")).showAndWait();

					}
				}
			}
		}

		}
		
	}

	/**
	 * Closes the window without writing anything to the device file.
	 */
	@FXML
	private void CancleButtonAction(ActionEvent event) {
		tableView.getScene().getWindow().hide();
	}
}
