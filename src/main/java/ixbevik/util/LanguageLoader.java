package ixbevik.util;

import java.util.ResourceBundle;

/**
 * Holds the language chosen at start and the bundle read from its file, for every screen.
 */
public class LanguageLoader {

    private static String selectedLanguage;
    private static ResourceBundle resourceBundle;
    private static String bundleName;

    public static void setSelectedLanguage(String selectedLanguage) {
        LanguageLoader.selectedLanguage = selectedLanguage;
    }

    public static ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public static void setResourceBundle(ResourceBundle resourceBundle) {
        LanguageLoader.resourceBundle = resourceBundle;
    }

    public static void setBundleName(String bundleName) {
        LanguageLoader.bundleName = bundleName;
    }
}
