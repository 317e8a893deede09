/*
 * Reads the archive named zipName in zipDir entry by entry and writes each one under unzipDir at
 * its relative path, creating folders for directory entries and copying file entries' bytes.
 */
package ixbevik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Extracts every entry of zipDir/zipName under unzipDir, keeping the entries' folders.
 */
public class FileUnzipper {

    private final String zipDir;
    private final String zipName;
    private final String unzipDir;

    public FileUnzipper(String zipDir, String zipName, String unzipDir) {
        this.zipDir = zipDir;
        this.zipName = zipName;
        this.unzipDir = unzipDir;
    }

    public void unzip() throws IOException {
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(new File(zipDir, zipName)))) {
            ZipEntry entry;
            // getNextEntry positions the single stream at the next entry's data and returns null
            // after the last, which ends the loop.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(unzipDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // copyToFile leaves the zip stream open, unlike copyInputStreamToFile, so the
                    // loop can go on to read the next entry; an existing file at the path is
                    // overwritten.
                    FileUtils.copyToFile(zipInputStream, file);
                }
            }
        }
    }
}
