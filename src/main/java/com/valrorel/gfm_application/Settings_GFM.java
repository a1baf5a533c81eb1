/*
 * Settings screen for the GFM device. It finds config.txt under the folder tree the user picked
 * earlier and loads its values into a unit radio group, flow and time spinners, two number fields
 * and a density-mode switch, then keeps the file in step with them. ConfigFile_1 is given every
 * widget and does the reading and writing, so each radio, spinner or switch change calls
 * writeConfigFile(1) on that one shared object. Leaving with Back is allowed only when both number
 * fields pass range checks; the file is then written once more and a "settings-update-event"
 * broadcast is sent. A local "event-close-activity" broadcast closes the screen from elsewhere.
 */
package com.valrorel.gfm_application;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Settings_GFM extends AppCompatActivity {

    /**
     * Created only when config.txt is found; otherwise the activity finishes before any listener
     * that calls it is attached.
     */
    ConfigFile_1 configFile_1;
    String deviceSerialNumber = "";

    RadioGroup radioGroup;
    RadioButton radioButton1, radioButton2, radioButton3;
    Spinner spinnerTime, spinnerFlow;
    EditText etNumberDecimalCoefficient, etNumberDensity;
    SwitchCompat switchButton;
    String[] myArrFlowLPM, myArrFlowCFM, myArrFlowGPH, myArrTime;
    ArrayAdapter<?> adapterFlow, adapterTime;

    /**
     * Finishes the screen when another component sends "event-close-activity" with the extra
     * FINISH set to "FINISH"; other values of the extra are ignored.
     */
    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getStringExtra("FINISH").equals("FINISH"))
                finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_gfm);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The serial number comes from the launching intent and is only passed on to the crash
        // handler.
        deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");

        CustomExceptionHandler  customExceptionHandler = new CustomExceptionHandler(Settings_GFM.this, deviceSerialNumber);
        // This replaces the default uncaught-exception handler for every thread in the process,
        // not only for this screen.
        Thread.setDefaultUncaughtExceptionHandler(customExceptionHandler);

        // Registered before the config lookup so that onDestroy, which always unregisters, has a
        // matching registration even when the screen closes early.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverCloseActivity, new IntentFilter("event-close-activity"));

        radioGroup = findViewById(R.id.radioGroup1);
        radioButton1 = findViewById(R.id.radioButton1);
        radioButton2 = findViewById(R.id.radioButton2);
        radioButton3 = findViewById(R.id.radioButton3);
        spinnerTime = findViewById(R.id.spinner1);
        spinnerFlow = findViewById(R.id.spinner2);
        etNumberDecimalCoefficient = findViewById(R.id.editTextNumberDecimalCoefficient);
        etNumberDensity = findViewById(R.id.editTextNumberDensity);
        switchButton = findViewById(R.id.switchDensityMode);

        // These arrays come from the same resources as the spinner adapters, so an index found in
        // them is the matching spinner position.
        myArrFlowLPM = getResources().getStringArray(R.array.config_flow_lpm_str);
        myArrFlowCFM = getResources().getStringArray(R.array.config_flow_cfm_str);
        myArrFlowGPH = getResources().getStringArray(R.array.config_flow_gph_str);
        myArrTime = getResources().getStringArray(R.array.config_time_str);

        WorkWithFiles workWithFiles = new WorkWithFiles();

        SharedPreferences sharedPreferences = getSharedPreferences("app_data", Context.MODE_PRIVATE);
        // The tree URI saved under "selected_folder_uri" in the "app_data" preferences is the root
        // in which config.txt is searched.
        String savedFolderUriString = sharedPreferences.getString("selected_folder_uri", null);

        DocumentFile fileRoot = DocumentFile.fromTreeUri(this, Uri.parse(savedFolderUriString));
        ContentResolver contentResolver = getContentResolver();

        // The file is looked up by these folder names under the chosen tree. If it is absent,
        // there is nothing to edit or save, so the screen closes.
        DocumentFile file = workWithFiles.findFile(fileRoot, "GFM 2.0", "files", "configs", "configMainGFM", "config.txt");

        if (file != null && file.exists()) {
            configFile_1 = new ConfigFile_1(file, contentResolver);
            // Every widget is handed to configFile_1 before the first read, since the read and all
            // later writes go through this object.
            configFile_1.setRadioButton1(radioButton1);
            configFile_1.setRadioButton2(radioButton2);
            configFile_1.setRadioButton3(radioButton3);
            configFile_1.setSpinnerFlow(spinnerFlow);
            configFile_1.setSpinnerTime(spinnerTime);
            configFile_1.setEtNumberDecimalCoefficient(etNumberDecimalCoefficient);
            configFile_1.setEtNumberDensity(etNumberDensity);
            configFile_1.setSwitchButton(switchButton);
            // setData runs before the listeners below exist, so the radio and switch changes it
            // makes do not cause a write.
            setData(configFile_1.readConfigFile());
        } else {
            // Returning skips attaching the listeners, each of which would call configFile_1.
            finish();
            return;
        }

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The checked button's label picks the flow adapter: cfm gives key 1, lpm key 2, gph
            // key 3. A label outside these three leaves the flow spinner as it is, yet the file is
            // still written.
            RadioButton radioButton = group.findViewById(checkedId);
            String selectedText = radioButton.getText().toString();

            switch (selectedText) {
                case "cfm (cubic feet/min)":
                    setAdapterFlow(1);
                    break;
                case "lpm (l/min)":
                    setAdapterFlow(2);
                    break;
                case "gph (g/h)":
                    setAdapterFlow(3);
                    break;
            }
            configFile_1.writeConfigFile(1);
        });

        spinnerFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each spinner pick is saved at once, so the file follows the screen without
                // waiting for Back.
                configFile_1.writeConfigFile(1);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        spinnerTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                configFile_1.writeConfigFile(1);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            configFile_1.writeConfigFile(1);
        });

    }

    @Override
    public void onBackPressed() {
        // Both fields are checked in turn, so one Back press can show two toasts; the screen stays
        // open unless both pass.
        boolean isValidCoefficient = false;
        boolean isValidDensity = false;

        try {
            // The coefficient must parse as an integer from 100 to 1000 inclusive: "250" passes,
            // "99" fails the range, and "2.5" or an empty field throws and lands in the catch.
            int value = Integer.parseInt(String.valueOf(etNumberDecimalCoefficient.getText()));
            if (value >= 100 && value <= 1000) {
                isValidCoefficient = true;
            } else Toast.makeText(this, getString(R.string.pleaseEnterValidValueCoefficient), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.pleaseEnterValidValueCoefficient), Toast.LENGTH_LONG).show();
        }

        try {
            // Density must parse as a number from 0.6 to 1.22 inclusive: "1.0" passes, "1.3" fails
            // the range, and text that is not a number is caught below.
            double value = Double.parseDouble(String.valueOf(etNumberDensity.getText()));
            if (value >= 0.6 && value <= 1.22) {
                isValidDensity = true;
            } else Toast.makeText(this, getString(R.string.pleaseEnterValidValueDensity), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.pleaseEnterValidValueDensity), Toast.LENGTH_LONG).show();
        }

        if(isValidCoefficient && isValidDensity) {
            // The typed numbers are saved here, since only the radio group, spinners and switch
            // write on change.
            configFile_1.writeConfigFile(1);

            // Tells listeners of "settings-update-event" that the saved settings changed.
            Intent intentUpdate = new Intent("settings-update-event");
            intentUpdate.putExtra("update", "update");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentUpdate);

            // Only this call closes the screen on Back.
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made at the start of onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCloseActivity);
    }

    /**
     * array holds the config values by position: 0 unit label, 1 time, 2 flow, 3 coefficient, 4
     * density, 5 density mode. For example, a unit matching the second button's label checks that
     * button, installs the lpm adapter and looks array[2] up in myArrFlowLPM. A unit matching no
     * button leaves the group unchecked and gives the flow spinner no new adapter.
     */
    public void setData(String[] array) {
        if (array[0].equals(radioButton1.getText().toString())) {
            radioButton1.setChecked(true);
            setAdapterFlow(1);
            setSpinnerFlow(myArrFlowCFM, array);
        } else if (array[0].equals(radioButton2.getText().toString())) {
            radioButton2.setChecked(true);
            setAdapterFlow(2);
            setSpinnerFlow(myArrFlowLPM, array);
        } else if (array[0].equals(radioButton3.getText().toString())) {
            radioButton3.setChecked(true);
            setAdapterFlow(3);
            setSpinnerFlow(myArrFlowGPH, array);
        }

        // The time adapter is set before the search below so that setSelection refers to its
        // items.
        setAdapterTime();

        // Only the first five time entries are searched; if none equals array[1], the spinner
        // keeps its default position.
        for (int i = 0; i < 5; i++) {
            if (array[1].equals(myArrTime[i])) {
                spinnerTime.setSelection(i);
                break;
            }
        }

        etNumberDecimalCoefficient.setText(array[3]);
        etNumberDensity.setText(array[4]);
        // The switch turns on whenever the stored text contains "true" anywhere.
        switchButton.setChecked(array[5].contains("true"));

    }

    /**
     * Searches the first three entries of the chosen flow array for array[2] and selects that
     * position; no match leaves the selection unchanged.
     */
    public void setSpinnerFlow(String[] myArrFlow, String[] array) {
        for (int i = 0; i < 3; i++) {
            if (array[2].equals(myArrFlow[i])) {
                spinnerFlow.setSelection(i);
                break;
            }
        }
    }

    /**
     * Keys follow the radio buttons' order: 1 builds the cfm adapter, 2 lpm, 3 gph, and the result
     * replaces the flow spinner's adapter.
     */
    public void setAdapterFlow (int key) {

        if (key == 1)
            adapterFlow = ArrayAdapter.createFromResource(this, R.array.config_flow_cfm_str,
                    android.R.layout.simple_spinner_item);
        else if(key == 2)
            adapterFlow = ArrayAdapter.createFromResource(this, R.array.config_flow_lpm_str,
                    android.R.layout.simple_spinner_item);
        else if (key == 3)
            adapterFlow = ArrayAdapter.createFromResource(this, R.array.config_flow_gph_str,
                    android.R.layout.simple_spinner_item);

        setSpinnerAdapter(adapterFlow, 1);
    }

    public void setAdapterTime () {

        adapterTime = ArrayAdapter.createFromResource(this, R.array.config_time_str,
                android.R.layout.simple_spinner_item);
        setSpinnerAdapter(adapterTime, 2);

    }

    /**
     * Key 1 targets the flow spinner and key 2 the time spinner; the drop-down layout is set on
     * the adapter either way.
     */
    public void setSpinnerAdapter ( ArrayAdapter<?> adapter, int key ){

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if(key == 1)
            spinnerFlow.setAdapter(adapter);
        else if(key == 2)
            spinnerTime.setAdapter(adapter);

    }

}
