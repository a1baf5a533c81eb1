/*
 * Runs the leak-channel calibration screen: it reads two config files from the storage folder the
 * user chose, sends a start frame to the device by local broadcast, and redraws battery,
 * concentration, detector signal and a 150-sample signal graph from each "send-data-event" frame
 * fed into the shared GFM_workData. Each of the four buttons starts a Set Low, Set High, Init or
 * Zero step: it disables all buttons, shows a non-cancelable progress dialog and schedules a
 * MyTimerTaskCalibration_GFM once a second. The "timer-end-event" receiver moves the dialog's bar,
 * saves Set Low and Set High records to calibrations.txt on "finish" and re-enables the buttons,
 * while Init and Zero write their record before their timer starts. A bound GFMWriteSdFullService
 * is kept in the "CALIBRATION LEAK" / "STOPPED" state, and Back sends a stop frame, clears the
 * service's comment, photo name and barcode and cancels any running step.
 */
package com.valrorel.gfm_application;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;

/**
 * The click handlers and the LocalBroadcastManager receivers all run on the main thread, where
 * they share gfmWorkData, the graph arrays and the dialog fields.
 */
public class LeakCalibrationGFM extends AppCompatActivity {
    /**
     * Holds the decoded state of the latest device frame. It is built in onCreate from three
     * main-config values, filled by setValue in the data receiver and read by setData. It also
     * computes the checksum byte of outgoing frames and is handed to each calibration task.
     */
    GFM_workData gfmWorkData;
    /**
     * These point into the progress dialog built by the most recent click handler. They are
     * repointed each time a new dialog is shown, and the timer-end receiver's "update" branch
     * writes through them.
     */
    ProgressBar progressBar;
    TextView tvProgressPercent;
    TextView tvBatteryLeakCalibration, tvConcentrationLeakCalibration, tvDetectorSignalLeakCalibration;
    EditText etLowLeakCalibration, etHighLeakCalibration;
    Button btnSetLowLeakCalibration, btnSetHighLeakCalibration, btnInitLeakCalibration, btnZeroLeakCalibration;
    GraphView graphVCCLeakCalibration;
    /**
     * This is a sliding window of the last 150 detector-signal samples. The x array holds the
     * fixed indices 0 to 149 and the y array holds the values, with the newest at index 149.
     */
    double[] xArrVCCLeakCalibration = new double[150];
    double[] yArrVCCLeakCalibration = new double[150];
    /**
     * Rebuilt from the two arrays on every frame and handed to the series through resetData.
     */
    DataPoint[] valuesVCCLeakCalibration;
    LineGraphSeries<DataPoint> seriesVCCLeakCalibration;
    /**
     * Created with the field so it is never null. onCreate releases it and replaces it with a
     * player loaded with R.raw.sound2, and onDestroy releases that one.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * There is one counter per error mask in setData. Each one climbs by one for every frame with
     * its bits set, plays the error sound when it reaches 5, and then restarts at 0.
     */
    int soundCounterFlow = 0, soundCounterLeak = 0, soundCounterBack = 0;
    Vibrator vibrator;
    View dialogView;
    AlertDialog dialog;
    /**
     * Set together with myTimerTaskCalibration_gfm by every click handler, so when this is
     * non-null the task is too.
     */
    Timer timerCalibration;
    /**
     * Read from the global config. When true, onCreate sends an extra frame before the start
     * frame.
     */
    boolean flagAutomaticPurge = false;
    MyTimerTaskCalibration_GFM myTimerTaskCalibration_gfm;
    ConfigFile_1 configFile_1;
    /**
     * Fields of the main config file. Indices 3, 4 and 5 are parsed into the GFM_workData
     * constructor.
     */
    String[] wordsConfig;
    GlobalConfigFileGFM globalConfigFileGFM;
    /**
     * Filled only when the global config file exists; otherwise onCreate finishes the activity.
     */
    String[] globalConfigArr;
    String datePattern, timePattern, objectName, operatorName;
    /**
     * Taken from the launching intent. It names the per-device folder that holds calibrations.txt.
     */
    String deviceSerialNumber = "";
    /**
     * Null until the flag-0 bind connects, and every use checks for null first.
     */
    GFMWriteSdFullService gfmWriteSdFullService;
    ServiceConnection serviceConnectionWriteSd;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leak_calibration_gfm);
        // Keeps the display on while this window is shown, so the screen stays lit through the
        // timed calibration steps.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");

        WorkWithFiles workWithFiles = new WorkWithFiles();
        // The folder URI chosen earlier is read from the "app_data" preferences. Both config files
        // and calibrations.txt live under it.
        SharedPreferences sharedPreferences = getSharedPreferences("app_data", MODE_PRIVATE);
        String folderUriString = sharedPreferences.getString("selected_folder_uri", null);
        DocumentFile parentDirectory = DocumentFile.fromTreeUri(this, Uri.parse(folderUriString));
        ContentResolver contentResolver = getContentResolver();

        // Чтение файла с настройками датчиков
        configFile_1 = null;
        // Looks for config.txt along the GFM 2.0/files/configs/configMainGFM path in the chosen
        // folder. configFile_1 stays null when the file is absent, and the activity then closes
        // before touching any view.
        DocumentFile configMainGFMFile = workWithFiles.findFile(parentDirectory, "GFM 2.0", "files", "configs", "configMainGFM", "config.txt");
        if (configMainGFMFile != null){
            if (configMainGFMFile.exists()){
                configFile_1 = new ConfigFile_1(configMainGFMFile, contentResolver);
                wordsConfig = configFile_1.readConfigFile();
            }
        }
        // Returning right after finish keeps the rest of onCreate from using wordsConfig, which is
        // null in this case.
        if (configFile_1 == null){
            finish();
            return;
        }

        // Чтение глобального файла настроек
        globalConfigFileGFM = null;
        DocumentFile globalConfigGFMFile = workWithFiles.findFile(parentDirectory, "GFM 2.0", "files", "configs", "globalConfigGFM", "config.txt");
        // A missing global config closes the activity, in the same way as a missing main config.
        if (globalConfigGFMFile != null && globalConfigGFMFile.exists()){
            globalConfigFileGFM = new GlobalConfigFileGFM(globalConfigGFMFile, contentResolver);
            globalConfigArr = globalConfigFileGFM.readConfigFile();
            // The positions are fixed: date pattern, time pattern, object name, operator name,
            // then the purge flag. Boolean.parseBoolean reads the flag as true only for "true" in
            // any letter case.
            datePattern = globalConfigArr[0];
            timePattern = globalConfigArr[1];
            objectName = globalConfigArr[2];
            operatorName = globalConfigArr[3];
            flagAutomaticPurge = Boolean.parseBoolean(globalConfigArr[4]);
        } else {
            finish();
            return;
        }

        // read serial number from intent
        deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");

        // The field's first player is released before it is replaced. The new player has sound2
        // loaded and is the one playErrorMusic starts.
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, R.raw.sound2);
        // Every click handler uses this service for a 200 ms one-shot vibration at amplitude 5.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // links
        tvBatteryLeakCalibration = findViewById(R.id.textViewBatteryLeakCalibration);
        tvConcentrationLeakCalibration = findViewById(R.id.textViewConcentrationLeakCalibration);
        tvDetectorSignalLeakCalibration = findViewById(R.id.textViewDetectorSignalLeakCalibration);
        etLowLeakCalibration = findViewById(R.id.editTextLowLeakCalibration);
        etHighLeakCalibration = findViewById(R.id.editTextHighLeakCalibration);
        btnSetLowLeakCalibration = findViewById(R.id.buttonSetLowLeakCalibration);
        btnSetHighLeakCalibration = findViewById(R.id.buttonSetHighLeakCalibration);
        btnInitLeakCalibration = findViewById(R.id.buttonInitLeakCalibration);
        btnZeroLeakCalibration = findViewById(R.id.buttonZeroLeakCalibration);
        graphVCCLeakCalibration = findViewById(R.id.graphVCCLeakCalibration);

        // fill the array xArrVCC
        for (int i = 0; i < xArrVCCLeakCalibration.length; i++) {
            // The x values are the plain sample indices, 0 to 149.
            xArrVCCLeakCalibration[i] = i;
        }

        // fill the array yArrVCC 0
        Arrays.fill(yArrVCCLeakCalibration, 0);

        // fill the valuesVCC
        valuesVCCLeakCalibration = new DataPoint[xArrVCCLeakCalibration.length];
        for (int i = 0; i < xArrVCCLeakCalibration.length; i++) {
            double y = yArrVCCLeakCalibration[i];
            DataPoint v = new DataPoint(i, y);
            valuesVCCLeakCalibration[i] = v;
        }

        // add VCCValues to the series
        seriesVCCLeakCalibration = new LineGraphSeries<>(valuesVCCLeakCalibration);
        graphVCCLeakCalibration.addSeries(seriesVCCLeakCalibration);

        // fixed axis bounds
        graphVCCLeakCalibration.getViewport().setYAxisBoundsManual(true);
        // Manual bounds stop the view from rescaling on every frame. The y axis stays at 0 to
        // 12000 and the x axis covers exactly the 150 indices.
        graphVCCLeakCalibration.getViewport().setMinY(0);
        graphVCCLeakCalibration.getViewport().setMaxY(12000);
        graphVCCLeakCalibration.getViewport().setXAxisBoundsManual(true);
        graphVCCLeakCalibration.getViewport().setMinX(0);
        graphVCCLeakCalibration.getViewport().setMaxX(149);

        // hide labels
        graphVCCLeakCalibration.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphVCCLeakCalibration.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graphVCCLeakCalibration.getGridLabelRenderer().setVerticalLabelsVisible(false);

        // create an object gfmWorkData
        gfmWorkData = new GFM_workData(Integer.parseInt(wordsConfig[3]), Double.parseDouble(wordsConfig[4]), Boolean.parseBoolean(wordsConfig[5]));

        // Automatic Purge
        if (flagAutomaticPurge) {
            // When the purge flag is set, this frame goes out before the start frame. Its bytes
            // are the same as those of the frame onBackPressed sends.
            byte[] commandArr = new byte[16];
            commandArr[0] = (byte) 0xBB;
            commandArr[1] = (byte) 0x75;
            commandArr[2] = (byte) 0x01;
            commandArr[3] = (byte) 0x32;
            commandArr[4] = (byte) 0x00;
            commandArr[5] = (byte) 0x00;
            commandArr[6] = (byte) 0x00;
            commandArr[7] = (byte) 0x00;
            commandArr[8] = (byte) 0x00;
            commandArr[9] = (byte) 0x00;
            // The checksum is taken while bytes 14 and 15 are still 0, so the end byte 0xEE is
            // written only afterwards.
            commandArr[14] = gfmWorkData.XOR(commandArr);
            commandArr[15] = (byte) 0xEE;
            // The frame goes out as a local broadcast with action "send-on-click-data-event" and
            // the array under "command". This activity registers no receiver for that action.
            Intent intent = new Intent("send-on-click-data-event");
            // put command in intent
            intent.putExtra("command", commandArr);
            // send command
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        // start communication
        byte[] commandArr = new byte[16];
        // Frames are 16 bytes long, with 0xBB first and 0xEE last. Bytes 10 to 13 stay at 0, and
        // byte 14 is the gfmWorkData.XOR checksum.
        commandArr[0] = (byte) 0xBB;
        commandArr[1] = (byte) 0x75;
        commandArr[2] = (byte) 0x01;
        commandArr[3] = (byte) 0x30;
        commandArr[4] = (byte) 11;
        commandArr[5] = (byte) 0x00;
        commandArr[6] = (byte) 0x07;
        commandArr[7] = (byte) 0x03;
        commandArr[8] = (byte) 0x04;
        commandArr[9] = (byte) 0x00;
        commandArr[14] = gfmWorkData.XOR(commandArr);
        commandArr[15] = (byte) 0xEE;
        Intent intent = new Intent("send-on-click-data-event");
        // put command in intent
        intent.putExtra("command", commandArr);
        // send command
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // events listeners
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiverCloseActivity, new IntentFilter("event-close-activity"));
        // The three receivers registered here handle close requests, device data frames, and timer
        // progress and finish events. onDestroy removes all three.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiverGFMData, new IntentFilter("send-data-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiverTimerEnd, new IntentFilter("timer-end-event"));

        // write sd service connection
        serviceConnectionWriteSd = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // bindService connects asynchronously, so the service state is first set here
                // rather than in onResume. The binder is cast to GFMWriteSdFullService.MyBinder3
                // to reach the service.
                gfmWriteSdFullService = ((GFMWriteSdFullService.MyBinder3)iBinder).getService();
                gfmWriteSdFullService.setTypeMesuaring("CALIBRATION LEAK");
                gfmWriteSdFullService.setActive("STOPPED");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        Intent intentWriteSd = new Intent(LeakCalibrationGFM.this, GFMWriteSdFullService.class);
        bindService(intentWriteSd, serviceConnectionWriteSd, 0);
    }

    // TIMER END receiver
    private final BroadcastReceiver mMessageReceiverTimerEnd = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Two commands are handled. "update" moves the open dialog's bar and text, and
            // "finish" saves a Set Low or Set High record and ends the step.
            String command = intent.getStringExtra("command");
            if (command.equals("update")){
                // valueInt falls back to 0 when it is absent. The bar's maximum (8, 3 or 4) was
                // set by the handler that opened the dialog.
                int progressInt = intent.getIntExtra("valueInt", 0);
                String progressStr = intent.getStringExtra("valueStr");
                progressBar.setProgress(progressInt);
                tvProgressPercent.setText(progressStr);
            }
            if (command.equals("finish")){
                String channel = null;
                String concentration = null;
                // A missing extra leaves channel or concentration null. That skips the save, but
                // the buttons below are still re-enabled and the dialog still closes.
                try {
                    channel = intent.getStringExtra("channel");
                    concentration = intent.getStringExtra("concentration");
                } catch (Exception ignored){

                }
                if (channel != null && concentration !=null){
                    SharedPreferences sharedPreferences = getSharedPreferences("app_data", MODE_PRIVATE);
                    String folderUriString = sharedPreferences.getString("selected_folder_uri", null);
                    // Without a saved folder the activity closes at once and the buttons are not
                    // re-enabled.
                    if (folderUriString == null){
                        finish();
                        return;
                    }

                    DocumentFile parentDirectory = DocumentFile.fromTreeUri(context, Uri.parse(folderUriString));

                    if (parentDirectory != null && parentDirectory.exists()) {
                        WorkWithFiles workWithFiles = new WorkWithFiles();
                        // The calibrations folder is GFM 2.0/files/<serial>/calibrations under the
                        // chosen folder, so each device serial keeps its own calibrations.txt.
                        DocumentFile calibrationsFolder = workWithFiles.createDirectories(parentDirectory, "GFM 2.0", "files", deviceSerialNumber, "calibrations");
                        DocumentFile calibrationsFile = workWithFiles.findChildDocument(calibrationsFolder, "calibrations.txt");

                        ContentResolver contentResolver = getContentResolver();

                        // When calibrations.txt is missing, it is created first.
                        if (calibrationsFile == null){
                            DocumentFile createdFile = calibrationsFolder.createFile("text/plain", "calibrations.txt");
                            try {
                                // The record write sits in the catch block, so it runs only when
                                // makeText throws. This int overload of makeText reads its
                                // argument, here the new file's length, as a string resource id.
                                Toast.makeText(context, (int)createdFile.length(), Toast.LENGTH_SHORT).show();
                            } catch (Exception ignored){
                                if (channel.equals("LEAK")){
                                    if (concentration.equals("LOW")){
                                        // Only channel "LEAK" with concentration "LOW" or "HIGH"
                                        // is saved. LOW passes etLowLeakCalibration and "SET LOW",
                                        // and HIGH passes etHighLeakCalibration and "SET HIGH".
                                        // Both also pass the concentration and signal views and
                                        // the date and time patterns.
                                        ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(createdFile, tvConcentrationLeakCalibration, tvDetectorSignalLeakCalibration, etLowLeakCalibration, 2, "SET LOW", datePattern, timePattern, contentResolver);
                                        configFileCalibration.writeConfigFile();
                                    } else if (concentration.equals("HIGH")){
                                        ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(createdFile, tvConcentrationLeakCalibration, tvDetectorSignalLeakCalibration, etHighLeakCalibration, 2, "SET HIGH", datePattern, timePattern, contentResolver);
                                        configFileCalibration.writeConfigFile();
                                    }
                                }
                                Toast.makeText(context, getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (channel.equals("LEAK")){
                                if (concentration.equals("LOW")){
                                    ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(calibrationsFile, tvConcentrationLeakCalibration, tvDetectorSignalLeakCalibration, etLowLeakCalibration, 2, "SET LOW", datePattern, timePattern, contentResolver);
                                    configFileCalibration.writeConfigFile();
                                } else if (concentration.equals("HIGH")){
                                    ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(calibrationsFile, tvConcentrationLeakCalibration, tvDetectorSignalLeakCalibration, etHighLeakCalibration, 2, "SET HIGH", datePattern, timePattern, contentResolver);
                                    configFileCalibration.writeConfigFile();
                                }
                            }
                            // This message shows whenever the file already existed, even if
                            // channel or concentration matched none of the cases above.
                            Toast.makeText(context, getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // The buttons come back and the dialog closes on every "finish" that has a folder
                // set, whether or not a record was written. The dialog closed is the one from the
                // last click handler.
                btnSetLowLeakCalibration.setEnabled(true);
                btnSetHighLeakCalibration.setEnabled(true);
                btnInitLeakCalibration.setEnabled(true);
                btnZeroLeakCalibration.setEnabled(true);
                dialog.dismiss();
            }
        }
    };

    // Close Activity events
    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the screen only when the "FINISH" extra holds the text "FINISH".
            if (intent.getStringExtra("FINISH").equals("FINISH")){
                finish();
            }
        }
    };

    // GFM DATA EVENTS
    private final BroadcastReceiver mMessageReceiverGFMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each frame arrives as a Parcelable GFM_data. Its raw value array is logged, decoded
            // by setValue and then shown by setData, which relies on setValue having run first.
            GFM_data gfm_data = intent.getParcelableExtra("GFM_data");
            Log.d("GFM_data", Arrays.toString(gfm_data.value));
            //put the data array in the workData
            gfmWorkData.setValue(gfm_data.value);
            setData();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The field is null until onServiceConnected runs, and that callback sets the same state.
        // This call restores the state whenever the screen comes back to the front.
        if (gfmWriteSdFullService != null){
            gfmWriteSdFullService.setTypeMesuaring("CALIBRATION LEAK");
            gfmWriteSdFullService.setActive("STOPPED");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate returns before binding when a config file is missing.
        if (serviceConnectionWriteSd != null){
            unbindService(serviceConnectionWriteSd);
        }
        // Each receiver registered in onCreate is removed here, so no further broadcasts reach
        // this destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCloseActivity);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGFMData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverTimerEnd);
        // A step still running when the screen closes without Back stops here.
        if (timerCalibration != null){
            timerCalibration.cancel();
            myTimerTaskCalibration_gfm.cancel();
        }
        if (mediaPlayer != null){
            // Releases the sound2 player created in onCreate.
            mediaPlayer.release();
        }
    }

    @SuppressLint("DefaultLocale")
    public void setData(){
        // set data to views
        tvBatteryLeakCalibration.setText(String.valueOf(gfmWorkData.SOC_battery));
        tvConcentrationLeakCalibration.setText(String.format(Locale.getDefault(), "%1$.2f", gfmWorkData.concentrationCH4_0BDouble));
        tvDetectorSignalLeakCalibration.setText(String.valueOf(gfmWorkData.VCC_0B));

        // VCC graph
        setVCCLeakCalibrationGraph();

        // errors
        if ((gfmWorkData.flag_Error_State & 0x90) != 0){
            soundCounterFlow += 1;
            if (soundCounterFlow == 5){
                playErrorMusic();
                soundCounterFlow = 0;
            }
        }
        if ((gfmWorkData.flag_Error_State & 0x48) != 0){
            soundCounterLeak += 1;
            if (soundCounterLeak == 5){
                playErrorMusic();
                soundCounterLeak = 0;
            }
        }
        if ((gfmWorkData.flag_Error_State & 0x24) != 0){
            soundCounterBack += 1;
            if (soundCounterBack == 5){
                playErrorMusic();
                soundCounterBack = 0;
            }
        }
    }

    public void setVCCLeakCalibrationGraph(){
        // The window shifts and takes the newest sample, then the series is refreshed from the
        // rebuilt points, so the plot shows this frame.
        if (yArrVCCLeakCalibration.length - 1 >= 0)
            System.arraycopy(yArrVCCLeakCalibration, 1, yArrVCCLeakCalibration, 0, yArrVCCLeakCalibration.length - 1);
        // Index 149 is the last slot, which matches setMaxX(149) in onCreate.
        yArrVCCLeakCalibration[149] = gfmWorkData.VCC_0B;
        for (int i = 0; i < xArrVCCLeakCalibration.length; i++) {
            double y = yArrVCCLeakCalibration[i];
            DataPoint v = new DataPoint(i, y);
            valuesVCCLeakCalibration[i] = v;
        }
        seriesVCCLeakCalibration.resetData(valuesVCCLeakCalibration);
    }

    public void playErrorMusic(){
        // Starts the shared sound2 player on a new thread, so setData does not wait on the start
        // call.
        new Thread(() -> {
            mediaPlayer.start();
        }).start();
    }

    @SuppressLint("SetTextI18n")
    public void onClickSetLowLeakCalibration(View view){
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));
        try {
            // The value is rounded to hundredths, for example 2.567 becomes 257. Valid input is
            // 150 to 300, which is 1.5 to 3.0.
            int value = Math.round(Float.parseFloat(String.valueOf(etLowLeakCalibration.getText())) * 100);
            if (value >= 1.5 * 100 && value <=3.0 * 100){
                // All four buttons are disabled once the value is accepted, so that only one
                // calibration task runs at a time. The "finish" branch of the timer-end receiver
                // re-enables them.
                btnZeroLeakCalibration.setEnabled(false);
                btnSetLowLeakCalibration.setEnabled(false);
                btnSetHighLeakCalibration.setEnabled(false);
                btnInitLeakCalibration.setEnabled(false);
                // The scaled value is split into two bytes for the task. For example, 257 gives
                // highByte 1 and lowByte 1, and 300 gives 1 and 44.
                int highByte = value / 256;
                int lowByte = value % 256;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // A fresh dialog view is inflated each time, and progressBar and tvProgressPercent
                // are repointed to it for the timer-end receiver.
                dialogView = getLayoutInflater().inflate(R.layout.dialog_progress, null);
                builder.setView(dialogView);
                // Because it is not cancelable, the dialog stays open until a "finish" broadcast
                // dismisses it.
                builder.setCancelable(false);
                TextView tvProgressTitle1 = dialogView.findViewById(R.id.tvProgressTitle1);
                tvProgressTitle1.setText("Set Low Calibration");
                progressBar = dialogView.findViewById(R.id.progressBar1);
                tvProgressPercent = dialogView.findViewById(R.id.tvProgressPercent1);
                // Set Low counts 8 steps on the bar, as Set High does, while Init counts 3 and
                // Zero counts 4.
                progressBar.setMax(8);
                progressBar.setProgress(0);
                tvProgressPercent.setText("0/8");
                dialog = builder.create();
                dialog.show();

                timerCalibration = new Timer();
                // The task gets the application context, the shared work data, the "SET LOW"
                // label, both value bytes and 0x0B. Its record is written later by the timer-end
                // receiver when "finish" reports LOW.
                myTimerTaskCalibration_gfm = new MyTimerTaskCalibration_GFM(getApplicationContext(), gfmWorkData, "SET LOW", highByte, lowByte, (byte) 0x0B);
                // With delay 0 and period 1000 ms, the first run is immediate and the task then
                // runs once a second until it is cancelled.
                timerCalibration.schedule(myTimerTaskCalibration_gfm, 0, 1000);
            } else {
                // An out-of-range value leaves the buttons enabled and starts nothing.
                Toast.makeText(getApplicationContext(), "Please, enter the valid value. Valid value from 1.5 to 3.0.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e){
            // A blank or non-numeric entry makes parseFloat throw and ends up here, again with
            // nothing started.
            Toast.makeText(getApplicationContext(), "Please, enter the valid value (example: 1.5).", Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("SetTextI18n")
    public void onClickSetHighLeakCalibration(View view){
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));

        try {
            int value = Math.round(Float.parseFloat(String.valueOf(etHighLeakCalibration.getText())) * 100);
            // After scaling, the valid range is 4000 to 10000, which is 40.0 to 100.0.
            if (value >= 40.0 * 100 && value <= 100.0 * 100) {
                btnZeroLeakCalibration.setEnabled(false);
                btnSetLowLeakCalibration.setEnabled(false);
                btnSetHighLeakCalibration.setEnabled(false);
                btnInitLeakCalibration.setEnabled(false);
                // The split is the same as in Set Low. For example, 4000 gives highByte 15 and
                // lowByte 160, and 10000 gives 39 and 16.
                int highByte = value / 256;
                int lowByte = value % 256;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialogView = getLayoutInflater().inflate(R.layout.dialog_progress, null);
                builder.setView(dialogView);
                builder.setCancelable(false);
                TextView tvProgressTitle1 = dialogView.findViewById(R.id.tvProgressTitle1);
                tvProgressTitle1.setText("Set High Calibration");
                progressBar = dialogView.findViewById(R.id.progressBar1);
                tvProgressPercent = dialogView.findViewById(R.id.tvProgressPercent1);
                progressBar.setMax(8);
                progressBar.setProgress(0);
                tvProgressPercent.setText("0/8");
                dialog = builder.create();
                dialog.show();

                timerCalibration = new Timer();
                // This is the same task as in Set Low but labelled "SET HIGH". Its record is
                // written by the timer-end receiver once "finish" reports HIGH.
                myTimerTaskCalibration_gfm = new MyTimerTaskCalibration_GFM(getApplicationContext(), gfmWorkData, "SET HIGH", highByte, lowByte, (byte) 0x0B);
                timerCalibration.schedule(myTimerTaskCalibration_gfm, 0, 1000);
            } else {
                Toast.makeText(getApplicationContext(), "Please, enter the valid value. Valid value from 40.0 to 100.0.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e){
            Toast.makeText(getApplicationContext(), "Please, enter the valid value (example: 40.0).", Toast.LENGTH_LONG).show();
        }
    }

    public void onClickInitLeakCalibration(View view){
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));
        // The buttons are disabled before the folder check, so a missing folder closes the screen
        // with them still disabled.
        btnZeroLeakCalibration.setEnabled(false);
        btnSetLowLeakCalibration.setEnabled(false);
        btnSetHighLeakCalibration.setEnabled(false);
        btnInitLeakCalibration.setEnabled(false);

        SharedPreferences sharedPreferences = getSharedPreferences("app_data", MODE_PRIVATE);
        String folderUriString = sharedPreferences.getString("selected_folder_uri", null);
        if (folderUriString == null){
            finish();
            return;
        }

        DocumentFile parentDirectory = DocumentFile.fromTreeUri(this, Uri.parse(folderUriString));

        // Unlike Set Low and Set High, Init writes its "INIT" record right away, before the timer
        // starts, and passes no edit text. If the folder is missing or gone, no record is written
        // but the step still runs.
        if (parentDirectory != null && parentDirectory.exists()) {
            WorkWithFiles workWithFiles = new WorkWithFiles();
            DocumentFile calibrationsFolder = workWithFiles.createDirectories(parentDirectory, "GFM 2.0", "files", deviceSerialNumber, "calibrations");
            DocumentFile calibrationsFile = workWithFiles.findChildDocument(calibrationsFolder, "calibrations.txt");

            ContentResolver contentResolver = getContentResolver();

            if (calibrationsFile == null){
                DocumentFile createdFile = calibrationsFolder.createFile("text/plain", "calibrations.txt");
                try {
                    Toast.makeText(this, (int)createdFile.length(), Toast.LENGTH_SHORT).show();
                } catch (Exception ignored){
                    // As in the timer-end receiver, a newly created file gets its record only
                    // through the catch block.
                    ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(createdFile, tvConcentrationLeakCalibration, tvDetectorSignalLeakCalibration, null, 2, "INIT", datePattern, timePattern, contentResolver);
                    configFileCalibration.writeConfigFile();
                    Toast.makeText(this, getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
                }
            } else {
                ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(calibrationsFile, tvConcentrationLeakCalibration, tvDetectorSignalLeakCalibration, null, 2, "INIT", datePattern, timePattern, contentResolver);
                configFileCalibration.writeConfigFile();
                Toast.makeText(this, getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
            }
        }

        @SuppressLint("SetTextI18n") AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialogView = getLayoutInflater().inflate(R.layout.dialog_progress, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        TextView tvProgressTitle1 = dialogView.findViewById(R.id.tvProgressTitle1);
        tvProgressTitle1.setText("Init Calibration");
        progressBar = dialogView.findViewById(R.id.progressBar1);
        tvProgressPercent = dialogView.findViewById(R.id.tvProgressPercent1);
        // Init counts 3 steps on the bar.
        progressBar.setMax(3);
        progressBar.setProgress(0);
        tvProgressPercent.setText("0/3");
        dialog = builder.create();
        dialog.show();

        timerCalibration = new Timer();
        // This constructor takes no value bytes, only the "INIT" label and 0x0B.
        myTimerTaskCalibration_gfm = new MyTimerTaskCalibration_GFM(getApplicationContext(), gfmWorkData, "INIT", (byte) 0x0B);
        timerCalibration.schedule(myTimerTaskCalibration_gfm, 0, 1000);
    }

    public void onClickZeroLeakCalibration(View view){
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));
        btnZeroLeakCalibration.setEnabled(false);
        btnSetLowLeakCalibration.setEnabled(false);
        btnSetHighLeakCalibration.setEnabled(false);
        btnInitLeakCalibration.setEnabled(false);

        SharedPreferences sharedPreferences = getSharedPreferences("app_data", MODE_PRIVATE);
        String folderUriString = sharedPreferences.getString("selected_folder_uri", null);
        if (folderUriString == null){
            finish();
            return;
        }

        DocumentFile parentDirectory = DocumentFile.fromTreeUri(this, Uri.parse(folderUriString));

        // This follows the same flow as Init with the label "ZERO": the record is written first,
        // then the 4-step dialog opens and the timer starts.
        if (parentDirectory != null && parentDirectory.exists()) {
            WorkWithFiles workWithFiles = new WorkWithFiles();
            DocumentFile calibrationsFolder = workWithFiles.createDirectories(parentDirectory, "GFM 2.0", "files", deviceSerialNumber, "calibrations");
            DocumentFile calibrationsFile = workWithFiles.findChildDocument(calibrationsFolder, "calibrations.txt");

            ContentResolver contentResolver = getContentResolver();

            if (calibrationsFile == null){
                DocumentFile createdFile = calibrationsFolder.createFile("text/plain", "calibrations.txt");
                try {
                    Toast.makeText(this, (int)createdFile.length(), Toast.LENGTH_SHORT).show();
                } catch (Exception ignored){
                    ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(createdFile, tvConcentrationLeakCalibration, tvDetectorSignalLeakCalibration, null, 2, "ZERO", datePattern, timePattern, contentResolver);
                    configFileCalibration.writeConfigFile();
                    Toast.makeText(this, getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
                }
            } else {
                ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(calibrationsFile, tvConcentrationLeakCalibration, tvDetectorSignalLeakCalibration, null, 2, "ZERO", datePattern, timePattern, contentResolver);
                configFileCalibration.writeConfigFile();
                Toast.makeText(this, getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
            }
        }

        @SuppressLint("SetTextI18n") AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialogView = getLayoutInflater().inflate(R.layout.dialog_progress, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        TextView tvProgressTitle1 = dialogView.findViewById(R.id.tvProgressTitle1);
        tvProgressTitle1.setText("Zero Calibration");
        progressBar = dialogView.findViewById(R.id.progressBar1);
        tvProgressPercent = dialogView.findViewById(R.id.tvProgressPercent1);
        progressBar.setMax(4);
        progressBar.setProgress(0);
        tvProgressPercent.setText("0/4");
        dialog = builder.create();
        dialog.show();

        timerCalibration = new Timer();
        // Uses the label-only constructor, as Init does.
        myTimerTaskCalibration_gfm = new MyTimerTaskCalibration_GFM(getApplicationContext(), gfmWorkData, "ZERO", (byte) 0x0B);
        timerCalibration.schedule(myTimerTaskCalibration_gfm, 0, 1000);
    }

    @Override
    public void onBackPressed(){
        // The default Back handling runs first, and the frame, service reset and timer cancel
        // below still run within this same call.
        super.onBackPressed();
        // stop communication
        byte[] commandArr = new byte[16];
        // Same bytes as the automatic purge frame in onCreate, with the checksum and end byte
        // added in the same order.
        commandArr[0] = (byte) 0xBB;
        commandArr[1] = (byte) 0x75;
        commandArr[2] = (byte) 0x01;
        commandArr[3] = (byte) 0x32;
        commandArr[4] = (byte) 0x00;
        commandArr[5] = (byte) 0x00;
        commandArr[6] = (byte) 0x00;
        commandArr[7] = (byte) 0x00;
        commandArr[8] = (byte) 0x00;
        commandArr[9] = (byte) 0x00;
        commandArr[14] = gfmWorkData.XOR(commandArr);
        commandArr[15] = (byte) 0xEE;
        Intent intent = new Intent("send-on-click-data-event");
        // put command in intent
        intent.putExtra("command", commandArr);
        // send command
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // The service's measurement state is reset, and comment, photo name and barcode are
        // cleared, so none of them carry over to the next measurement. The flag-0 bind connects
        // only to a running service, so the field may still be null.
        if (gfmWriteSdFullService != null){
            gfmWriteSdFullService.setActive("STOPPED");
            gfmWriteSdFullService.setComment("");
            gfmWriteSdFullService.setPhotoName("");
            gfmWriteSdFullService.setBarcode("");
        }

        // onDestroy cancels the timer and task again later. Timer and TimerTask both allow
        // repeated cancel calls, and the later calls have no effect.
        if (timerCalibration != null){
            timerCalibration.cancel();
            myTimerTaskCalibration_gfm.cancel();
        }
    }
}
