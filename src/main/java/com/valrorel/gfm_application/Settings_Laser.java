/*
 * Laser settings screen whose four radio buttons mirror the first value of
 * configMainLaser/config.txt in the app's external files folder. That file is read and written
 * through ConfigFile_3, and every change of selection is saved at once. Two click handlers read a
 * calibration table, laser or pressure, and send one 10-byte frame per row as a local
 * "send-on-click-laser-data-event" broadcast with the bytes in the "command" extra. A local
 * "event-close-activity" broadcast carrying FINISH closes the screen.
 */
package com.valrorel.gfm_application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Arrays;

public class Settings_Laser extends AppCompatActivity {

    ConfigFile_3 configFile_3;

    RadioGroup radioGroup;
    RadioButton radioButton1, radioButton2, radioButton3, radioButton4;

    /**
     * As in Settings_GFM, finishes only when the FINISH extra equals "FINISH".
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
        setContentView(R.layout.activity_settings_laser);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverCloseActivity, new IntentFilter("event-close-activity"));

        radioGroup = findViewById(R.id.radioGroup2);
        radioButton1 = findViewById(R.id.radioButton4);
        radioButton2 = findViewById(R.id.radioButton5);
        radioButton3 = findViewById(R.id.radioButton6);
        radioButton4 = findViewById(R.id.radioButton7);

        File root = getExternalFilesDir(null);
        File fileFolder = new File(root.getAbsolutePath() + "/configs");
        File folder = new File(fileFolder.getAbsolutePath() + "/configMainLaser");
        File file = new File(folder, "config.txt");

        // The radio buttons are handed to configFile_3 before the read, and the listener's writes
        // go through the same object.
        configFile_3 = new ConfigFile_3(file);
        configFile_3.setRadioButton1(radioButton1);
        configFile_3.setRadioButton2(radioButton2);
        configFile_3.setRadioButton3(radioButton3);
        configFile_3.setRadioButton4(radioButton4);

        // Loaded before the listener is attached, so restoring the selection does not write the
        // file back.
        setData(configFile_3.readConfigFile());

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton radioButton = group.findViewById(checkedId);
            String selectedText = radioButton.getText().toString();
            // Any change of the checked button saves the file.
            configFile_3.writeConfigFile(1);
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCloseActivity);
    }

    /**
     * array[0] is compared with each button label in turn; the first match is checked, and no
     * match leaves the group as the layout set it.
     */
    public void setData(String[] array) {
        if (array[0].equals(radioButton1.getText().toString())) {
            radioButton1.setChecked(true);
        } else if (array[0].equals(radioButton2.getText().toString())) {
            radioButton2.setChecked(true);
        } else if (array[0].equals(radioButton3.getText().toString())) {
            radioButton3.setChecked(true);
        } else if (array[0].equals(radioButton4.getText().toString())) {
            radioButton4.setChecked(true);
        }
    }

    /**
     * Folds every byte with exclusive-or, starting from frame[0], so frame must hold at least one
     * byte. Example: {1, 2, 3} gives 1^2 = 3, then 3^3 = 0.
     */
    public byte XOR(byte[] frame){
        byte checkSum = frame[0];

        for(int i = 1; i < frame.length; i++)
            checkSum = (byte) (checkSum ^ frame[i]);

        return checkSum;
    }

    /**
     * Keeps the low eight bits: 300 becomes 44, and 255 becomes -1 as a signed byte.
     */
    public byte intToByte(int i) { return (byte)(i & 0xFF); }

    /**
     * Returns the low 16 bits, low byte first; higher bits are dropped. Example: 1000 (0x03E8)
     * gives {0xE8, 0x03}, that is {-24, 3}.
     */
    public byte[] intToByteArray(int value) {
        byte[] byteArray = new byte[2];

        byteArray[0] = (byte)(value & 0xFF);
        byteArray[1] = (byte)(value >> 8 & 0xFF);

        return byteArray;
    }

    public void onClickOnCalibrationLaser (View view) {
        File root = getExternalFilesDir(null);
        File fileFolder = new File(root.getAbsolutePath() + "/configs");
        File folder = new File(fileFolder.getAbsolutePath() + "/config_laser");
        File file = new File(folder, "config.txt");

        Config_Laser config_laser = new Config_Laser(file);

        // Each row holds two numeric cells; a cell that is not an integer makes Integer.parseInt
        // throw NumberFormatException out of this handler.
        String[][] data = config_laser.readConfigFile();

        for (int i=0; i < data.length; i++) {

            byte[] ADC = intToByteArray(Integer.parseInt(data[i][0]));
            byte[] Distance = intToByteArray(Integer.parseInt(data[i][1]));

            byte[] MSShouBuf = new byte[10];

            MSShouBuf[0] = (byte)13;
            MSShouBuf[1] = (byte)29;
            MSShouBuf[2] = (byte)35;
            MSShouBuf[3] = (byte)5;
            // Byte 4 is the XOR of the four header bytes: 13^29 = 16, then 16^35 = 51.
            MSShouBuf[4] = XOR(new byte[] { MSShouBuf[0],  MSShouBuf[1],  MSShouBuf[2],  MSShouBuf[3]});
            // Byte 5 is the row index; rows past 255 wrap because only its low byte is kept.
            MSShouBuf[5] = intToByte(i);
            // Both values go out high byte first by taking index 1 before index 0, so an ADC of
            // 1000 is sent as 3 then -24.
            MSShouBuf[6] = ADC[1];
            MSShouBuf[7] = ADC[0];
            MSShouBuf[8] = Distance[1];
            MSShouBuf[9] = Distance[0];

            Intent intent = new Intent("send-on-click-laser-data-event");
            // One broadcast is sent per row, in table order, within this single call.
            intent.putExtra("command", MSShouBuf);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        }

    }

    public void onClickOnCalibrationPressure (View view) {
        File root = getExternalFilesDir(null);
        File fileFolder = new File(root.getAbsolutePath() + "/configs");
        File folder = new File(fileFolder.getAbsolutePath() + "/config_pressure");
        File file = new File(folder, "config.txt");

        Config_Pressure config_pressure = new Config_Pressure(file);

        String[][] data = config_pressure.readConfigFile();

        Log.d("TABLE", "data +++++ " + Arrays.deepToString(data));

        for (int i=0; i < data.length; i++) {

            byte[] ADC = intToByteArray(Integer.parseInt(data[i][0]));
            byte[] Distance = intToByteArray(Integer.parseInt(data[i][1]));

            byte[] MSShouBuf = new byte[10];

            MSShouBuf[0] = (byte)13;
            MSShouBuf[1] = (byte)29;
            // This byte is the only difference from the laser frame, so the header checksum
            // becomes 16^19 = 3.
            MSShouBuf[2] = (byte)19;
            MSShouBuf[3] = (byte)5;
            MSShouBuf[4] = XOR(new byte[] { MSShouBuf[0],  MSShouBuf[1],  MSShouBuf[2],  MSShouBuf[3]});
            MSShouBuf[5] = intToByte(i);
            MSShouBuf[6] = ADC[1];
            MSShouBuf[7] = ADC[0];
            MSShouBuf[8] = Distance[1];
            MSShouBuf[9] = Distance[0];

            // Pressure frames use the same broadcast action as laser frames.
            Intent intent = new Intent("send-on-click-laser-data-event");
            intent.putExtra("command", MSShouBuf);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        }

    }

}
