/*
 * Holds a table of '#'-separated rows in a plain File: writeConfigFile overwrites it with three
 * default rows, and readConfigFile turns each line into one row of a jagged String array and logs
 * it. Row lengths are not checked, so a malformed line yields a row of a different size.
 */
package com.valrorel.gfm_application;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class Config_Laser {

    File file;

    public Config_Laser(File file) {
        this.file = file;
    }

    public String[][] readConfigFile() {
        String line;
        ArrayList<String[]> words = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            // Each line is split on its own, so the row count equals the line count, and a blank
            // line becomes a one-entry row.
            while ((line = reader.readLine()) != null) {
                words.add(line.split("#")); // rozdelí reťazec na slová
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new String[0][0];
        }
        // After the default write this gives three rows of two entries, with rows[0] equal to
        // {"250", "3800"}; a read failure returns a zero-length array instead.
        String[][] rows = new String[words.size()][];
        for (int i = 0; i < words.size(); i++) {
            rows[i] = words.get(i);
        }
        Log.d("FILE DATA", Arrays.deepToString(rows));
        Log.d("FILE DATA", String.valueOf(rows.length));
        return rows;
    }

    /* The `writeConfigFile` method in the `Config_Laser` class is responsible for writing a
    default configuration string to a file. */
    public void writeConfigFile() {
        FileWriter fileWriter;
        BufferedWriter bufferedWriter = null;
        try {
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            String writerString = "250#3800" + "\n" + "300#4300" + "\n" + "350#4800";
            bufferedWriter.write(writerString);
            bufferedWriter.close();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
