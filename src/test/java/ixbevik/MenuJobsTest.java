/*
 * Exercises the Help and Settings menus through the UI and checks both the shown dialogs and what
 * they leave behind: the updater ini file in WORK, the user preferences, the log4j root level and
 * the language files. The tests share WORK and the preferences and run in the given order. Test 3
 * reopens the dialog to see the state it wrote, and test 4 deletes that ini file to reach the
 * missing-file alert.
 */
package ixbevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.ini4j.Wini;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of the menus. The language change, which ends the program, runs last (see
 * exitStatusOf); Close has a class of its own for the same reason.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuJobsTest extends FxTestSupport {

    @Test
    @Order(1)
    void aboutShowsTheVersions() {
        clickOn("Help").clickOn("About");
        // About shows three versions: the program's 1.2.0 after the translated Version text, the
        // device version 1.0.0 and the language file version 1.
        assertEquals(text("Version") + " 1.2.0", lookup("#versionLabel").queryLabeled().getText());
        assertEquals("1.0.0", lookup("#deviceVersion").queryLabeled().getText());
        assertEquals("1", lookup("#languageFile").queryLabeled().getText());
    }

    @Test
    @Order(2)
    void releaseNotesShowEveryEntry() {
        clickOn("Help").clickOn("Release Notes");
        assertEquals("Version No : 1.2.0", lookup("#versionNo").queryLabeled().getText());
        assertTrue(lookup("#releaseDate").queryLabeled().getText().startsWith("Release Date : "));
        // The vbox must hold six entries, one of which is the numbered "3.Update All" line.
        assertEquals(6, lookup("#vbox").queryAs(VBox.class).getChildren().size());
        assertTrue(lookup("3.Update All").tryQuery().isPresent());
    }

    @Test
    @Order(3)
    void updaterSettingsAreWrittenAndShownAgain() throws Exception {
        clickOn("Settings").clickOn("Update Settings");
        UpdaterSettings dialog = showing(UpdaterSettings.class);
        assertTrue(from(dialog).lookup("#updaterSwitch").queryAs(ToggleButton.class).isSelected());
        clickOn(from(dialog).lookup("#chkboxSilentUpdater").queryAs(CheckBox.class));
        // Checking the silent box writes the command line at once, so the file is read again right
        // after the click.
        File ini = new File(WORK, "marc Configuration Utility Updater.ini");
        assertEquals("/silent", new Wini(ini).get("General", "DefaultCommandLine"));
        // Turning the updater off replaces the command line with the disable policy and moves the
        // previous "/silent" value to the BKP key.
        clickOn(from(dialog).lookup("#updaterSwitch").queryAs(ToggleButton.class));
        Wini stored = new Wini(ini);
        assertEquals("/set autoupdatepolicy Disable", stored.get("General", "DefaultCommandLine"));
        assertEquals("/silent", stored.get("General", "BKP"));
        interact(() -> dialog.getScene().getWindow().hide());

        // A reopened dialog rebuilds its state from the file: the switch is off, the silent box is
        // checked but disabled, and the status label reports the updater as disabled.
        clickOn("Settings").clickOn("Update Settings");
        UpdaterSettings reopened = showing(UpdaterSettings.class);
        assertFalse(from(reopened).lookup("#updaterSwitch").queryAs(ToggleButton.class).isSelected());
        CheckBox silent = from(reopened).lookup("#chkboxSilentUpdater").queryAs(CheckBox.class);
        assertTrue(silent.isSelected() && silent.isDisabled());
        assertEquals(text("marc_Configuration_Utility_Update_Disabled"), from(reopened).lookup("#lblUpdaterStatus").queryLabeled().getText());
    }

    @Test
    @Order(4)
    void updaterSettingsWithoutTheirFileShowAnAlert() {
        // With no ini file, flipping the switch shows an alert that ends with WORK's path and
        // leaves the switch off.
        new File(WORK, "marc Configuration Utility Updater.ini").delete();
        clickOn("Settings").clickOn("Update Settings");
        clickOn("#updaterSwitch");
        assertEquals(text("update_settings_alert_message") + WORK.getAbsolutePath(), closeAlert());
        assertFalse(lookup("#updaterSwitch").queryAs(ToggleButton.class).isSelected());
    }

    @Test
    @Order(5)
    void loggingLevelIsStoredAppliedAndShownAtTheNextStart() throws Exception {
        // The choice is stored in lowercase at once, but the root level changes asynchronously,
        // hence the waits.
        clickOn("Settings").clickOn("Logging").clickOn("DEBUG");
        assertEquals("debug", App.getUserPreference().get("log_level", null));
        waitUntil(() -> LogManager.getRootLogger().getLevel() == Level.DEBUG);
        clickOn("Settings").clickOn("Logging").clickOn("INFO");
        waitUntil(() -> LogManager.getRootLogger().getLevel() == Level.INFO);

        // Storing "debug" and starting a new app checks that the menu is built from the
        // preference: in the second menu, the third item is the Logging submenu, and its second
        // radio item must be selected.
        App.getUserPreference().put("log_level", "debug");
        Stage restarted = startApp();
        MenuBar menuBar = from(restarted.getScene().getRoot()).lookup(".menu-bar").queryAs(MenuBar.class);
        Menu logging = (Menu) menuBar.getMenus().get(1).getItems().get(2);
        assertTrue(((RadioMenuItem) logging.getItems().get(1)).isSelected());
    }

    @Test
    @Order(6)
    void languageDialogListsLanguagesAndAsksForOne() throws Exception {
        // The French properties file makes French appear next to English in the list.
        Files.writeString(new File(WORK, "language/lang_fr.properties").toPath(), "File=Fichier\n");
        clickOn("Settings").clickOn("Language");
        ComboBox<String> languages = lookup("#cmbSelectedLanguage").queryComboBox();
        assertTrue(languages.getItems().containsAll(List.of("English", "French")));
        clickOn("Submit");
        assertEquals(text("Please_select_Language"), closeAlert());

        // Unlike the next test, no language.properties is prepared here; confirming French is
        // expected to end in an alert and leave the language preference unset, after which Cancel
        // closes the dialog.
        interact(() -> languages.getSelectionModel().select("French"));
        clickOn("Submit");
        DialogPane again = waitFor(".dialog-pane", DialogPane.class);
        interact(((Button) again.lookupButton(ButtonType.OK))::fire);
        assertFalse(closeAlert().isEmpty());
        assertEquals(null, App.getUserPreference().get("language", null));
        clickOn("Cancel");
        assertFalse(languages.getScene().getWindow().isShowing());
    }

    @Test
    @Order(7)
    void chosenLanguageIsWrittenAndTheProgramEnds() throws Exception {
        Files.writeString(new File(WORK, "language/lang_fr.properties").toPath(), "File=Fichier\n");
        // This file under WORK is created with "language=en" beforehand so the test can see the
        // chosen code written into it.
        File properties = new File(WORK, "src/main/resources/resources/language.properties");
        properties.getParentFile().mkdirs();
        Files.writeString(properties.toPath(), "language=en\n");
        clickOn("Settings").clickOn("Language");
        ComboBox<String> languages = lookup("#cmbSelectedLanguage").queryComboBox();
        interact(() -> languages.getSelectionModel().select("French"));
        clickOn("Submit");
        DialogPane confirmation = waitFor(".dialog-pane", DialogPane.class);
        // Confirming ends the program; exitStatusOf runs the action and returns its exit status,
        // which must be 0, and then the file and the preference must both show French.
        assertEquals(0, exitStatusOf(((Button) confirmation.lookupButton(ButtonType.OK))::fire));
        assertTrue(Files.readString(properties.toPath()).contains("language=fr"));
        assertEquals("French", App.getUserPreference().get("language", null));
    }
}
