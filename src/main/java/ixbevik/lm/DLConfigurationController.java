/*
 * Runs a four-step data logger setup form for one device: meter details, event-based settings,
 * time-based settings and load-profile settings. Next and Prev move between the steps by switching
 * which pane is visible. The constructor loads the FXML with this object as both root and
 * controller, so the fields and tables are filled during that load. The values come from the
 * passed configurations and from the device record in the shared device JSON array, found by a
 * matching meter_model_id and a category containing "Data Logger". Render and save methods
 * reassign the shared configurations field to that record's object, mutate the array, and write
 * all of it back through DeviceFileUtil.updateFile.
 */
package ixbevik.lm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import ixbevik.App;
import ixbevik.model.DLEventParamModel;
import ixbevik.model.DLProfileParamModel;
import ixbevik.util.ApplicationContext;
import ixbevik.util.Device;
import ixbevik.util.DeviceFileUtil;
import ixbevik.util.LanguageLoader;
import ixbevik.util.UIUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DLConfigurationController extends AnchorPane implements Initializable {

	@FXML
	private AnchorPane meterDetailsAnchorPane;

	@FXML
	private TextField txtMeterMakeName;

	@FXML
	private TextField txtMeterModelName;

	@FXML
	private AnchorPane DLAnchorPane;

	@FXML
	private AnchorPane eventBaseAnchorPane;

	@FXML
	private TextField txtEventWordCount;

	@FXML
	private TextField txtEventEnableDisable;

	@FXML
	private TableColumn<DLEventParamModel, String> eventSrNoColumn;

	@FXML
	private TableColumn<DLEventParamModel, String> eventParamNameColumn;

	@FXML
	private TableColumn<DLEventParamModel, String> eventParamAddressColumn;

	@FXML
	private TableView<DLEventParamModel> tableEventParam;

	@FXML
	private AnchorPane timeBaseAnchorPane;

	@FXML
	private TextField txtTimeEnableDisable;

	@FXML
	private TextField txtTimeInterval;

	@FXML
	private TextField txtTimeParameterCount;

	@FXML
	private TextField txtTimeLoggedParamStartAddr;

	@FXML
	private TextField txtTimeDLAccessAddr;

	@FXML
	private TextField txtTimeMaxMemLoc;

	@FXML
	private Button btnTimeReadParam;

	@FXML
	private AnchorPane loadProfileAnchorPane;

	@FXML
	private TextField txtLoadProfileEnableDisable;

	@FXML
	private TableView<DLProfileParamModel> tableLoadProfileParam;

	@FXML
	private TableColumn<DLProfileParamModel, String> profileParamNameColumn;

	@FXML
	private TableColumn<DLProfileParamModel, String> profileParamAddressColumn;

	@FXML
	private Button btnPrev;

	@FXML
	private Button btnNext;

	@FXML
	private TextField txtEventParamSearch;

	@FXML
	private Label lblEventParamRows;

	private final Logger log = LogManager.getLogger(DLConfigurationController.class);
	int eventParamCount = 0;
	int profileParamCount = 0;
	ObservableList<DLEventParamModel> eventParamList = FXCollections.observableArrayList();
	/**
	 * Set after the first renderEventParameterTable call so later calls only filter rows and never
	 * reload them from JSON.
	 */
	private boolean eventParamsLoaded;
	ObservableList<DLProfileParamModel> profileParamList = FXCollections.observableArrayList();
	JsonParser parser = new JsonParser();
	/**
	 * These two flags are fields rather than locals because the forEach lambdas in the save
	 * methods must assign them, and Java lambdas cannot assign enclosing local variables.
	 */
	boolean isReadyToInsertEventParam = true;
	boolean isReadyToInsertProfileParam = true;
	/**
	 * Starts as the constructor argument, but the render and save methods replace it with the
	 * configurations object held inside the matching device record. Adding keys to it therefore
	 * changes the shared array directly.
	 */
	private JsonObject configurations;
	private Device device;
	static ResourceBundle bundle = LanguageLoader.getResourceBundle();

	/**
	 * Both arguments are stored before fxmlLoader.load(), because load() calls initialize(), which
	 * reads configurations and device at once. An IOException from loading is only printed, and
	 * the controls stay uninjected.
	 */
	public DLConfigurationController(JsonObject configurations, Device device) {

		FXMLLoader fxmlLoader = new FXMLLoader(DLConfigurationController.class.getResource("DLConfiguration.fxml"),LanguageLoader.getResourceBundle());
		fxmlLoader.setController(this);
		fxmlLoader.setRoot(this);
		System.out.println("load configuration");

		try {
			this.configurations = configurations;
			this.device = device;
			// The decrypted "devices" file is put into the ApplicationContext before load(), so it
			// is in place when initialize runs its record lookups.
			ApplicationContext.getInstance().setDecryptedDeviceFile(DeviceFileUtil.decrypt("devices"));
			System.out.println("config : " + configurations);
			System.out.println("device : " + device);
			System.out.println("meterModelUUID : "+ device.getDeviceID());
			fxmlLoader.load();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Make and model are shown read-only from the device. The Next check on these fields can
		// fail only when the device supplies empty text.
		txtMeterMakeName.setDisable(true);
		txtMeterModelName.setDisable(true);
		meterDetailsAnchorPane.setVisible(true);
		btnPrev.setVisible(false);
		
		// Cell factories are set before the first render so the loaded rows show as editable text
		// cells. loadAllTextFields runs before the render methods reassign configurations, so the
		// text fields read the constructor's object.
		initEventParamTable();
		loadAllTextFields();
		// An empty search key matches every row, because any string contains "", so the first
		// render shows the full stored list.
		renderEventParameterTable("");
		renderProfileParameterTable();
		initProfileParamTable();
		assignEvents();
		
		
		
	}
	
	/**
	 * Only the event table has a search field; the load-profile table is always shown in full.
	 */
	private void assignEvents() {
		// Fires on every key release and filters the rows being edited.
		txtEventParamSearch.setOnKeyReleased(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent t) {
				renderEventParameterTable(txtEventParamSearch.getText());
			}
			
		});
	}

	/**
	 * Each of the three sections is copied only when its key is present. A present section must
	 * carry every key read here, because Gson's get returns null for a missing key and getAsString
	 * would then throw.
	 */
	public void  loadAllTextFields()
	{
		System.out.println("Device Name >>" + device.getDeviceName() );
		System.out.println("Device Make >>" + device.getDeviceMake());
		
		txtMeterMakeName.setText(device.getDeviceMake());
		txtMeterModelName.setText(device.getDeviceName());
		
		if ( configurations != null  && configurations.has("event_based_config"))
		{
			JsonObject eventConfigJson = configurations.get("event_based_config").getAsJsonObject();
			txtEventEnableDisable.setText(eventConfigJson.get("enableDisable").getAsString());
			txtEventWordCount.setText(eventConfigJson.get("wordCount").getAsString());
		}
		
		if ( configurations != null  && configurations.has("time_based_config"))
		{
			JsonObject timeConfigJson = configurations.get("time_based_config").getAsJsonObject();
			txtTimeEnableDisable.setText(timeConfigJson.get("enableDisable").getAsString());
			txtTimeInterval.setText(timeConfigJson.get("timeInterval").getAsString());
			txtTimeParameterCount.setText(timeConfigJson.get("paramCount").getAsString());
			txtTimeLoggedParamStartAddr.setText(timeConfigJson.get("loggedParameter").getAsString());
			txtTimeDLAccessAddr.setText(timeConfigJson.get("dataLogAccessAddress").getAsString());
			txtTimeMaxMemLoc.setText(timeConfigJson.get("maxMemoryLocation").getAsString());
		}
		
		if ( configurations != null  && configurations.has("load_profile_config"))
		{
			JsonObject profileConfigJson = configurations.get("load_profile_config").getAsJsonObject();
			txtLoadProfileEnableDisable.setText(profileConfigJson.get("enableDisable").getAsString());
		}
	}

	/**
	 * The cell value factories bind each column to the model's properties. The commit handlers
	 * look up the edited row in the table's current items rather than in eventParamList, because a
	 * search filter can make row indexes differ between the two. The items are the same model
	 * objects, so an edit also reaches eventParamList.
	 */
	public void initEventParamTable()
	{
		eventParamNameColumn.setCellValueFactory(value -> value.getValue().getName());
		eventParamAddressColumn.setCellValueFactory(value -> value.getValue().getAddress());

		eventParamNameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		eventParamAddressColumn.setCellFactory(TextFieldTableCell.forTableColumn());

		eventParamNameColumn.setOnEditCommit(t -> {

			DLEventParamModel model = t.getTableView().getItems()
					.get(t.getTablePosition().getRow());
			model.setName(t.getNewValue());
		});

		eventParamAddressColumn.setOnEditCommit(t -> {

			DLEventParamModel model = t.getTableView().getItems()
					.get(t.getTablePosition().getRow());
			model.setAddress(t.getNewValue());
		});		
	}


	@FXML
	void addEventButtonAction(ActionEvent event) {
		// The search is cleared and the table rebuilt from the full list, so the new blank row is
		// visible even if a filter was hiding other rows. The label then shows the total row
		// count.
		eventParamCount++;
		txtEventParamSearch.clear();
		tableEventParam.getItems().clear();
		// A blank row must have both cells filled before saving, or saveEventButtonAction refuses
		// the whole list.
		eventParamList.add(new DLEventParamModel("",""));
		lblEventParamRows.setText(String.valueOf(eventParamList.size()));
		tableEventParam.getItems().addAll(eventParamList);
	}

	@FXML
	void removeEventButtonAction(ActionEvent event) {

		// With no row selected the model is null, and remove(null) leaves the list unchanged, so
		// the table is simply redrawn with all rows.
		DLEventParamModel model = tableEventParam.getSelectionModel().getSelectedItem();
		tableEventParam.getItems().clear();
		txtEventParamSearch.clear();
		eventParamList.remove(model);
		lblEventParamRows.setText(String.valueOf(eventParamList.size()));
		tableEventParam.getItems().addAll(eventParamList);
	}

	@FXML
	void saveEventButtonAction(ActionEvent event) {
		
		if( eventParamList != null && eventParamList.size() > 0)
		{
			
			JsonArray eventParamsArray = new JsonArray();
			isReadyToInsertEventParam = true;
			// Valid rows go into the array, but any row with an empty name or address clears the
			// flag and nothing is written. For example, with three rows where the second has no
			// address, the array gets two entries, the flag ends false, and only the warning is
			// shown.
			eventParamList.stream().forEach(param -> {
				if ( !param.getName().getValue().equals("") && !param.getAddress().getValue().equals(""))
				{
					JsonObject jsonObject1 = new JsonObject();
					jsonObject1.addProperty("parameterName", param.getName().getValue());
					jsonObject1.addProperty("parameterAddress", param.getAddress().getValue());
					eventParamsArray.add(jsonObject1);
				}
				else
				{
					isReadyToInsertEventParam = false;
				}
			});
			
			if ( isReadyToInsertEventParam)
			{
				try {
				System.out.println("event_based_parameter>>>>>>>"+eventParamsArray); 
				System.out.println(ApplicationContext.getInstance().getDeviceJsonArray());

				for (JsonElement element : ApplicationContext.getInstance().getDeviceJsonArray()) {
					JsonObject jsonObject = element.getAsJsonObject();

					// configurations here is the object taken from this same record by the first
					// render. The add updates the stored record, and re-adding it under
					// "configurations" keeps the link if configurations was replaced.
					if (jsonObject.has("meter_model_id") && jsonObject.get("meter_model_id").getAsString().equals(device.getDeviceID().toString())
							&& jsonObject.get("meter_model_category").getAsString().contains("Data Logger")) {

						configurations.add("event_based_parameter", eventParamsArray);
						jsonObject.add("configurations", configurations);
						System.out.println("new configurations :" + jsonObject.get("configurations").getAsJsonObject());
					}
				}

				// The whole device array is written, not just this record. Any exception from the
				// lookup or the write is shown in an error alert instead of the success message.
				DeviceFileUtil.updateFile("\\devices",ApplicationContext.getInstance().getDeviceJsonArray());

			UIUtils.showAlert(AlertType.INFORMATION,bundle.getString("Event_based_parameter_saved_successfully")).showAndWait();
			}
			catch(Exception ex){
				log.error("Error ", ex);
				UIUtils.showAlert(AlertType.ERROR, ex.getLocalizedMessage()).showAndWait();
				}
			
			}
			else
			{

				UIUtils.showAlert(AlertType.WARNING, bundle.getString("Please_fill_all_the_details")).showAndWait();
				return;
			}	
		}
		else
		{

			UIUtils.showAlert(AlertType.WARNING, bundle.getString("Atleast_one_parameter_required")).showAndWait();
			return;
		}
	}

	@FXML
	void onTimeReadParamButtonAction(ActionEvent event) {
		// Opens a modal utility window for the time-based parameters. show() returns at once, but
		// APPLICATION_MODAL blocks input to the other windows until it closes.
		DatalogParamConfigController datalogParamConfigController = new DatalogParamConfigController(device);
		Scene scene = new Scene(datalogParamConfigController);
		Stage stage = new Stage();
		stage.setScene(scene);
		stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/MarcIcon.png")));
		stage.setTitle("Data Logger Configuration");
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.initOwner(App.getOwner());
		stage.initStyle(StageStyle.UTILITY);
		stage.show();
	}

	
	/**
	 * Works the same way as initEventParamTable. Row indexes of the table items match
	 * profileParamList because this table is never filtered.
	 */
	public void initProfileParamTable()
	{
		profileParamNameColumn.setCellValueFactory(value -> value.getValue().getParamName());
		profileParamAddressColumn.setCellValueFactory(value -> value.getValue().getParamAddress());

		profileParamNameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		profileParamAddressColumn.setCellFactory(TextFieldTableCell.forTableColumn());

		profileParamNameColumn.setOnEditCommit(t -> {

			DLProfileParamModel model = t.getTableView().getItems()
					.get(t.getTablePosition().getRow());
			model.setParamName(t.getNewValue());
		});

		profileParamAddressColumn.setOnEditCommit(t -> {

			DLProfileParamModel model = t.getTableView().getItems()
					.get(t.getTablePosition().getRow());
			model.setParamAddress(t.getNewValue());
		});		
	}


	@FXML
	void addProfileParameterButtonAction(ActionEvent event) {
		// The table is cleared and refilled from profileParamList, so it always mirrors the list
		// after a new blank row is added.
		profileParamCount++;
		tableLoadProfileParam.getItems().clear();
		profileParamList.add(new DLProfileParamModel("",""));
		tableLoadProfileParam.getItems().addAll(profileParamList);
	}

	@FXML
	void removeProfileParameterButtonAction(ActionEvent event) {

		// A null selection removes nothing, and the table is refilled with the unchanged list.
		DLProfileParamModel model = tableLoadProfileParam.getSelectionModel().getSelectedItem();
		tableLoadProfileParam.getItems().clear();
		profileParamList.remove(model);
		tableLoadProfileParam.getItems().addAll(profileParamList);
	}

	@FXML
	void saveProfileParameterButtonAction(ActionEvent event) {

		if( profileParamList != null && profileParamList.size() > 0)
		{
			JsonObject profileParametersJson = new JsonObject();
			
			// Reloads configurations from the matching record and starts from its existing
			// load_profile_parameter object, so keys other than "parameters" in that object are
			// kept. If no record matches, an empty object is used and the earlier configurations
			// stays in place.
			for (JsonElement element : ApplicationContext.getInstance().getDeviceJsonArray()) {
				JsonObject deviceJson = element.getAsJsonObject();
				
				if (deviceJson.has("meter_model_id") && deviceJson.get("meter_model_id").getAsString().equals(device.getDeviceID().toString())
						&& deviceJson.get("meter_model_category").getAsString().contains("Data Logger")) {

					configurations = deviceJson.get("configurations").getAsJsonObject();
					
					if (configurations.has("load_profile_parameter"))
					{
						profileParametersJson = configurations.get("load_profile_parameter").getAsJsonObject();
					}
				}
			}
			
			isReadyToInsertProfileParam = true;
			JsonArray profileParamsJsonArray = new JsonArray();
			// Uses the same all-or-nothing check as the event save: one row with an empty name or
			// address blocks the write, even though valid rows were still added to the array.
			profileParamList.stream().forEach(param -> {
				
				if ( !param.getParamName().getValue().equals("") && !param.getParamAddress().getValue().equals(""))
				{
					JsonObject jsonObject1 = new JsonObject();
					jsonObject1.addProperty("parameterName", param.getParamName().getValue());
					jsonObject1.addProperty("parameterAddress", param.getParamAddress().getValue());
					profileParamsJsonArray.add(jsonObject1);
				}
				else
				{
					isReadyToInsertProfileParam = false;
				}
			});
			
			if ( isReadyToInsertProfileParam)
			{
				// Only "parameters" is replaced; the rest of load_profile_parameter and
				// configurations is untouched, and the record is re-linked to configurations
				// before the whole array is written.
				profileParametersJson.add("parameters", profileParamsJsonArray);
				configurations.add("load_profile_parameter", profileParametersJson);
				
				for (JsonElement element : ApplicationContext.getInstance().getDeviceJsonArray()) {
					JsonObject jsonObject = element.getAsJsonObject();
					
					if (jsonObject.has("meter_model_id") && jsonObject.get("meter_model_id").getAsString().equals(device.getDeviceID().toString())
							&& jsonObject.get("meter_model_category").getAsString().contains("Data Logger")) {

						jsonObject.add("configurations", configurations);
					}
				}
				
				DeviceFileUtil.updateFile("\\devices",ApplicationContext.getInstance().getDeviceJsonArray());

				UIUtils.showAlert(AlertType.INFORMATION,bundle.getString("Profile_based_parameter_saved_successfully")).showAndWait();
			}
			else
			{

				UIUtils.showAlert(AlertType.WARNING, bundle.getString("Please_fill_all_the_details")).showAndWait();
				return;
			}	
		}
		else
		{

			UIUtils.showAlert(AlertType.WARNING, bundle.getString("Atleast_one_parameter_required")).showAndWait();
			return;
		}
	}

	@FXML
	void profileSubParameterAction(ActionEvent event) {
		// Opens the load-profile sub-parameter editor as a modal utility window owned by the main
		// window.
		ProfileSubParameterController subParameterController = new ProfileSubParameterController(device);
		Scene scene = new Scene(subParameterController);
		Stage stage = new Stage();
		stage.setScene(scene);
		stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/MarcIcon.png")));
		stage.setTitle("Data Logger Configuration");
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.initOwner(App.getOwner());
		stage.initStyle(StageStyle.UTILITY);
		stage.show();
	}

	@FXML
	void addOverflowParametersAction(ActionEvent event) {
		// Opens the overflow-parameter editor the same way, passing the same device so it can
		// locate the record.
		OverflowParametersController overflowParametersController = new OverflowParametersController(device);
		Scene scene = new Scene(overflowParametersController);
		Stage stage = new Stage();
		stage.setScene(scene);
		stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/MarcIcon.png")));
		stage.setTitle("Data Logger Configuration");
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.initOwner(App.getOwner());
		stage.initStyle(StageStyle.UTILITY);
		stage.show();
	}

	@FXML
	void addChannelEDRCAction(ActionEvent event) {
		// Opens the channel editor in the same modal window setup, passing the current device.
		ChannelEDRCController channelEDRCController = new ChannelEDRCController(device);
		Scene scene = new Scene(channelEDRCController);
		Stage stage = new Stage();
		stage.setScene(scene);
		stage.getIcons().add(new Image(App.class.getResourceAsStream("icon/MarcIcon.png")));
		stage.setTitle("Data Logger Configuration");
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.initOwner(App.getOwner());
		stage.initStyle(StageStyle.UTILITY);
		stage.show();
	}



	@FXML
	void nextButtonAction(ActionEvent event) {
		
		// The steps go meter details, event, time, load profile. The visible pane decides the
		// step, and each branch hides the others so exactly one pane is shown.
		if ( meterDetailsAnchorPane.isVisible() )
		{
			if ( !txtMeterMakeName.getText().isEmpty() && !txtMeterModelName.getText().isEmpty())
			{
				btnPrev.setVisible(true);
				meterDetailsAnchorPane.setVisible(false);
				loadProfileAnchorPane.setVisible(false);
				timeBaseAnchorPane.setVisible(false);
				eventBaseAnchorPane.setVisible(true);
			}
			else
			{
				txtMeterMakeName.requestFocus();
				UIUtils.showAlert(AlertType.WARNING, bundle.getString("Please_fill_all_the_details")).showAndWait();
				return;
			}
		}
		else if ( eventBaseAnchorPane.isVisible() )
		{
			meterDetailsAnchorPane.setVisible(false);
			eventBaseAnchorPane.setVisible(false);
			loadProfileAnchorPane.setVisible(false);
			timeBaseAnchorPane.setVisible(true);
			
		}
		else if ( timeBaseAnchorPane.isVisible()) 
		{
			// Reaching the last step turns Next into the default "Save" button. prevButtonAction
			// puts back the "Next" text and the default flag when leaving this step.
			btnNext.setText("Save");
			btnNext.setDefaultButton(true);
			meterDetailsAnchorPane.setVisible(false);
			timeBaseAnchorPane.setVisible(false);
			eventBaseAnchorPane.setVisible(false);
			loadProfileAnchorPane.setVisible(true);
		}
		else if ( loadProfileAnchorPane.isVisible() )
		{
			if ( !txtMeterMakeName.getText().isEmpty() && !txtMeterModelName.getText().isEmpty())
			{
				// On the last step the event and time config objects are built fresh from the text
				// fields and replace the stored ones entirely. The load_profile_config object
				// starts from the stored one, so only its enableDisable changes and its other keys
				// are kept.
				JsonObject eventBasedConfigJson = new JsonObject();
				JsonObject timeBasedConfigJson = new JsonObject();
				JsonObject loadProfileConfigJson = new JsonObject();				
				
				for (JsonElement jsonElement : ApplicationContext.getInstance().getDeviceJsonArray()) 
				{
					JsonObject jsonObject = jsonElement.getAsJsonObject();
					if (jsonObject.has("meter_model_id") && jsonObject.get("meter_model_id").getAsString().equals(device.getDeviceID().toString())
							&& jsonObject.get("meter_model_category").getAsString().contains("Data Logger")) 
					{
						
						configurations = jsonObject.get("configurations").getAsJsonObject();
						if (configurations.has("load_profile_config"))
						{
							loadProfileConfigJson = configurations.get("load_profile_config").getAsJsonObject();
						}
						// Add Event Based Configuration 
						eventBasedConfigJson.addProperty("enableDisable", txtEventEnableDisable.getText());
						eventBasedConfigJson.addProperty("wordCount", txtEventWordCount.getText());
						
						// Add Time Based Configuration
						timeBasedConfigJson.addProperty("enableDisable", txtTimeEnableDisable.getText());
						timeBasedConfigJson.addProperty("timeInterval", txtTimeInterval.getText());
						timeBasedConfigJson.addProperty("paramCount", txtTimeParameterCount.getText());
						timeBasedConfigJson.addProperty("loggedParameter", txtTimeLoggedParamStartAddr.getText());
						timeBasedConfigJson.addProperty("dataLogAccessAddress", txtTimeDLAccessAddr.getText());
						timeBasedConfigJson.addProperty("maxMemoryLocation", txtTimeMaxMemLoc.getText());
						
						loadProfileConfigJson.addProperty("enableDisable", txtLoadProfileEnableDisable.getText());
						
						// The parameter lists (event_based_parameter, load_profile_parameter) are
						// not touched here. They keep whatever their own save buttons last stored.
						configurations.add("event_based_config", eventBasedConfigJson);
						configurations.add("time_based_config", timeBasedConfigJson);
						configurations.add("load_profile_config", loadProfileConfigJson);
					}
				}
				
				// A deep copy of the array is written, then the confirmation is shown and the
				// window closed. Closing drops any unsaved row edits in the two tables.
				DeviceFileUtil.updateFile("\\devices", ApplicationContext.getInstance().getDeviceJsonArray().deepCopy());
				UIUtils.showAlert(AlertType.INFORMATION, bundle.getString("Datalog_configuration_saved_successfully")).showAndWait();
				btnNext.getScene().getWindow().hide();
			}
			else
			{
				UIUtils.showAlert(AlertType.WARNING, bundle.getString("Please_fill_all_the_details")).showAndWait();
				return;
			}
		}
		
	}

	@FXML
	void prevButtonAction(ActionEvent event) {
		// Mirrors nextButtonAction in reverse. Returning to the first step hides Prev again,
		// because there is no earlier step.
		if ( eventBaseAnchorPane.isVisible() )
		{
			btnPrev.setVisible(false);
			eventBaseAnchorPane.setVisible(false);
			loadProfileAnchorPane.setVisible(false);
			timeBaseAnchorPane.setVisible(false);
			meterDetailsAnchorPane.setVisible(true);
		}
		else if ( timeBaseAnchorPane.isVisible() )
		{
			meterDetailsAnchorPane.setVisible(false);
			timeBaseAnchorPane.setVisible(false);
			loadProfileAnchorPane.setVisible(false);
			eventBaseAnchorPane.setVisible(true);
		}
		else if ( loadProfileAnchorPane.isVisible() )
		{
			btnNext.setText("Next");
			btnNext.setDefaultButton(false);
			meterDetailsAnchorPane.setVisible(false);
			loadProfileAnchorPane.setVisible(false);
			eventBaseAnchorPane.setVisible(false);
			timeBaseAnchorPane.setVisible(true);			
		}
	}

	
	public void renderEventParameterTable(String searchKey)
	{
		// The list is loaded from the stored JSON on the first render only. Later renders filter
		// it, so rows added or edited but not yet saved are kept when the search text changes.
		if (!eventParamsLoaded)
		{
			eventParamList.clear();
		}
		// After the first call the eventParamsLoaded check makes every record fail the match, so
		// the loop still runs but adds nothing.
		for (JsonElement jsonElement : ApplicationContext.getInstance().getDeviceJsonArray()) 
		{
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			if (!eventParamsLoaded && jsonObject.has("meter_model_id") && jsonObject.get("meter_model_id").getAsString().equals(device.getDeviceID().toString())
					&& jsonObject.get("meter_model_category").getAsString().contains("Data Logger")) 
			{
				
				configurations = jsonObject.get("configurations").getAsJsonObject();

				if ( configurations != null  && configurations.has("event_based_parameter"))
				{

					JsonArray eventParamArray = configurations.get("event_based_parameter").getAsJsonArray();

					int count = 0;
					for (JsonElement param : eventParamArray ) {
						JsonObject json = param.getAsJsonObject();
						eventParamList.add(new DLEventParamModel(json.get("parameterName").getAsString(), json.get("parameterAddress").getAsString()));
					}
				}
			}
		}
		
		eventParamsLoaded = true;
		ObservableList<DLEventParamModel> eventParamTempList = FXCollections.observableArrayList();
		if(eventParamList.size() > 0)
		{
			// The match is case-insensitive on either column. For example, the search "v1" keeps a
			// row named "Voltage V1" and a row whose address is "0xV10", but drops "Current I1".
			eventParamList.stream().forEach(object -> {
				if(object.getName().getValue().toLowerCase().contains(searchKey.toLowerCase())|| object.getAddress().getValue().toLowerCase().contains(searchKey.toLowerCase()))
				{
					eventParamTempList.add(object);
				}
			});
		
			// When the list is empty the table is left as it was and not cleared, while the label
			// below still shows 0.
			tableEventParam.getItems().clear();
			tableEventParam.getItems().addAll(eventParamTempList);
		}
		
		// The label gets the filtered count, not the total. For example, 10 rows with 3 matches
		// show 3, while add and remove show the full list size.
		Platform.runLater(() -> lblEventParamRows.setText(String.valueOf(eventParamTempList.size())));
		
	}
	
	/**
	 * Rows are appended without clearing profileParamList, which is correct only because
	 * initialize calls this once while the list is still empty. The table is refilled only when
	 * the stored object has a "parameters" array.
	 */
	public void renderProfileParameterTable()
	{
		for (JsonElement jsonElement : ApplicationContext.getInstance().getDeviceJsonArray()) 
		{
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			if (jsonObject.has("meter_model_id") && jsonObject.get("meter_model_id").getAsString().equals(device.getDeviceID().toString())
					&& jsonObject.get("meter_model_category").getAsString().contains("Data Logger")) 
			{
				
				configurations = jsonObject.get("configurations").getAsJsonObject();
				if ( configurations != null  && configurations.has("load_profile_parameter"))
				{
					JsonObject profileParametersJson = configurations.get("load_profile_parameter").getAsJsonObject(); 

					if(profileParametersJson.has("parameters"))
					{
						JsonArray profileParamArray = profileParametersJson.get("parameters").getAsJsonArray();
						for (JsonElement param : profileParamArray ) {
							JsonObject json = param.getAsJsonObject();
							profileParamList.add(new DLProfileParamModel(json.get("parameterName").getAsString(), json.get("parameterAddress").getAsString()));
						}

						tableLoadProfileParam.getItems().clear();
						tableLoadProfileParam.getItems().addAll(profileParamList);
					}
				}
			}
		}
		
	}

}
