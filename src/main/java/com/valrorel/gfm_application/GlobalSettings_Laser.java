/*
 * Activity that shows the laser config from the app's external files folder in two format spinners
 * and an operator field, then writes them back on Save. onCreate reads the file only if it exists
 * and fills each control according to how many fields came back. onClickSave checks the name with
 * GlobalSettings_GFM.isValidName and rewrites the whole line through GlobalConfigFileLaser.
 */
package com.valrorel.gfm_application;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Arrays;

/**
 * Global laser settings: date and time formats and the operator name, in
 * configs/globalConfigLaser/config.txt of the app's external files.
 */
public class GlobalSettings_Laser extends AppCompatActivity {

    Spinner spinnerDateLaser, spinnerTimeLaser;
    EditText etOperatorNameLaser;
    String[] dateFormats, timeFormats;
    GlobalConfigFileLaser globalConfigFileLaser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_settings_laser);

        spinnerDateLaser = findViewById(R.id.spinnerDateLaser);
        spinnerTimeLaser = findViewById(R.id.spinnerTimeLaser);
        etOperatorNameLaser = findViewById(R.id.editTextOperatorNameLaser);

        dateFormats = getResources().getStringArray(R.array.config_date_format_str);
        timeFormats = getResources().getStringArray(R.array.config_time_format_str);
        spinnerDateLaser.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, dateFormats));
        spinnerTimeLaser.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, timeFormats));

        // Same path MainActivity uses for its default file, which holds the first date and time
        // patterns and an empty operator name.
        File file = new File(getExternalFilesDir(null), "configs/globalConfigLaser/config.txt");
        globalConfigFileLaser = new GlobalConfigFileLaser(file);
        // When the file is missing, the controls keep their layout defaults; saving then creates
        // it, since writeConfigFile makes the parent folders.
        if (file.exists()) {
            // An empty operator name leaves two fields.
            String[] config = globalConfigFileLaser.readConfigFile();
            if (config.length >= 2) {
                // A pattern not found in the array gives -1, which Math.max maps to the first
                // entry.
                spinnerDateLaser.setSelection(Math.max(0, Arrays.asList(dateFormats).indexOf(config[0])));
                spinnerTimeLaser.setSelection(Math.max(0, Arrays.asList(timeFormats).indexOf(config[1])));
            }
            // A default line "d#t#" splits into just two fields, so the operator field stays empty
            // until a name is saved.
            if (config.length >= 3) {
                etOperatorNameLaser.setText(config[2]);
            }
        }
    }

    public void onClickSave(View view) {
        String operatorName = etOperatorNameLaser.getText().toString();
        // The empty default name fails this check, so a first save needs an operator name typed
        // in.
        if (!GlobalSettings_GFM.isValidName(operatorName)) {
            Toast.makeText(this, R.string.please_enter_valid_name_of_operator_str, Toast.LENGTH_SHORT).show();
            return;
        }
        // Positions index the same arrays the adapters show, so the stored text equals the visible
        // item.
        globalConfigFileLaser.writeConfigFile(dateFormats[spinnerDateLaser.getSelectedItemPosition()],
                timeFormats[spinnerTimeLaser.getSelectedItemPosition()], operatorName);
        Toast.makeText(this, R.string.data_saved_str, Toast.LENGTH_SHORT).show();
        finish();
    }
}
