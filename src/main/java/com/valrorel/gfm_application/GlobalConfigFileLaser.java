/*
 * Reads and writes the single line of the laser config file: readConfigFile splits the first line
 * on '#', and writeConfigFile replaces the whole file with three '#'-joined fields.
 */
package com.valrorel.gfm_application;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The global laser settings: one line "datePattern#timePattern#operatorName" in
 * configs/globalConfigLaser/config.txt of the app's external files. An empty operator name
 * leaves two fields.
 */
public class GlobalConfigFileLaser {

    File file;

    public GlobalConfigFileLaser(File file) {
        this.file = file;
    }

    public String[] readConfigFile() {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            // split without a limit drops trailing empty strings, so "a#b#" gives two fields; an
            // empty, missing or unreadable file gives an empty array.
            return line == null ? new String[0] : line.split("#");
        } catch (IOException e) {
            e.printStackTrace();
            return new String[0];
        }
    }

    public void writeConfigFile(String datePattern, String timePattern, String operatorName) {
        // FileWriter cannot create missing folders, so configs/globalConfigLaser is made first;
        // the writer then truncates any old content.
        file.getParentFile().mkdirs();
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
            bufferedWriter.write(datePattern + "#" + timePattern + "#" + operatorName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
