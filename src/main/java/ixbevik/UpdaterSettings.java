/*
 * Loads an FXML pane whose toggle switch and silent-mode checkbox read and write update settings
 * in an INI file in the working directory. On initialize, General/DefaultCommandLine decides the
 * state: "/silent" or "/checknow" mean enabled, and anything else means disabled, with the
 * greyed-out checkbox then following General/BKP. Turning the switch off moves the live command
 * line into BKP and writes a disable command; turning it on copies BKP back. The checkbox writes
 * "/silent" or "/checknow" directly. Each change is stored at once, and a failed write shows an
 * alert and puts the control back.
 */
package ixbevik;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;

import ixbevik.util.ApplicationContext;
import ixbevik.util.LanguageLoader;
import ixbevik.util.UIUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;

public class UpdaterSettings extends AnchorPane implements Initializable {

	private final Logger log = LogManager.getLogger(PrimaryController.class);
	private final ApplicationContext context = ApplicationContext.getInstance();

	@FXML
	private ToggleButton updaterSwitch;

	@FXML
	private CheckBox chkboxSilentUpdater;

	@FXML
	private Label lblUpdaterStatus;

	@FXML
	private Label folderPathLabel;

	/**
	 * Static, so the bundle is fetched once when the class loads and shared by all instances.
	 */
	static ResourceBundle bundle = LanguageLoader.getResourceBundle();

	/**
	 * The alert text and folderPathLabel show this same working directory, so the user can find
	 * the file.
	 */
	String marcUpdateFile = System.getProperty("user.dir") + File.separator + "marc Configuration Utility Updater.ini";
	Wini ini;

	public UpdaterSettings() {
		FXMLLoader fxmlLoader = new FXMLLoader(UpdaterSettings.class.getResource("updateSettings.fxml"),
				LanguageLoader.getResourceBundle());
		fxmlLoader.setController(this);
		fxmlLoader.setRoot(this);

		try {
			fxmlLoader.load();
		} catch (IOException e) {
			log.error("error", e);
		}

	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		try {
			ini = new Wini(new File(marcUpdateFile));
			// Wini.get returns null when the section or key is missing, so the equals call below
			// throws and the catch at the end skips the rest, leaving the controls at their FXML
			// defaults.
			String currentSetting = ini.get("General", "DefaultCommandLine");
			if (currentSetting.equals("/silent")) {
				// toggle button ON
				updaterSwitch.selectedProperty().setValue(true);
				chkboxSilentUpdater.selectedProperty().setValue(true);
				chkboxSilentUpdater.setDisable(false);
				lblUpdaterStatus.setText(bundle.getString("marc_Configuration_Utility_Update_Enabled"));
			} else if (currentSetting.equals("/checknow")) {
				updaterSwitch.selectedProperty().setValue(true);
				chkboxSilentUpdater.selectedProperty().setValue(false);
				chkboxSilentUpdater.setDisable(false);
				lblUpdaterStatus.setText(bundle.getString("marc_Configuration_Utility_Update_Enabled"));
			} else {
				// code for INACTIVE switch
				// toggle button OFF
				updaterSwitch.selectedProperty().setValue(false);
				// checkbox state follows the backed-up setting
				String bkpSetting = ini.get("General", "BKP");
				// A BKP value other than the two known ones leaves the checkbox at its FXML
				// default.
				if (bkpSetting.equals("/silent")) {
					chkboxSilentUpdater.selectedProperty().setValue(true);
				} else if (bkpSetting.equals("/checknow")) {
					chkboxSilentUpdater.selectedProperty().setValue(false);
				}
				lblUpdaterStatus.setText(bundle.getString("marc_Configuration_Utility_Update_Disabled"));
				// chkbox Greyout
				chkboxSilentUpdater.setDisable(true);
			}
			// If the Wini could not be built, ini stays null and every later write in the
			// listeners fails into their catch blocks.
			folderPathLabel.setText(System.getProperty("user.dir"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// on switch ON or OFF check
		updaterSwitch.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				try {
					if (newValue) {
						// update the DefaultCommandLine
						ini.put("General", "DefaultCommandLine", ini.get("General", "BKP"));
						// The store writes to the file the Wini was created from.
						ini.store();
						// enable checkbox
						// update label to Enabled
						// check which setting to be used from BKP
						if (ini.get("General", "BKP").equals("/silent")) {
							// Setting the checkbox here can fire its own listener, which rewrites
							// DefaultCommandLine with the same "/silent" or "/checknow" just
							// copied from BKP.
							chkboxSilentUpdater.selectedProperty().setValue(true);
						} else if (ini.get("General", "BKP").equals("/checknow")) {
							chkboxSilentUpdater.selectedProperty().setValue(false);
						}
						chkboxSilentUpdater.setDisable(false);
						lblUpdaterStatus.setText(bundle.getString("marc_Configuration_Utility_Update_Enabled"));
					} else if (!newValue) {
						// update the BKP with clean values
						ini.put("General", "BKP", ini.get("General", "DefaultCommandLine"));
						// clean the DefaultCommandLine
						ini.put("General", "DefaultCommandLine", "/set autoupdatepolicy Disable");
						// BKP is filled before DefaultCommandLine is overwritten, so the live
						// setting survives; for example "/checknow" moves into BKP and comes back
						// when the switch is turned on.
						ini.store();
						// disable the checkbox
						// update the label to Disabled
						// check which setting to be used from BKP
						if (ini.get("General", "BKP").equals("/silent")) {
							chkboxSilentUpdater.selectedProperty().setValue(true);
						} else if (ini.get("General", "BKP").equals("/checknow")) {
							chkboxSilentUpdater.selectedProperty().setValue(false);
						}
						chkboxSilentUpdater.setDisable(true);
						lblUpdaterStatus.setText(bundle.getString("marc_Configuration_Utility_Update_Disabled"));
					}
				} catch (Exception e) {
					// showAndWait blocks until the alert is closed, and only then is the control
					// reverted.
					UIUtils
							.showAlert(Alert.AlertType.ERROR, LanguageLoader.getResourceBundle()
									.getString("update_settings_alert_message") + System.getProperty("user.dir"))
							.showAndWait();
					// revert the switch without re-triggering this listener
					updaterSwitch.selectedProperty().removeListener(this);
					// Only the switch is reverted: puts made before a failed store stay in the
					// in-memory ini.
					updaterSwitch.selectedProperty().setValue(oldValue);
					updaterSwitch.selectedProperty().addListener(this);
					e.printStackTrace();
				}
			}
		});

		// Silent mode or not

		chkboxSilentUpdater.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				try {
					// Each tick or untick replaces DefaultCommandLine and stores the file straight
					// away.
					if (newValue) {
						ini.put("General", "DefaultCommandLine", "/silent");
						ini.store();
					} else if (!newValue) {
						ini.put("General", "DefaultCommandLine", "/checknow");
						ini.store();
					}
				} catch (Exception e) {
					UIUtils
							.showAlert(Alert.AlertType.ERROR, LanguageLoader.getResourceBundle()
									.getString("update_settings_alert_message") + System.getProperty("user.dir"))
							.showAndWait();
					// Detaching the listener keeps the reverted value from being written and
					// failing again.
					chkboxSilentUpdater.selectedProperty().removeListener(this);
					chkboxSilentUpdater.selectedProperty().setValue(oldValue);
					chkboxSilentUpdater.selectedProperty().addListener(this);
					e.printStackTrace();
				}
			}
		});

	}

}
