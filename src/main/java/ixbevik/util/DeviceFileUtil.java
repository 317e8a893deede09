package ixbevik.util;

import com.google.gson.JsonArray;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the program's copies of the files the update server serves, "devices" and "systemmcu", in
 * the working directory. No cipher is applied: the files stay plain JSON, as the server serves
 * them. encrypt stores a downloaded file as the program's copy, and decrypt hands out a temporary
 * copy of it.
 */
public class DeviceFileUtil {

    private static final Logger log = LogManager.getLogger(DeviceFileUtil.class);

    /**
     * Stores the downloaded file under its name without the leading "\", so "\devices" becomes
     * "devices".
     */
    public static void encrypt(File downloadedFile) throws IOException {
        FileUtils.copyFile(downloadedFile, new File(downloadedFile.getName().replace("\\", "")));
    }

    /**
     * Returns a new temporary copy of the stored file; throws when there is none.
     */
    public static File decrypt(String fileName) throws IOException {
        File decryptedFile = File.createTempFile(fileName, ".json");
        decryptedFile.deleteOnExit();
        FileUtils.copyFile(new File(fileName), decryptedFile);
        return decryptedFile;
    }

    /**
     * Writes the array as JSON to path and stores that file as encrypt does.
     */
    public static void updateFile(String path, JsonArray jsonArray) {
        try {
            File file = new File(path);
            FileUtils.writeStringToFile(file, jsonArray.toString(), StandardCharsets.UTF_8);
            encrypt(file);
        } catch (IOException e) {
            log.error("error", e);
        }
    }
}
