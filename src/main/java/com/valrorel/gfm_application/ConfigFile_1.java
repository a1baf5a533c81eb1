package com.valrorel.gfm_application;

import android.content.ContentResolver;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Binds one settings file to the widgets that supply its values. Every setter must be called
 * before writeConfigFile(1), because that branch dereferences every widget.
 */
public class ConfigFile_1 {

    DocumentFile file;

    RadioButton radioButton1;
    RadioButton radioButton2;
    RadioButton radioButton3;
    Spinner spinnerFlow;
    Spinner spinnerTime;
    EditText etNumberDecimalCoefficient;
    EditText etNumberDensity;
    SwitchCompat switchButton;

    private final ContentResolver contentResolver;


    public ConfigFile_1(DocumentFile file, ContentResolver contentResolver) {
        this.file = file;
        this.contentResolver = contentResolver;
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

    public void setSpinnerFlow(Spinner spinnerFlow) {
        this.spinnerFlow = spinnerFlow;
    }

    public void setSpinnerTime(Spinner spinnerTime) {
        this.spinnerTime = spinnerTime;
    }

    public void setEtNumberDecimalCoefficient(EditText etNumberDecimalCoefficient) {
        this.etNumberDecimalCoefficient = etNumberDecimalCoefficient;
    }

    public void setEtNumberDensity(EditText etNumberDensity) {
        this.etNumberDensity = etNumberDensity;
    }

    public void setSwitchButton(SwitchCompat switchButton) {
        this.switchButton = switchButton;
    }

    /* The `readConfigFile()` method in the `ConfigFile_1` class is responsible for reading the
    contents of a configuration file and returning them as an array of strings split on '#'. */
    public String[] readConfigFile() {
        try (InputStream inputStream = contentResolver.openInputStream(file.getUri())) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            // trim drops the "\n" appended to the last line, so the default file reads back as six
            // fields, the last being "false". A file that cannot be read gives an empty array.
            return stringBuilder.toString().trim().split("#");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    /* The `writeConfigFile` method in the `ConfigFile_1` class is responsible for writing the current
    settings to a configuration file. It takes an integer parameter `option` to determine which set
    of settings to write to the file: 0 writes the defaults, 1 writes the values from the UI. */
    public void writeConfigFile(int option) {
        // Any option other than 0 or 1 leaves this empty, so the file is truncated to nothing.
        String text = "";

        // Mode "wt" truncates, so a shorter text does not leave the tail of the previous content
        // behind.
        try (OutputStream fileOutputStream = contentResolver.openOutputStream(file.getUri(), "wt")) {

            if (option == 0) {
                text += "cfm (cubic feet/min)" + "#";
                text += "1 minute" + "#";
                text += "12.360 cfm" + "#";
                text += "1000" + "#";
                text += "0.77" + "#";
                text += "false";
            } else if (option == 1) {
                // If no button is checked, the first field is empty. The separator below is still
                // written, so the later fields keep their positions.
                if (radioButton1.isChecked())
                    text += (String) radioButton1.getText();
                else if (radioButton2.isChecked())
                    text += (String) radioButton2.getText();
                else if (radioButton3.isChecked())
                    text += (String) radioButton3.getText();

                text += "#";
                String selectedFlow = spinnerFlow.getSelectedItem().toString();
                String selectedTime = spinnerTime.getSelectedItem().toString();
                // Time is written before flow, matching the field order of the defaults above.
                // Readers pick fields by position.
                text += selectedTime + "#";
                text += selectedFlow + "#";
                text += etNumberDecimalCoefficient.getText() + "#";
                text += etNumberDensity.getText() + "#";
                text += (switchButton.isChecked() + "");
            }
            fileOutputStream.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
