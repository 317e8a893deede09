/*
 * Drives the LM Data Logger screen and its configuration wizard through the UI and checks the
 * results in the devices file in WORK, which stored() reads from the second device's
 * "configurations" object. Each helper builds on the one before: openDataLogger opens the screen,
 * openWizard opens the wizard on top of it, and openLoadProfile and openSubParameters go on to the
 * last page and its sub-parameter dialog, so a test calls the deepest one it needs. Table cells
 * are edited through openEditor, which starts the edit on the FX thread and types into the single
 * editor field. editCell commits with an action event, and editCellWithEnterKey commits with a
 * real key press.
 */
package ixbevik.lm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import ixbevik.App;
import ixbevik.FxTestSupport;
import ixbevik.enums.Operation;
import ixbevik.util.Device;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DataLoggerTest extends FxTestSupport {

    private ModbusSlave slave;

    /**
     * slave is null in tests that start no slave; readShowsTheLoggedParametersByName closes its
     * slave itself and nulls the field so it is not closed twice.
     */
    @AfterEach
    void stopDevice() {
        if (slave != null) {
            ModbusSlaveFactory.close(slave);
        }
    }

    @Test
    void screenOpensFromTheMenuAndFromADataLoggerDevice() throws Exception {
        openDataLogger();
        assertTrue(App.getCanvas().getChildren().get(0) instanceof LMDataLoggerController);
        ComboBox<Device> devices = lookup("#devicesComboBox").queryComboBox();
        // Only the data logger device is offered on this screen.
        assertEquals("[LM-100 DL]", devices.getItems().toString());

        // The MFM path leads here too: choosing a Data Logger category device on the MFM screen
        // opens a separate LM Data Logger window with that device preselected.
        clickOn("File").clickOn("MFM Device").clickOn("Next");
        ComboBox<String> categories = lookup("#categoryComboBox").queryComboBox();
        ComboBox<Device> mfmDevices = lookup("#devicesComboBox").queryComboBox();
        interact(() -> {
            lookup("#operationComboBox").<Operation>queryComboBox().getSelectionModel().select(Operation.READ);
            categories.getSelectionModel().select("Data Logger");
            mfmDevices.getSelectionModel().select(1);
        });
        Window window = window("LM Data Logger");
        assertTrue(window.isShowing());
        assertEquals("LM-100 DL", from(window.getScene().getRoot()).lookup("#devicesComboBox").queryComboBox().getValue().toString());
    }

    @Test
    void wizardSavesTheConfigurationAndShowsItWhenReopened() throws Exception {
        DLConfigurationController wizard = openWizard();
        // The first page shows the stored make name.
        assertEquals("Acme", from(wizard).lookup("#txtMeterMakeName").queryTextInputControl().getText());
        clickOn("#btnNext");
        // The pages run events, then time based, then load profile, where the Next button turns
        // into Save.
        assertTrue(lookup("#eventBaseAnchorPane").query().isVisible());
        clickOn("#btnNext");
        TextField interval = from(wizard).lookup("#txtTimeInterval").queryAs(TextField.class);
        interact(() -> interval.setText("30"));
        clickOn("#btnNext");
        assertEquals("Save", from(wizard).lookup("#btnNext").queryButton().getText());
        // Going back with Prev and forward again must leave the button on Save.
        clickOn("#btnPrev").clickOn("#btnNext");
        // Save on the last page writes the configuration, closes the wizard and stores the
        // interval as the string "30".
        clickOn("#btnNext");
        assertEquals(text("Datalog_configuration_saved_successfully"), closeAlert());
        assertFalse(wizard.getScene().getWindow().isShowing());
        assertEquals("30", stored().getAsJsonObject("time_based_config").get("timeInterval").getAsString());

        // A reopened wizard reads the stored interval back into its field.
        DLConfigurationController reopened = openWizard();
        assertEquals("30", from(reopened).lookup("#txtTimeInterval").queryTextInputControl().getText());
    }

    @Test
    void eventParametersAreAddedSearchedRemovedAndSaved() throws Exception {
        DLConfigurationController wizard = openWizard();
        clickOn("#btnNext");
        Parent pane = from(wizard).lookup("#eventBaseAnchorPane").query();
        TableView<Object> table = from(pane).lookup("#tableEventParam").queryTableView();
        clickOn(from(pane).lookup("Add").queryButton());
        // The table starts with one row, so Add brings the count label to 2.
        assertEquals("2", from(pane).lookup("#lblEventParamRows").queryLabeled().getText());
        editCell(table, 1, 1, "Alarm");
        editCell(table, 1, 2, "3100");
        // The search ignores case: "alarm" keeps only the Alarm row.
        clickOn("#txtEventParamSearch").write("alarm");
        waitUntil(() -> table.getItems().size() == 1);
        // Saving while the table is filtered still stores both rows, so the whole list is saved,
        // not only the visible rows.
        clickOn(from(pane).lookup("Save").queryButton());
        assertEquals(text("Event_based_parameter_saved_successfully"), closeAlert());
        assertEquals(2, stored().getAsJsonArray("event_based_parameter").size());

        // The filter is still active, so row 0 is the Alarm row and removing it leaves the
        // original Power Fail entry.
        interact(() -> table.getSelectionModel().select(0));
        clickOn(from(pane).lookup("Remove").queryButton());
        clickOn(from(pane).lookup("Save").queryButton());
        closeAlert();
        assertEquals("[{\"parameterName\":\"Power Fail\",\"parameterAddress\":\"3000\"}]", stored().get("event_based_parameter").toString());
    }

    @Test
    void loadProfileParametersAreAddedRemovedAndSaved() throws Exception {
        DLConfigurationController wizard = openLoadProfile();
        Parent pane = from(wizard).lookup("#loadProfileAnchorPane").query();
        TableView<Object> table = from(pane).lookup("#tableLoadProfileParam").queryTableView();
        // Index 2 is the new row after the two the table starts with; removing row 0 must leave
        // Current and Power, and the save keeps a subParameters object beside them.
        addRow(pane, table, 2, "Power", "104");
        interact(() -> table.getSelectionModel().select(0));
        clickOn(from(pane).lookup("Remove").queryButton());
        clickOn(from(pane).lookup("Save").queryButton());
        assertEquals(text("Profile_based_parameter_saved_successfully"), closeAlert());
        JsonObject profile = stored().getAsJsonObject("load_profile_parameter");
        assertEquals("[{\"parameterName\":\"Current\",\"parameterAddress\":\"102\"},{\"parameterName\":\"Power\",\"parameterAddress\":\"104\"}]",
                profile.get("parameters").toString());
        assertTrue(profile.has("subParameters"));
    }

    @Test
    void timeBasedParametersDialogSavesItsRows() throws Exception {
        openWizard();
        clickOn("#btnNext").clickOn("#btnNext").clickOn("#btnTimeReadParam");
        DatalogParamConfigController dialog = showing(DatalogParamConfigController.class);
        TableView<Object> table = from(dialog).lookup("#tableView").queryTableView();
        // The dialog opens with two rows, so the added row sits at index 2.
        assertEquals(2, table.getItems().size());
        clickOn(from(dialog).lookup("Add").queryButton());
        // These cells are committed with the Enter key instead of an action event.
        editCellWithEnterKey(table, 2, 0, "3");
        editCellWithEnterKey(table, 2, 1, "Frequency");
        clickOn(from(dialog).lookup("#txtSearch").queryTextInputControl()).write("freq");
        // The search "freq" leaves only the new row, yet the saved array still holds all three
        // rows with the new one at index 2.
        waitUntil(() -> table.getItems().size() == 1);
        clickOn(from(dialog).lookup("Save").queryButton());
        assertEquals(text("Time_based_parameter_saved_successfully"), closeAlert());
        assertEquals("{\"parameterId\":\"3\",\"parameterName\":\"Frequency\"}", stored().getAsJsonArray("time_based_parameter").get(2).toString());
    }

    @Test
    void overflowParametersAndTypeAreSaved() throws Exception {
        openLoadProfile();
        clickOn("Overflow parameters");
        OverflowParametersController dialog = showing(OverflowParametersController.class);
        // Rollover is the default overflow type; clicking Reset switches it.
        assertTrue(from(dialog).lookup("Rollover").queryAs(RadioButton.class).isSelected());
        clickOn(from(dialog).lookup("Reset").queryLabeled());
        TableView<Object> table = from(dialog).lookup("#tableView").queryTableView();
        addRow(dialog, table, 1, "kvarh", "7002");
        clickOn(from(dialog).lookup("Save").queryButton());
        assertEquals(text("Overflow_parameters_saved_successfully"), closeAlert());
        JsonObject config = stored().getAsJsonObject("load_profile_config");
        assertEquals("Reset", config.get("overFlowType").getAsString());
        // The stored list holds the one existing overflow parameter plus the new one.
        assertEquals(2, config.getAsJsonArray("overFlowParameter").size());
    }

    @Test
    void channelEdrcRowsAreSaved() throws Exception {
        openLoadProfile();
        clickOn("Channel EDRC");
        ChannelEDRCController dialog = showing(ChannelEDRCController.class);
        TableView<Object> table = from(dialog).lookup("#tableView").queryTableView();
        clickOn(from(dialog).lookup("Add").queryButton());
        // Only the address column is filled; the stored entry gets the channel name "Channel 2"
        // for the second row and an empty start date address.
        editCell(table, 1, 1, "6200");
        clickOn(from(dialog).lookup("Save").queryButton());
        assertEquals(text("Successfully_inserted"), closeAlert());
        assertEquals("{\"channelName\":\"Channel 2\",\"edrcAddress\":\"6200\",\"startDateAddress\":\"\"}",
                stored().getAsJsonObject("load_profile_config").getAsJsonArray("channelEDRC").get(1).toString());
    }

    @Test
    void subParameterGroupsAreCreatedEditedAndDeleted() throws Exception {
        DLConfigurationController wizard = openLoadProfile();
        Parent pane = from(wizard).lookup("#loadProfileAnchorPane").query();
        TableView<Object> parameters = from(pane).lookup("#tableLoadProfileParam").queryTableView();
        // Volt must be saved as a load profile parameter first so the sub-parameter dialog can
        // offer it.
        addRow(pane, parameters, 2, "Volt", "104");
        clickOn(from(pane).lookup("Save").queryButton());
        closeAlert();

        ProfileSubParameterController dialog = openSubParameters();
        ComboBox<String> groups = from(dialog).lookup("#cmbProfileParam").queryComboBox();
        // The existing group is shown as "Voltage & Current" but stored under the key
        // "Voltage;;Current".
        interact(() -> groups.getSelectionModel().select("Voltage & Current"));
        TableView<Object> table = from(dialog).lookup("#tableView").queryTableView();
        editCell(table, 0, 1, "V1a");
        clickOn(from(dialog).lookup("Save").queryButton());
        assertEquals(text("Subparameter_saved_successfully"), closeAlert());
        assertEquals("V1a", subParameters().getAsJsonArray("Voltage;;Current").get(0).getAsJsonObject().get("parameterName").getAsString());

        dialog = openSubParameters();
        TableView<Object> newTable = from(dialog).lookup("#tableView").queryTableView();
        // The click selects Volt for a new group, but the row added next has no overflow value
        // yet, so the first Save is refused.
        clickOn(from(dialog).lookup("Volt").queryLabeled());
        addRow(dialog, newTable, 0, "1", "P1");
        chooseInCell(newTable, 3, "Channel 1");
        clickOn(from(dialog).lookup("Save").queryButton());
        assertEquals(text("Please_fill_all_the_details"), closeAlert());
        chooseInCell(newTable, 2, "kWh");
        // A second click on Volt deselects it, so Save is still refused even with every cell
        // filled; the third click selects Volt again and Save succeeds.
        clickOn(from(dialog).lookup("Volt").queryLabeled());
        clickOn(from(dialog).lookup("Save").queryButton());
        assertEquals(text("Please_fill_all_the_details"), closeAlert());
        clickOn(from(dialog).lookup("Volt").queryLabeled());
        clickOn(from(dialog).lookup("Save").queryButton());
        assertEquals(text("Subparameter_saved_successfully"), closeAlert());
        assertEquals("{\"parameterNumber\":\"1\",\"parameterName\":\"P1\",\"overFlowParameter\":\"kWh\",\"channel\":\"Channel 1\"}",
                subParameters().getAsJsonArray("Volt").get(0).toString());

        dialog = openSubParameters();
        ComboBox<String> reopened = from(dialog).lookup("#cmbProfileParam").queryComboBox();
        interact(() -> reopened.getSelectionModel().select("Volt"));
        // Delete needs the OK of a confirmation; afterwards only the original group key remains.
        clickOn(from(dialog).lookup("Delete").queryButton());
        clickOn("OK");
        assertEquals(text("Successfully_deleted"), closeAlert());
        assertEquals("[Voltage;;Current]", subParameters().keySet().toString());
    }

    @Test
    void readShowsTheLoggedParametersByName() throws Exception {
        int port = freePort();
        slave = startSlave(port, meterImage());
        useTcp(port);
        openDataLogger();
        clickOn("#deviceIDTextField").write("1");
        clickOn("Read");
        // The wait covers the asynchronous read; the parameter names must appear next to their
        // values.
        waitUntil(() -> lookup("229.75").tryQuery().isPresent() && lookup("4.5").tryQuery().isPresent());
        assertTrue(lookup("Voltage").tryQuery().isPresent() && lookup("Current").tryQuery().isPresent());

        // With the slave closed, the next Read fails and must show an alert with some message.
        ModbusSlaveFactory.close(slave);
        slave = null;
        clickOn("Read");
        assertFalse(closeAlert().isEmpty());
    }

    @Test
    void dialogsShowTheirCheckedMistakes() throws Exception {
        DLConfigurationController wizard = openWizard();
        clickOn("#btnNext");
        Parent events = from(wizard).lookup("#eventBaseAnchorPane").query();
        // An added empty row is refused; removing both rows through row 0 twice then triggers the
        // at-least-one rule.
        clickOn(from(events).lookup("Add").queryButton());
        clickOn(from(events).lookup("Save").queryButton());
        assertEquals(text("Please_fill_all_the_details"), closeAlert());
        TableView<Object> table = from(events).lookup("#tableEventParam").queryTableView();
        interact(() -> table.getSelectionModel().select(0));
        clickOn(from(events).lookup("Remove").queryButton());
        interact(() -> table.getSelectionModel().select(0));
        clickOn(from(events).lookup("Remove").queryButton());
        clickOn(from(events).lookup("Save").queryButton());
        assertEquals(text("Atleast_one_parameter_required"), closeAlert());

        clickOn("#btnNext").clickOn("#btnTimeReadParam");
        DatalogParamConfigController timeDialog = showing(DatalogParamConfigController.class);
        TableView<Object> timeTable = from(timeDialog).lookup("#tableView").queryTableView();
        // The time-based dialog's two rows are removed the same way to trigger the same rule.
        for (int row = 0; row < 2; row++) {
            interact(() -> timeTable.getSelectionModel().select(0));
            clickOn(from(timeDialog).lookup("Remove").queryButton());
        }
        clickOn(from(timeDialog).lookup("Save").queryButton());
        assertEquals(text("Atleast_one_parameter_required"), closeAlert());
        clickOn(from(timeDialog).lookup("Cancel").queryButton());

        // Next moves from the time-based page to the load profile page, where Sub parameters is
        // offered.
        clickOn("#btnNext");
        ProfileSubParameterController dialog = openSubParameters();
        clickOn(from(dialog).lookup("Add").queryButton());
        clickOn(from(dialog).lookup("Save").queryButton());
        assertEquals(text("Please_fill_all_the_details"), closeAlert());
        // Voltage already belongs to the Voltage & Current group, so choosing it again is refused.
        clickOn(from(dialog).lookup("Voltage").queryLabeled());
        clickOn(from(dialog).lookup("Save").queryButton());
        assertEquals(text("Parameter_already_assigned"), closeAlert());
        // Delete with no group chosen in the combo box asks for one.
        clickOn(from(dialog).lookup("Delete").queryButton());
        assertEquals(text("Please_select_profile_parameter"), closeAlert());

        ComboBox<String> groups = from(dialog).lookup("#cmbProfileParam").queryComboBox();
        interact(() -> groups.getSelectionModel().select("Voltage & Current"));
        clickOn(from(dialog).lookup("Add").queryButton());
        clickOn(from(dialog).lookup("Save").queryButton());
        assertEquals(text("Please_fill_all_the_details"), closeAlert());
        // Cancel after the refused save leaves the stored group as it was, and the reopened dialog
        // must still list it.
        clickOn(from(dialog).lookup("Cancel").queryButton());
        dialog = openSubParameters();
        assertTrue(from(dialog).lookup("#cmbProfileParam").queryComboBox().getItems().contains("Voltage & Current"));
    }

    /** Opens the Data Logger screen from the menu with the stored settings, and chooses the logger. */
    private void openDataLogger() {
        // The Next step needs stored settings, so TCP on 5020 is stored only when none exist;
        // settings a test stored first, such as a live slave's port, are kept.
        if (App.getUserPreference().get("communication_type", null) == null) {
            useTcp(5020);
        }
        clickOn("File").clickOn("Data Logger").clickOn("Next");
        ComboBox<Device> devices = lookup("#devicesComboBox").queryComboBox();
        interact(() -> devices.getSelectionModel().select(0));
    }

    private DLConfigurationController openWizard() {
        // The screen is opened only when it isn't already shown, so openWizard can be called again
        // in the same test after the wizard has closed.
        if (!lookup((Node node) -> node instanceof LMDataLoggerController).tryQuery().isPresent()) {
            openDataLogger();
        }
        clickOn("Configuration");
        return showing(DLConfigurationController.class);
    }

    private DLConfigurationController openLoadProfile() {
        DLConfigurationController wizard = openWizard();
        // Three Next clicks lead from the first page to the load profile page.
        clickOn("#btnNext").clickOn("#btnNext").clickOn("#btnNext");
        return wizard;
    }

    private ProfileSubParameterController openSubParameters() {
        clickOn("Sub parameters");
        return showing(ProfileSubParameterController.class);
    }

    /** Edits one cell through its own editor and commits it with the editor's action, as Enter does. */
    /** Adds a row with the Add button in parent and fills its first two columns. */
    private void addRow(Parent parent, TableView<?> table, int row, String first, String second) {
        // Add appends a row, and the caller passes its index, which equals the table's size before
        // the click.
        clickOn(from(parent).lookup("Add").queryButton());
        editCell(table, row, 0, first);
        editCell(table, row, 1, second);
    }

    private void editCell(TableView<?> table, int row, int column, String value) {
        TextField editor = openEditor(table, row, column, value);
        interact(() -> editor.fireEvent(new ActionEvent()));
    }

    /** Commits the edit as a person does: Enter held for a moment, then released. */
    private void editCellWithEnterKey(TableView<?> table, int row, int column, String value) {
        openEditor(table, row, column, value);
        press(KeyCode.ENTER).sleep(100).release(KeyCode.ENTER);
    }

    /** Opens a combo-box cell and picks one of its entries. */
    private void chooseInCell(TableView<Object> table, int column, String entry) {
        // Only row 0 is edited; the cell shows a combo box as its editor, and the entry is picked
        // by clicking the list cell with that text.
        interact(() -> table.edit(0, table.getColumns().get(column)));
        ComboBox<?> comboBox = from(table).lookup(".combo-box").queryComboBox();
        clickOn(comboBox).clickOn((Node node) -> node instanceof ListCell && entry.equals(((ListCell<?>) node).getText()));
    }

    @SuppressWarnings("unchecked")
    private TextField openEditor(TableView<?> anyTable, int row, int column, String value) {
        // The cast lets table.edit take a column of the table's unknown row type.
        TableView<Object> table = (TableView<Object>) anyTable;
        interact(() -> table.edit(row, table.getColumns().get(column)));
        // Expects a single TextField inside the table, which is the editor just opened.
        TextField editor = from(table).lookup((Node node) -> node instanceof TextField).query();
        interact(() -> editor.setText(value));
        return editor;
    }

    private JsonObject stored() throws IOException {
        try (Reader reader = new FileReader(new File(WORK, "devices"))) {
            // The devices file is a JSON array; the configurations of its second device are
            // returned.
            return new JsonParser().parse(reader).getAsJsonArray().get(1).getAsJsonObject().getAsJsonObject("configurations");
        }
    }

    private JsonObject subParameters() throws IOException {
        return stored().getAsJsonObject("load_profile_parameter").getAsJsonObject("subParameters");
    }
}
