/*
 * Stores one flow signal unit as the first line of a plain File. writeConfigFile replaces the
 * whole file with either a fixed default unit or the label of the checked radio button, and
 * readConfigFile splits that first line on '#'. The radio buttons are supplied through setters and
 * must be set before writeConfigFile(1), because that branch calls isChecked on them in order;
 * option 0 and reading do not use them.
 */
package com.valrorel.gfm_application;

import android.widget.RadioButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ConfigFile_3 {

    File file;

    RadioButton radioButton1;
    RadioButton radioButton2;
    RadioButton radioButton3;
    RadioButton radioButton4;

    public ConfigFile_3(File file) {
        this.file = file;
    }

    public void setRadioButton1(RadioButton radioButton1) {
        this.radioButton1 = radioButton1;
    }

    public void setRadioButton2(RadioButton radioButton2) {
        this.radioButton2 = radioButton2;
    }

    public void setRadioButton3(RadioButton radioButton3) {
        this.radioButton3 = radioButton3;
    }

    public void setRadioButton4(RadioButton radioButton4) {
        this.radioButton4 = radioButton4;
    }

    /**
     * Returns an empty array when the file is missing or unreadable, so callers must check the
     * length before indexing.
     */
    public String[] readConfigFile() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            // Only the first line is read. An empty file reads as one empty entry, which matches
            // no unit.
            String line = reader.readLine();
            reader.close();
            if (line == null) line = "";
            return line.split("#"); // rozdelí reťazec na slová
        } catch (IOException e) {
            e.printStackTrace();
            return new String[0];
        }
    }

    /* The `writeConfigFile` method in the `ConfigFile_3` class is responsible for writing the flow
    signal units configuration to a file: 0 writes the default unit, 1 writes the selected one. */
    public void writeConfigFile(int option) {
        FileWriter fileWriter;
        BufferedWriter bufferedWriter = null;
        String writerString;
        try {
            // FileWriter without the append flag truncates, so the previous unit is discarded even
            // when the new text is shorter.
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);

            String defaultUnit = "gph (g/h)";

            // If option is neither 0 nor 1, or option 1 finds no checked button, the empty string
            // is written and a later read returns a single empty entry.
            writerString = "";
            if (option == 0) {
                writerString = defaultUnit;
            } else if (option == 1) {
                if (radioButton1.isChecked()) {
                    writerString = (String) radioButton1.getText();
                } else if (radioButton2.isChecked()) {
                    writerString = (String) radioButton2.getText();
                } else if (radioButton3.isChecked()) {
                    writerString = (String) radioButton3.getText();
                } else if (radioButton4.isChecked()) {
                    writerString = (String) radioButton4.getText();
                }
            }

            bufferedWriter.write(writerString);
            bufferedWriter.close();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
