package com.valrorel.gfm_application;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Uses the same format as Config_Laser_2: one row of three '#'-separated values, and only the last
 * line is read.
 */
public class Config_Laser_3 {

    File file;

    public Config_Laser_3(File file) {
        this.file = file;
    }

    /* The `readConfigFile()` method in the `Config_Laser_3` class is a public method that reads a
    configuration file and returns the last line split into an array of strings. */
    public String[] readConfigFile() {
        String line;
        // Starts empty, so an empty file returns an empty array rather than null.
        String[] strings = {};
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null) {

                strings = line.split("#");// rozdelí reťazec na slová
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new String[0];
        }
        Log.d("TABLE", Arrays.toString(strings));
        return strings;
    }

    /* The `writeConfigFile` method in the `Config_Laser_3` class is responsible for writing a
    default configuration string to a file. */
    public void writeConfigFile() {
        FileWriter fileWriter;
        BufferedWriter bufferedWriter = null;
        try {
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            // Reads back as {"940", "2000", "1613"}. FileWriter truncates, so this replaces any
            // previous content.
            String writerString = "940" + "#" + "2000" + "#" + "1613";
            bufferedWriter.write(writerString);
            bufferedWriter.close();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* The `writeConfigFile(D_zero, D_conc, C_conc)` method in the `Config_Laser_3` class is responsible for writing
configuration values to a file as three values separated by '#'. */
    public void writeConfigFile(int D_zero, int D_conc, int C_conc) {
        FileWriter fileWriter;
        BufferedWriter bufferedWriter = null;
        try {
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            // Replaces the file with the given values; (940, 2000, 1613) writes the same text as
            // the defaults. Values are stored as given, without range checks.
            String writerString = D_zero + "#" + D_conc + "#" + C_conc;
            bufferedWriter.write(writerString);
            bufferedWriter.close();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
