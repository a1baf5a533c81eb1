package com.valrorel.gfm_application;

import android.content.ContentResolver;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The global GFM settings: one line "datePattern#timePattern#objectName#operatorName#automaticPurge"
 * in GFM 2.0/files/configs/globalConfigGFM/config.txt of the chosen document tree.
 */
public class GlobalConfigFileGFM {

    DocumentFile file;

    private final ContentResolver contentResolver;

    public GlobalConfigFileGFM(DocumentFile file, ContentResolver contentResolver) {
        this.file = file;
        this.contentResolver = contentResolver;
    }

    /* Returns the five fields; empty names stay as empty strings and the last field is
    "true" or "false" without a line end. A file that cannot be read gives an empty array. */
    public String[] readConfigFile() {
        try (InputStream inputStream = contentResolver.openInputStream(file.getUri())) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line = reader.readLine();
            return line == null ? new String[0] : line.trim().split("#", -1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    /* Replaces the file's content ("wt" truncates) with the given settings. */
    public void writeConfigFile(String datePattern, String timePattern, String objectName,
                                String operatorName, boolean automaticPurge) {
        String text = datePattern + "#" + timePattern + "#" + objectName + "#" + operatorName + "#" + automaticPurge;
        try (OutputStream outputStream = contentResolver.openOutputStream(file.getUri(), "wt")) {
            outputStream.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
