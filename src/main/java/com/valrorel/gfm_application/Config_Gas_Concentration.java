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
 * Keeps two values in one file as "first#second"; the defaults are "2.5" and "50.0".
 */
public class Config_Gas_Concentration {

    DocumentFile file;
    String[] wordsConfig;

    /**
     * Must hold at least two entries before writeConfigFile(index, stringInput) is called with index 1 or 2, because
     * those branches read wordsConfig[1] or wordsConfig[0].
     */
    public void setWordsConfig(String[] wordsConfig) {
        this.wordsConfig = wordsConfig;
    }

    private final ContentResolver contentResolver;

    public Config_Gas_Concentration(DocumentFile file, ContentResolver contentResolver) {
        this.file = file;
        this.contentResolver = contentResolver;
    }


    public String[] readConfigFile() {
        try (InputStream inputStream = contentResolver.openInputStream(file.getUri())) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            // The appended "\n" stays on the last value, so "2.5#50.0" reads back as {"2.5",
            // "50.0\n"}. Writing such an array back keeps a single trailing newline, so repeated
            // round trips do not grow it.
            return stringBuilder.toString().split("#");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    /* The `writeConfigFile` method in the `Config_Gas_Concentration` class is responsible for writing
    default configuration values to a file. */
    public void writeConfigFile() {
        try (OutputStream fileOutputStream = contentResolver.openOutputStream(file.getUri())) {
            String text = "2.5#50.0";
            fileOutputStream.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* The `writeConfigFile(index, stringInput)` method writes configuration data to a file based on the
    provided index and string input: index 1 replaces the first value, index 2 the second one. */
    public void writeConfigFile(int index, String stringInput) {
        // Mode "wt" truncates, so a shorter text does not leave the tail of the previous content.
        try (OutputStream fileOutputStream = contentResolver.openOutputStream(file.getUri(), "wt")) {
            String c1;
            String c2;
            if (index == 1) {
                c1 = stringInput;
                c2 = wordsConfig[1];
            } else if (index == 2) {
                c1 = wordsConfig[0];
                c2 = stringInput;
            } else {
                // Any other index writes just "#", which clears both values.
                c1 = "";
                c2 = "";
            }
            // For example, index 2 with "60" and wordsConfig {"2.5", "50.0"} writes "2.5#60".
            fileOutputStream.write((c1 + "#" + c2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
