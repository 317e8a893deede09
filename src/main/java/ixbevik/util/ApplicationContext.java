/*
 * Keeps a single shared instance that holds the version strings and update flag set at start, and
 * the devices JSON array that screens such as the Data Logger screen load and read.
 */
package ixbevik.util;

import com.google.gson.JsonArray;

import java.io.File;

/**
 * Application-wide state: the versions read at start and the devices array that the screens read
 * and the Data Logger dialogs edit in place before writing it back.
 */
public class ApplicationContext {

    /**
     * Created eagerly when the class initialises, and the constructor is private, so getInstance
     * always returns this one object.
     */
    private static final ApplicationContext instance = new ApplicationContext();

    private String productVersion;
    private boolean productIsUpdated;
    private String deviceFileVersion;
    private String languageFileVersion;
    /**
     * Starts as an empty array, so screens iterating it before any devices file is loaded see no
     * devices rather than null.
     */
    private JsonArray deviceJsonArray = new JsonArray();
    private File decryptedDeviceFile;

    private ApplicationContext() {
    }

    public static ApplicationContext getInstance() {
        return instance;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public boolean getProductIsUpdated() {
        return productIsUpdated;
    }

    public void setProductIsUpdated(boolean productIsUpdated) {
        this.productIsUpdated = productIsUpdated;
    }

    public String getDeviceFileVersion() {
        return deviceFileVersion;
    }

    public void setDeviceFileVersion(String deviceFileVersion) {
        this.deviceFileVersion = deviceFileVersion;
    }

    public String getLanguageFileVersion() {
        return languageFileVersion;
    }

    public void setLanguageFileVersion(String languageFileVersion) {
        this.languageFileVersion = languageFileVersion;
    }

    public JsonArray getDeviceJsonArray() {
        return deviceJsonArray;
    }

    /**
     * Replaces the reference: a caller still holding the previous array keeps the old contents,
     * and later getDeviceJsonArray calls return the new one.
     */
    public void setDeviceJsonArray(JsonArray deviceJsonArray) {
        this.deviceJsonArray = deviceJsonArray;
    }

    public void setDecryptedDeviceFile(File decryptedDeviceFile) {
        this.decryptedDeviceFile = decryptedDeviceFile;
    }
}
