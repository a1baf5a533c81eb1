/*
 * Keeps a table of '#'-separated number pairs in a plain File. writeConfigFile replaces the
 * contents with eight default pairs, and readConfigFile returns each line as one row of strings,
 * logging the rows and their count. The values stay strings; nothing here parses them.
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

public class Config_Pressure {
    File file;

    public Config_Pressure(File file) {
        this.file = file;
    }

    /**
     * A read failure returns a zero-length array; otherwise row i is line i split on '#', so the
     * default file gives rows.length 8 and rows[1] equal to {"50", "372"}.
     */
    public String[][] readConfigFile() {
        String line;
        ArrayList<String[]> words = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null) {
                words.add(line.split("#")); // rozdelí reťazec na slová
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new String[0][0];
        }
        String[][] rows = new String[words.size()][];
        for (int i = 0; i < words.size(); i++) {
            rows[i] = words.get(i);
        }
        Log.d("FILE DATA", Arrays.deepToString(rows));
        Log.d("FILE DATA", String.valueOf(rows.length));
        return rows;
    }

    /* The `writeConfigFile` method in the `Config_Pressure` class is responsible for writing a
    default configuration string to a file. */
    public void writeConfigFile() {
        FileWriter fileWriter;
        BufferedWriter bufferedWriter = null;
        try {
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            // Both columns rise in every default row, from 0#0 to 160#3487.
            String writerString = "0#0" + "\n" + "50#372" + "\n" + "78#893" + "\n" + "99#1409" + "\n" + "117#1927" + "\n" + "134#2487" + "\n" + "151#3117" + "\n" + "160#3487";
            bufferedWriter.write(writerString);
            bufferedWriter.close();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
