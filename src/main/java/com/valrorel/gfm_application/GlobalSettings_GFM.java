/*
 * Activity that loads the GFM config into two format spinners, two name fields and a purge switch,
 * then writes them back on Save. onCreate finds config.txt under the folder URI kept in the
 * "app_data" preferences and closes the screen when the lookup gives null, before any edit can be
 * made. Saving checks both names with isValidName, stores the spinners' item texts through
 * GlobalConfigFileGFM and closes the screen. GlobalSettings_Laser reuses the same format arrays
 * and isValidName.
 */
package com.valrorel.gfm_application;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import java.util.Arrays;

/**
 * Global GFM settings: date and time formats, object and operator names and automatic purge, in
 * GFM 2.0/files/configs/globalConfigGFM/config.txt of the picked folder.
 */
public class GlobalSettings_GFM extends AppCompatActivity {

    Spinner spinnerDate, spinnerTime;
    EditText etObjectName, etOperatorName;
    SwitchCompat switchPurgeMode;
    String[] dateFormats, timeFormats;
    GlobalConfigFileGFM globalConfigFileGFM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_settings_gfm);

        spinnerDate = findViewById(R.id.spinnerDate);
        spinnerTime = findViewById(R.id.spinnerTime);
        etObjectName = findViewById(R.id.editTextObjectName);
        etOperatorName = findViewById(R.id.editTextOperatorName);
        switchPurgeMode = findViewById(R.id.switchPurgeMode);

        // The same arrays feed the spinners and onClickSave, so a spinner position always maps
        // back to the exact pattern text that gets stored.
        dateFormats = getResources().getStringArray(R.array.config_date_format_str);
        timeFormats = getResources().getStringArray(R.array.config_time_format_str);
        spinnerDate.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, dateFormats));
        spinnerTime.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, timeFormats));

        // MainActivity creates the file once the folder is picked; without it there is nothing to edit.
        String uriString = getSharedPreferences("app_data", Context.MODE_PRIVATE).getString("selected_folder_uri", null);
        DocumentFile file = uriString == null ? null : new WorkWithFiles().findFile(DocumentFile.fromTreeUri(this, Uri.parse(uriString)),
                "GFM 2.0", "files", "configs", "globalConfigGFM", "config.txt");
        if (file == null) {
            finish();
            return;
        }
        globalConfigFileGFM = new GlobalConfigFileGFM(file, getContentResolver());
        String[] config = globalConfigFileGFM.readConfigFile();
        // Fewer than five fields, including the empty array from an unreadable file, leaves the
        // layout's defaults in place.
        if (config.length >= 5) {
            // indexOf gives -1 for a pattern missing from the array; Math.max turns that into
            // position 0, the first format.
            spinnerDate.setSelection(Math.max(0, Arrays.asList(dateFormats).indexOf(config[0])));
            spinnerTime.setSelection(Math.max(0, Arrays.asList(timeFormats).indexOf(config[1])));
            etObjectName.setText(config[2]);
            etOperatorName.setText(config[3]);
            // parseBoolean is true only for "true", ignoring case; any other text leaves the
            // switch off.
            switchPurgeMode.setChecked(Boolean.parseBoolean(config[4]));
        }
    }

    /**
     * Fields are '#'-separated and the object name is a folder name, so neither name may be empty
     * or hold '#', '/' or a line break.
     */
    static boolean isValidName(String name) {
        return !name.trim().isEmpty() && !name.contains("#") && !name.contains("/") && !name.contains("\n");
    }

    public void onClickSave(View view) {
        String objectName = etObjectName.getText().toString();
        String operatorName = etOperatorName.getText().toString();
        // The object name is checked first, so when both names are bad only its message shows.
        if (!isValidName(objectName)) {
            Toast.makeText(this, R.string.please_enter_valid_name_of_object_str, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isValidName(operatorName)) {
            Toast.makeText(this, R.string.please_enter_valid_name_of_operator_str, Toast.LENGTH_SHORT).show();
            return;
        }
        // The file is rewritten in full, so all five fields are saved even when only one was
        // changed.
        globalConfigFileGFM.writeConfigFile(dateFormats[spinnerDate.getSelectedItemPosition()], timeFormats[spinnerTime.getSelectedItemPosition()],
                objectName, operatorName, switchPurgeMode.isChecked());
        Toast.makeText(this, R.string.data_saved_str, Toast.LENGTH_SHORT).show();
        finish();
    }
}
