/*
 * Controller for a window where the user picks the application's language. On load, it scans a
 * "language" folder under the working directory. It turns the code in each file name into a
 * display name using a built-in code-to-name table, then fills the combo box with those names. On
 * submit, it maps the chosen name back to a code, asks for confirmation, writes the code into a
 * properties file, saves the name in user preferences and exits the application. The code-to-name
 * map is shared state: getLanguageNameFromKey fills it, SubmitButtonAction reads it, and the
 * cancel and close handlers empty it.
 */
package ixbevik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.AnchorPane;

import ixbevik.util.LanguageLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LanguageSetting implements Initializable{

	@FXML
	private AnchorPane anchorPane;
	@FXML
	private Button btnclose;
	
	@FXML
	private ComboBox<String> cmbSelectedLanguage;
	
	private final Logger log = LogManager.getLogger(LanguageSetting.class);
	
	/**
	 * This is a field rather than a local because the forEach lambda in SubmitButtonAction assigns
	 * it, and a Java lambda may only read effectively final locals. Empty means no code has
	 * matched yet in the current submit.
	 */
	String selectedLanguageKey="";
	/**
	 * Maps a language code to its display name. A repeated key keeps the last value put, and
	 * several codes may share one name.
	 */
	private HashMap<String,String> langCodeAndFullformMap = new HashMap<>();
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		log.info("In Language setting class");
		// Both the scanned folder and the properties file written on submit are resolved against
		// the process's working directory, not against the class path.
		String currentDir = System.getProperty("user.dir");
		
		String folderPath = currentDir +File.separator+"language";
		File folder = new File(folderPath);
		log.info(folder.getAbsolutePath());
		ArrayList<String> list = new ArrayList<>();
		// When the folder is missing, the combo box stays empty and the stored preference is not
		// applied.
		if(folder.exists()) {
			// The listing order is not specified, so the combo box order follows whatever order
			// the file system returns.
			File[] listOfFiles  = folder.listFiles();
			for(File f: listOfFiles) {
				String tempLanFileNameStr = f.getName();
				// language files are named <prefix>_<code>.<extension>
				if(tempLanFileNameStr.contains("_") && tempLanFileNameStr.contains(".")) {
					// For example, "ui_fr.properties" splits on "_" into "ui" and "fr.properties",
					// and element 1 then splits on "." to give "fr". With "ui_zh_tw.properties",
					// element 1 is "zh", so only the text between the first and second underscore
					// is used.
					String tempLanStr = tempLanFileNameStr.split("_")[1].split("\\.")[0];
					// A code with no entry in the map yields "", which is not offered.
					String languageName = getLanguageNameFromKey(tempLanStr.trim());
					// Two files whose codes share a name, such as zh-tw and closed-zh-tw, each add
					// that name, so it can appear twice in the list.
					if(!languageName.isEmpty()) {
						list.add(languageName);
					}
				}
				
			}	
			
			System.out.println("List-> "+list.size());
			cmbSelectedLanguage.getItems().addAll(list);
			// The stored preference is a display name, not a code, because SubmitButtonAction
			// stores the selected item. With none stored, no value is selected.
			cmbSelectedLanguage.setValue(App.getUserPreference().get("language", null));
		}else{
			log.info("Language folder not found");
		}

	}

	@FXML
	void SubmitButtonAction(ActionEvent event) {
		log.info("Submit Language btn");
		log.info(cmbSelectedLanguage.getSelectionModel().getSelectedItem());
		// With nothing selected, only the localized error alert is shown.
		if(cmbSelectedLanguage.getSelectionModel().getSelectedItem() != null) {
			Preferences prefs = App.getUserPreference();
			String selectedLanguage = cmbSelectedLanguage.getSelectionModel().getSelectedItem();
			// Resetting matters because a previous submit whose dialog was cancelled leaves the
			// key set. Without this, the guard below would skip every entry and no dialog would
			// appear.
			selectedLanguageKey = "";
			// Reverse lookup from display name to code. It depends on the map having been filled
			// during initialize. If it is empty, no dialog appears and nothing is changed.
			langCodeAndFullformMap.forEach((langCode,language) -> {
				// Several codes share one name; for example, "closed-zh-tw" and "zh-tw" both map
				// to "Traditional Chinese". HashMap order decides which one is offered; the dialog is
				// shown once.
				if(language.equals(selectedLanguage.trim()) && selectedLanguageKey.isEmpty()) {
					// The key is set before the dialog, so later entries with the same name are
					// skipped even if the user cancels or the write fails.
					selectedLanguageKey=langCode;
					try {
						Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
						alert.setTitle("MARC");
						// Setting the owner ties the dialog to the settings window. This needs
						// anchorPane to be in a scene that has a window.
						alert.initOwner(anchorPane.getScene().getWindow());
						alert.setHeaderText(LanguageLoader.getResourceBundle().getString("Language_Setting"));
						alert.setContentText(LanguageLoader.getResourceBundle().getString("Please_press_ok_to_restart_marc_Configuration_Utility_in_selected_language"));
						// showAndWait blocks this handler until the dialog closes. Any answer
						// other than OK writes nothing and changes no preference.
						Optional<ButtonType> result = alert.showAndWait();
					if(result.get()==ButtonType.OK) {
						 
						 Properties languageProperties = new Properties();
						 // This path is relative, so it resolves against the working directory,
						 // the same base used for the language folder.
						 File file = new File("./src/main/resources/resources/language.properties");
						 
							log.info("File:{} ",file.exists());
						 InputStream inputStream = new FileInputStream(file);
						 	
						 // Loading the existing file first keeps every other key in it; only
						 // "language" is replaced below.
						 languageProperties.load(inputStream);
						 log.info("Old Language: {} ",languageProperties.getProperty("language"));
						 
						languageProperties.setProperty("language", selectedLanguageKey);
						log.info("Language Changed: {}",languageProperties.getProperty("language"));
						
						// Opening a FileOutputStream truncates the file immediately, which is safe
						// only because the read above has already finished. store with null
						// comments writes the loaded keys plus a single date comment line.
						OutputStream out = new FileOutputStream(file);
						languageProperties.store(out,null);
						
						 // These closes run only on success; an exception from load or store skips
						 // them.
						 out.close();
						 inputStream.close();
						 // The preference is saved only once the properties file holds the new language.
						 prefs.put("language", selectedLanguage);
						 // Platform.exit stops the JavaFX toolkit and System.exit(0) ends the JVM,
						 // so the lambda never returns on this path. The new code is read only
						 // when the program starts again.
						 Platform.exit();
						 System.exit(0);
					}
				} catch (IOException e) {
					e.printStackTrace();
					log.error(e.getLocalizedMessage());
					ixbevik.util.UIUtils.showAlert(Alert.AlertType.ERROR, e.getLocalizedMessage()).showAndWait();
				}
				}
				
			});
			
		}else {
			// The message comes from the current resource bundle, so it appears in the language
			// already in use.
			ixbevik.util.UIUtils.showAlert(Alert.AlertType.ERROR, LanguageLoader.getResourceBundle().getString("Please_select_Language")).showAndWait();
		}
	}

	@FXML
	void CancleButtonAction(ActionEvent event) {
		// Emptying the map means a later submit through this same controller matches nothing until
		// getLanguageNameFromKey runs again.
		langCodeAndFullformMap.clear();
		anchorPane.getScene().getWindow().hide();
	}

	@FXML
	void CloseButonAction(ActionEvent event) {
		// This behaves the same as CancleButtonAction: it empties the shared map and hides the
		// window without writing anything.
		langCodeAndFullformMap.clear();
		anchorPane.getScene().getWindow().hide();
	}
	

	/**
	 * The whole table is put again on every call, once per matching file during initialize.
	 * Repeated puts of the same pairs leave the map unchanged. An unknown key returns "". The
	 * match is exact and case-sensitive, so "FR" finds nothing; callers trim the key first.
	 */
	public String getLanguageNameFromKey(String key) {
		langCodeAndFullformMap.put("aa", "Afar");
		langCodeAndFullformMap.put("ab", "Abkhazian");
		langCodeAndFullformMap.put("af", "Afrikaans");
		langCodeAndFullformMap.put("ak", "Akan");
		langCodeAndFullformMap.put("als", "Alemannic");
		langCodeAndFullformMap.put("am", "Amharic");
		langCodeAndFullformMap.put("an", "Aragonese");
		langCodeAndFullformMap.put("ang", "Angal");
		// "ang" is put twice and the second value replaces the first, so "ang" yields "Anglo-Saxon
		// / Old English".
		langCodeAndFullformMap.put("ang", "Anglo-Saxon / Old English");
		langCodeAndFullformMap.put("ar", "Arabic");
		langCodeAndFullformMap.put("arc", "Aramaic");
		langCodeAndFullformMap.put("as", "Assamese");
		langCodeAndFullformMap.put("ast", "Asturian");
		langCodeAndFullformMap.put("av", "Avar");
		langCodeAndFullformMap.put("awa", "Awadhi");
		langCodeAndFullformMap.put("ay", "Aymara");
		langCodeAndFullformMap.put("az", "Azerbaijani");
		langCodeAndFullformMap.put("ba", "Bashkir");
		langCodeAndFullformMap.put("bar", "Bavarian");
		langCodeAndFullformMap.put("bat-smg", "Samogitian");
		langCodeAndFullformMap.put("bcl", "Bikol");
		langCodeAndFullformMap.put("be", "Belarusian");
		langCodeAndFullformMap.put("be-x-old", "Belarusian (Tara\u0161kievica)");
		langCodeAndFullformMap.put("bg", "Bulgarian");
		langCodeAndFullformMap.put("bh", "Bihari");
		langCodeAndFullformMap.put("bi", "Bislama");
		langCodeAndFullformMap.put("bm", "Bambara");
		langCodeAndFullformMap.put("bn", "Bengali");
		langCodeAndFullformMap.put("bo", "Tibetan");
		langCodeAndFullformMap.put("bpy", "Bishnupriya Manipuri");
		langCodeAndFullformMap.put("br", "Breton");
		langCodeAndFullformMap.put("bs", "Bosnian");
		langCodeAndFullformMap.put("bug", "Buginese");
		langCodeAndFullformMap.put("bxr", "Buriat (Russia)");
		langCodeAndFullformMap.put("ca", "Catalan");
		langCodeAndFullformMap.put("cdo", "Min Dong Chinese");
		langCodeAndFullformMap.put("ce", "Chechen");
		langCodeAndFullformMap.put("ceb", "Cebuano");
		langCodeAndFullformMap.put("ch", "Chamorro");
		langCodeAndFullformMap.put("cho", "Choctaw");
		langCodeAndFullformMap.put("chr", "Cherokee");
		langCodeAndFullformMap.put("chy", "Cheyenne");
		langCodeAndFullformMap.put("co", "Corsican");
		langCodeAndFullformMap.put("cr", "Cree");
		langCodeAndFullformMap.put("cs", "Czech");
		langCodeAndFullformMap.put("csb", "Kashubian");
		langCodeAndFullformMap.put("cu", "Old Church Slavonic / Old Bulgarian");
		langCodeAndFullformMap.put("cv", "Chuvash");
		langCodeAndFullformMap.put("cy", "Welsh");
		langCodeAndFullformMap.put("da", "Danish");
		langCodeAndFullformMap.put("de", "German");
		langCodeAndFullformMap.put("diq", "Dimli");
		langCodeAndFullformMap.put("dsb", "Lower Sorbian");
		langCodeAndFullformMap.put("dv", "Divehi");
		langCodeAndFullformMap.put("dz", "Dzongkha");
		langCodeAndFullformMap.put("ee", "Ewe");
		langCodeAndFullformMap.put("el", "Greek");
		langCodeAndFullformMap.put("en", "English");
		langCodeAndFullformMap.put("eo", "Esperanto");
		langCodeAndFullformMap.put("es", "Spanish");
		langCodeAndFullformMap.put("et", "Estonian");
		langCodeAndFullformMap.put("eu", "Basque");
		langCodeAndFullformMap.put("ext", "Extremaduran");
		langCodeAndFullformMap.put("fa", "Persian");
		langCodeAndFullformMap.put("ff", "Peul");
		langCodeAndFullformMap.put("fi", "Finnish");
		langCodeAndFullformMap.put("fiu-vro", "V\u00f5ro");
		langCodeAndFullformMap.put("fj", "Fijian");
		langCodeAndFullformMap.put("fo", "Faroese");
		langCodeAndFullformMap.put("fr", "French");
		langCodeAndFullformMap.put("frp", "Arpitan / Franco-Proven\u00e7al");
		langCodeAndFullformMap.put("fur", "Friulian");
		langCodeAndFullformMap.put("fy", "West Frisian");
		langCodeAndFullformMap.put("ga", "Irish");
		langCodeAndFullformMap.put("gan", "Gan Chinese");
		langCodeAndFullformMap.put("gbm", "Garhwali");
		langCodeAndFullformMap.put("gd", "Scottish Gaelic");
		langCodeAndFullformMap.put("gil", "Gilbertese");
		langCodeAndFullformMap.put("gl", "Galician");
		langCodeAndFullformMap.put("gn", "Guarani");
		langCodeAndFullformMap.put("got", "Gothic");
		langCodeAndFullformMap.put("gu", "Gujarati");
		langCodeAndFullformMap.put("gv", "Manx");
		langCodeAndFullformMap.put("ha", "Hausa");
		langCodeAndFullformMap.put("hak", "Hakka Chinese");
		langCodeAndFullformMap.put("haw", "Hawaiian");
		langCodeAndFullformMap.put("he", "Hebrew");
		langCodeAndFullformMap.put("hi", "Hindi");
		langCodeAndFullformMap.put("ho", "Hiri Motu");
		langCodeAndFullformMap.put("hr", "Croatian");
		langCodeAndFullformMap.put("ht", "Haitian");
		langCodeAndFullformMap.put("hu", "Hungarian");
		langCodeAndFullformMap.put("hy", "Armenian");
		langCodeAndFullformMap.put("hz", "Herero");
		langCodeAndFullformMap.put("ia", "Interlingua");
		langCodeAndFullformMap.put("id", "Indonesian");
		langCodeAndFullformMap.put("ie", "Interlingue");
		langCodeAndFullformMap.put("ig", "Igbo");
		langCodeAndFullformMap.put("ii", "Sichuan Yi");
		langCodeAndFullformMap.put("ik", "Inupiak");
		langCodeAndFullformMap.put("ilo", "Ilokano");
		langCodeAndFullformMap.put("inh", "Ingush");
		langCodeAndFullformMap.put("io", "Ido");
		langCodeAndFullformMap.put("is", "Icelandic");
		langCodeAndFullformMap.put("it", "Italian");
		langCodeAndFullformMap.put("iu", "Inuktitut");
		langCodeAndFullformMap.put("ja", "Japanese");
		langCodeAndFullformMap.put("jbo", "Lojban");
		langCodeAndFullformMap.put("jv", "Javanese");
		langCodeAndFullformMap.put("ka", "Georgian");
		langCodeAndFullformMap.put("kg", "Kongo");
		langCodeAndFullformMap.put("ki", "Kikuyu");
		langCodeAndFullformMap.put("kj", "Kuanyama");
		langCodeAndFullformMap.put("kk", "Kazakh");
		langCodeAndFullformMap.put("kl", "Greenlandic");
		langCodeAndFullformMap.put("km", "Cambodian");
		langCodeAndFullformMap.put("kn", "Kannada");
		langCodeAndFullformMap.put("khw", "Khowar");
		langCodeAndFullformMap.put("ko", "Korean");
		langCodeAndFullformMap.put("kr", "Kanuri");
		langCodeAndFullformMap.put("ks", "Kashmiri");
		langCodeAndFullformMap.put("ksh", "Ripuarian");
		langCodeAndFullformMap.put("ku", "Kurdish");
		langCodeAndFullformMap.put("kv", "Komi");
		langCodeAndFullformMap.put("kw", "Cornish");
		langCodeAndFullformMap.put("ky", "Kirghiz");
		langCodeAndFullformMap.put("la", "Latin");
		langCodeAndFullformMap.put("lad", "Ladino / Judeo-Spanish");
		langCodeAndFullformMap.put("lan", "Lango");
		langCodeAndFullformMap.put("lb", "Luxembourgish");
		langCodeAndFullformMap.put("lg", "Ganda");
		langCodeAndFullformMap.put("li", "Limburgian");
		langCodeAndFullformMap.put("lij", "Ligurian");
		langCodeAndFullformMap.put("lmo", "Lombard");
		langCodeAndFullformMap.put("ln", "Lingala");
		langCodeAndFullformMap.put("lo", "Laotian");
		langCodeAndFullformMap.put("lzz", "Laz");
		langCodeAndFullformMap.put("lt", "Lithuanian");
		langCodeAndFullformMap.put("lv", "Latvian");
		langCodeAndFullformMap.put("map-bms", "Banyumasan");
		langCodeAndFullformMap.put("mg", "Malagasy");
		langCodeAndFullformMap.put("man", "Mandarin");
		langCodeAndFullformMap.put("mh", "Marshallese");
		langCodeAndFullformMap.put("mi", "Maori");
		langCodeAndFullformMap.put("min", "Minangkabau");
		langCodeAndFullformMap.put("mk", "Macedonian");
		langCodeAndFullformMap.put("ml", "Malayalam");
		langCodeAndFullformMap.put("mn", "Mongolian");
		langCodeAndFullformMap.put("mo", "Moldovan");
		langCodeAndFullformMap.put("mr", "Marathi");
		langCodeAndFullformMap.put("ms", "Malay");
		langCodeAndFullformMap.put("mt", "Maltese");
		langCodeAndFullformMap.put("mus", "Creek / Muskogee");
		langCodeAndFullformMap.put("mwl", "Mirandese");
		langCodeAndFullformMap.put("my", "Burmese");
		langCodeAndFullformMap.put("na", "Nauruan");
		langCodeAndFullformMap.put("nah", "Nahuatl");
		langCodeAndFullformMap.put("nap", "Neapolitan");
		langCodeAndFullformMap.put("nd", "North Ndebele");
		langCodeAndFullformMap.put("nds", "Low German / Low Saxon");
		langCodeAndFullformMap.put("nds-nl", "Dutch Low Saxon");
		langCodeAndFullformMap.put("ne", "Nepali");
		langCodeAndFullformMap.put("new", "Newar");
		langCodeAndFullformMap.put("ng", "Ndonga");
		langCodeAndFullformMap.put("nl", "Dutch");
		langCodeAndFullformMap.put("nn", "Norwegian Nynorsk");
		langCodeAndFullformMap.put("no", "Norwegian");
		langCodeAndFullformMap.put("nr", "South Ndebele");
		langCodeAndFullformMap.put("nso", "Northern Sotho");
		langCodeAndFullformMap.put("nrm", "Norman");
		langCodeAndFullformMap.put("nv", "Navajo");
		langCodeAndFullformMap.put("ny", "Chichewa");
		langCodeAndFullformMap.put("oc", "Occitan");
		langCodeAndFullformMap.put("oj", "Ojibwa");
		langCodeAndFullformMap.put("om", "Oromo");
		langCodeAndFullformMap.put("or", "Oriya");
		langCodeAndFullformMap.put("os", "Ossetian / Ossetic");
		langCodeAndFullformMap.put("pa", "Panjabi / Punjabi");
		langCodeAndFullformMap.put("pag", "Pangasinan");
		langCodeAndFullformMap.put("pam", "Kapampangan");
		langCodeAndFullformMap.put("pap", "Papiamentu");
		langCodeAndFullformMap.put("pdc", "Pennsylvania German");
		langCodeAndFullformMap.put("pi", "Pali");
		langCodeAndFullformMap.put("pih", "Norfolk");
		langCodeAndFullformMap.put("pl", "Polish");
		langCodeAndFullformMap.put("pms", "Piedmontese");
		langCodeAndFullformMap.put("ps", "Pashto");
		langCodeAndFullformMap.put("pt", "Portuguese");
		langCodeAndFullformMap.put("qu", "Quechua");
		langCodeAndFullformMap.put("rm", "Raeto Romance");
		langCodeAndFullformMap.put("rmy", "Romani");
		langCodeAndFullformMap.put("rn", "Kirundi");
		langCodeAndFullformMap.put("ro", "Romanian");
		langCodeAndFullformMap.put("roa-rup", "Aromanian");
		langCodeAndFullformMap.put("ru", "Russian");
		langCodeAndFullformMap.put("rw", "Rwandi");
		langCodeAndFullformMap.put("sa", "Sanskrit");
		langCodeAndFullformMap.put("sc", "Sardinian");
		langCodeAndFullformMap.put("scn", "Sicilian");
		langCodeAndFullformMap.put("sco", "Scots");
		langCodeAndFullformMap.put("sd", "Sindhi");
		langCodeAndFullformMap.put("se", "Northern Sami");
		langCodeAndFullformMap.put("sg", "Sango");
		langCodeAndFullformMap.put("sh", "Serbo-Croatian");
		langCodeAndFullformMap.put("si", "Sinhalese");
		langCodeAndFullformMap.put("simple", "Simple English");
		langCodeAndFullformMap.put("sk", "Slovak");
		langCodeAndFullformMap.put("sl", "Slovenian");
		langCodeAndFullformMap.put("sm", "Samoan");
		langCodeAndFullformMap.put("sn", "Shona");
		langCodeAndFullformMap.put("so", "Somalia");
		langCodeAndFullformMap.put("sq", "Albanian");
		langCodeAndFullformMap.put("sr", "Serbian");
		langCodeAndFullformMap.put("ss", "Swati");
		langCodeAndFullformMap.put("st", "Southern Sotho");
		langCodeAndFullformMap.put("su", "Sundanese");
		langCodeAndFullformMap.put("sv", "Swedish");
		langCodeAndFullformMap.put("sw", "Swahili");
		langCodeAndFullformMap.put("ta", "Tamil");
		langCodeAndFullformMap.put("te", "Telugu");
		langCodeAndFullformMap.put("tet", "Tetum");
		langCodeAndFullformMap.put("tg", "Tajik");
		langCodeAndFullformMap.put("th", "Thai");
		langCodeAndFullformMap.put("ti", "Tigrinya");
		langCodeAndFullformMap.put("tk", "Turkmen");
		langCodeAndFullformMap.put("tl", "Tagalog");
		langCodeAndFullformMap.put("tlh", "Klingon");
		langCodeAndFullformMap.put("tn", "Tswana");
		langCodeAndFullformMap.put("to", "Tonga");
		langCodeAndFullformMap.put("tpi", "Tok Pisin");
		langCodeAndFullformMap.put("tr", "Turkish");
		langCodeAndFullformMap.put("ts", "Tsonga");
		langCodeAndFullformMap.put("tt", "Tatar");
		langCodeAndFullformMap.put("tum", "Tumbuka");
		langCodeAndFullformMap.put("tw", "Twi");
		langCodeAndFullformMap.put("ty", "Tahitian");
		langCodeAndFullformMap.put("udm", "Udmurt");
		langCodeAndFullformMap.put("ug", "Uyghur");
		langCodeAndFullformMap.put("uk", "Ukrainian");
		langCodeAndFullformMap.put("ur", "Urdu");
		langCodeAndFullformMap.put("uz", "Uzbek");
		langCodeAndFullformMap.put("ve", "Venda");
		langCodeAndFullformMap.put("vi", "Vietnamese");
		langCodeAndFullformMap.put("vec", "Venetian");
		langCodeAndFullformMap.put("vls", "West Flemish");
		langCodeAndFullformMap.put("vo", "Volap\u00fck");
		langCodeAndFullformMap.put("wa", "Walloon");
		langCodeAndFullformMap.put("war", "Waray / Samar-Leyte Visayan");
		langCodeAndFullformMap.put("wo", "Wolof");
		langCodeAndFullformMap.put("xal", "Kalmyk");
		langCodeAndFullformMap.put("xh", "Xhosa");
		langCodeAndFullformMap.put("xmf", "Megrelian");
		langCodeAndFullformMap.put("yi", "Yiddish");
		langCodeAndFullformMap.put("yo", "Yoruba");
		langCodeAndFullformMap.put("za", "Zhuang");
		langCodeAndFullformMap.put("zh", "Chinese");
		langCodeAndFullformMap.put("zh-classical", "Classical Chinese");
		langCodeAndFullformMap.put("zh-min-nan", "Minnan");
		langCodeAndFullformMap.put("zh-yue", "Cantonese");
		langCodeAndFullformMap.put("zu", "Zulu");
		// Its value is empty, so a lookup of this key returns "", and initialize skips it just
		// like an unknown code.
		langCodeAndFullformMap.put("Old projects", "");
		langCodeAndFullformMap.put("closed-zh-tw", "Traditional Chinese");
		langCodeAndFullformMap.put("nb", "Norwegian Bokm\u00e5l");
		langCodeAndFullformMap.put("zh-tw", "Traditional Chinese");
		langCodeAndFullformMap.put("tokipona", "tokipona");

		// containsKey and get are both needed only to tell a missing key apart, which returns ""
		// instead of null, so callers can call isEmpty safely.
		if(langCodeAndFullformMap.containsKey(key)) {
			return langCodeAndFullformMap.get(key);
		}
		return "";
	}

}
