/*
 * Runs the back-channel calibration screen for a connected gas device. onCreate reads the main and
 * global config files from the folder stored in preferences, sends 16-byte command packets on
 * "send-on-click-data-event" and registers three local receivers. Each packet arriving on
 * "send-data-event" is loaded into one shared GFM_workData, which setData then turns into text, a
 * 150-point rolling graph and error sounds. The four buttons each disable all buttons, open a
 * modal progress dialog and run a MyTimerTaskCalibration_GFM every second. Progress and finish
 * messages on "timer-end-event" drive that dialog and write calibrations.txt entries, and the
 * finish message re-enables the buttons.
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
 * The activity only works once onCreate has loaded both config files. If either file is missing,
 * onCreate returns before gfmWorkData, the views and the receivers are set up.
 */
public class BackCalibrationGFM extends AppCompatActivity {
    ConfigFile_1 configFile_1;
    /**
     * Words read from the main config file. Indexes 3, 4 and 5 are parsed into the GFM_workData
     * constructor.
     */
    String[] wordsConfig;
    GlobalConfigFileGFM globalConfigFileGFM;
    /**
     * Words from the global config file. Indexes 0 to 4 fill the date and time patterns, the
     * object and operator names and the purge flag.
     */
    String[] globalConfigArr;
    /**
     * Both patterns are handed to every ConfigFileCalibration built here, so all log entries use
     * the global config's formats.
     */
    String datePattern;
    String timePattern;
    String objectName;
    String operatorName;
    TextView tvBatteryBackCalibration;
    TextView tvConcentrationBackCalibration;
    TextView tvDetectorSignalBackCalibration;
    GraphView graphVCCBackCalibration;

    EditText etLowBackCalibration;
    EditText etHighBackCalibration;
    Button btnSetLowBackCalibration;
    Button btnSetHighBackCalibration;
    Button btnInitBackCalibration;
    Button btnZeroBackCalibration;

    LineGraphSeries<DataPoint> seriesVCCBackCalibration;
    DataPoint[] valuesVCCBackCalibration;
    /**
     * X coordinates 0 to 149, one per slot. They match the viewport's fixed X range set in
     * onCreate.
     */
    double[] xArrVCCBackCalibration = new double[150];
    /**
     * Rolling window of detector signal samples. Slot 0 is the oldest and slot 149 the newest.
     */
    double[] yArrVCCBackCalibration = new double[150];

    /**
     * One counter for each error bit group tested in setData. Each counts the packets that have
     * any bit of its group set.
     */
    int soundCounterFlow = 0;
    int soundCounterLeak = 0;
    int soundCounterBack = 0;
    /**
     * This placeholder player is released in onCreate and replaced with one built from
     * R.raw.sound2.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    GFM_workData gfmWorkData;
    ServiceConnection serviceConnectionWriteSd;
    /**
     * Null until onServiceConnected runs, which happens only if the bind in onCreate finds the
     * service.
     */
    GFMWriteSdFullService gfmWriteSdFullService;
    Vibrator vibrator;
    /**
     * Parsed from global config index 4. When true, onCreate sends an extra packet before the
     * start packet.
     */
    boolean flagAutomaticPurge = false;
    /**
     * A new Timer is created on each accepted click. The field keeps only the latest one, which
     * onDestroy and onBackPressed cancel.
     */
    Timer timerCalibration;
    MyTimerTaskCalibration_GFM myTimerTaskCalibration_gfm;

    /**
     * These four fields belong to the dialog built by the most recent click.
     * mMessageReceiverTimerEnd writes progress into them and dismisses that dialog.
     */
    View dialogView;
    AlertDialog dialog;
    ProgressBar progressBar;
    TextView tvProgressPercent;

    /**
     * Used as a folder name, so each device's calibrations.txt lives under GFM
     * 2.0/files/<serial>/calibrations.
     */
    String deviceSerialNumber = "";

    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the extra value "FINISH" closes the screen. Any other value is ignored.
            if(intent.getStringExtra("FINISH").equals("FINISH")){
                finish();
            }
        }
    };

    private final BroadcastReceiver mMessageReceiverGFMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The packet's raw value array is logged at debug level before it is applied.
            GFM_data receivedValue = intent.getParcelableExtra("GFM_data");
            Log.d("GFM_data", Arrays.toString(receivedValue.value));

            // setValue must come first, because setData reads its battery, concentration, signal
            // and error fields from gfmWorkData.
            gfmWorkData.setValue(receivedValue.value);

            setData();
        }
    };

    /**
     * Handles two commands from the running calibration sequence: "update" advances the progress
     * dialog, and "finish" logs the result and resets the screen.
     */
    private final BroadcastReceiver mMessageReceiverTimerEnd = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if(command.equals("update")){
                String valueStr = intent.getStringExtra("valueStr");
                // The progress bar's max was set by the click (8, 3 or 4). valueStr replaces the
                // "0/8"-style label.
                int valueInt = intent.getIntExtra("valueInt", 0);
                progressBar.setProgress(valueInt);
                tvProgressPercent.setText(valueStr);
            }
            if(command.equals("finish")){
                // A finish message without channel or concentration extras still reaches the reset
                // steps below, but no file entry is written.
                String channel = null;
                String concentration = null;
                try{
                    channel = intent.getStringExtra("channel");
                    concentration = intent.getStringExtra("concentration");
                } catch (Exception e){
                }
                if(channel != null && concentration != null){
                    SharedPreferences sharedPreferences = getSharedPreferences("app_data", MODE_PRIVATE);
                    // With no stored folder the screen closes and returns early, skipping the
                    // button and dialog reset because the activity is ending.
                    String selectedFolderUriString = sharedPreferences.getString("selected_folder_uri", null);
                    if(selectedFolderUriString == null){
                        finish();
                        return;
                    }

                    DocumentFile selectedFolder = DocumentFile.fromTreeUri(context, Uri.parse(selectedFolderUriString));
                    if(selectedFolder != null && selectedFolder.exists()){
                        WorkWithFiles workWithFiles = new WorkWithFiles();
                        // createDirectories yields the GFM 2.0/files/<serial>/calibrations folder.
                        // findChildDocument returns null when calibrations.txt is not there yet.
                        DocumentFile calibrationsFolder = workWithFiles.createDirectories(selectedFolder, "GFM 2.0", "files", deviceSerialNumber, "calibrations");
                        DocumentFile tempFile = workWithFiles.findChildDocument(calibrationsFolder, "calibrations.txt");
                        ContentResolver contentResolver = getContentResolver();

                        if(tempFile == null){
                            // A missing log file is first created as text/plain in the
                            // calibrations folder.
                            tempFile = calibrationsFolder.createFile("text/plain", "calibrations.txt");
                            try {
                                Toast.makeText(context, (int) tempFile.length(), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                // Only the BACK channel with LOW or HIGH writes an entry. Other
                                // values still show the saved toast.
                                if(channel.equals("BACK")){
                                    if(concentration.equals("LOW")){
                                        // The entry is built from the current concentration and
                                        // detector-signal views, the EditText that holds the
                                        // entered low value, the "SET LOW" tag and the global date
                                        // and time patterns.
                                        ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(tempFile, tvConcentrationBackCalibration, tvDetectorSignalBackCalibration, etLowBackCalibration, 1, "SET LOW", datePattern, timePattern, contentResolver);
                                        configFileCalibration.writeConfigFile();
                                    } else if(concentration.equals("HIGH")){
                                        ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(tempFile, tvConcentrationBackCalibration, tvDetectorSignalBackCalibration, etHighBackCalibration, 1, "SET HIGH", datePattern, timePattern, contentResolver);
                                        configFileCalibration.writeConfigFile();
                                    }
                                }
                                Toast.makeText(context, getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // The file already exists, so the same channel and concentration
                            // dispatch runs directly.
                            if(channel.equals("BACK")){
                                if(concentration.equals("LOW")){
                                    ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(tempFile, tvConcentrationBackCalibration, tvDetectorSignalBackCalibration, etLowBackCalibration, 1, "SET LOW", datePattern, timePattern, contentResolver);
                                    configFileCalibration.writeConfigFile();
                                } else if(concentration.equals("HIGH")){
                                    ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(tempFile, tvConcentrationBackCalibration, tvDetectorSignalBackCalibration, etHighBackCalibration, 1, "SET HIGH", datePattern, timePattern, contentResolver);
                                    configFileCalibration.writeConfigFile();
                                }
                            }
                            // The saved toast appears for any channel value once the file exists,
                            // even when nothing was written.
                            Toast.makeText(context, getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // This is the only place that re-enables the four buttons the click handlers
                // disable. Set Low and Set High disable them only once the value is accepted.
                btnSetLowBackCalibration.setEnabled(true);
                btnSetHighBackCalibration.setEnabled(true);
                btnInitBackCalibration.setEnabled(true);
                btnZeroBackCalibration.setEnabled(true);
                dialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_calibration_gfm);
        // Keeps the display on while the calibration sequence and live data run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");

        WorkWithFiles workWithFiles = new WorkWithFiles();
        SharedPreferences sharedPreferences = getSharedPreferences("app_data", MODE_PRIVATE);
        // The folder URI is the one stored under "selected_folder_uri" in the app_data
        // preferences.
        String selectedFolderUriString = sharedPreferences.getString("selected_folder_uri", null);
        DocumentFile selectedFolder = DocumentFile.fromTreeUri(this, Uri.parse(selectedFolderUriString));
        ContentResolver contentResolver = getContentResolver();

        // Path: GFM 2.0/files/configs/configMainGFM/config.txt inside the chosen folder.
        DocumentFile tempFile = workWithFiles.findFile(selectedFolder, "GFM 2.0", "files", "configs", "configMainGFM", "config.txt");
        if(tempFile != null && tempFile.exists()){
            configFile_1 = new ConfigFile_1(tempFile, contentResolver);
            wordsConfig = configFile_1.readConfigFile();
        } else {
            // finish() only schedules closing, so onCreate returns here.
            finish();
            return;
        }

        // Path: GFM 2.0/files/configs/globalConfigGFM/config.txt. A missing file closes the screen
        // the same way as the main config.
        tempFile = workWithFiles.findFile(selectedFolder, "GFM 2.0", "files", "configs", "globalConfigGFM", "config.txt");
        if(tempFile != null && tempFile.exists()){
            globalConfigFileGFM = new GlobalConfigFileGFM(tempFile, contentResolver);
            globalConfigArr = globalConfigFileGFM.readConfigFile();

            datePattern = globalConfigArr[0];
            timePattern = globalConfigArr[1];
            objectName = globalConfigArr[2];
            operatorName = globalConfigArr[3];
            // Boolean.parseBoolean gives true only for "true" in any letter case. Every other
            // value, including a malformed one, turns purge off.
            flagAutomaticPurge = Boolean.parseBoolean(globalConfigArr[4]);
        } else {
            finish();
            return;
        }

        deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
        // musics enable
        mediaPlayer.release();
        // MediaPlayer.create returns a player that is already prepared, so playErrorMusic can call
        // start on it directly.
        mediaPlayer = MediaPlayer.create(this, R.raw.sound2);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        tvBatteryBackCalibration = findViewById(R.id.textViewBatteryBackCalibration);
        tvConcentrationBackCalibration = findViewById(R.id.textViewConcentrationBackCalibration);
        tvDetectorSignalBackCalibration = findViewById(R.id.textViewDetectorSignalBackCalibration);

        etLowBackCalibration = findViewById(R.id.editTextLowBackCalibration);
        etHighBackCalibration = findViewById(R.id.editTextHighBackCalibration);
        btnSetLowBackCalibration = findViewById(R.id.buttonSetLowBackCalibration);
        btnSetHighBackCalibration = findViewById(R.id.buttonSetHighBackCalibration);
        btnInitBackCalibration = findViewById(R.id.buttonInitBackCalibration);
        btnZeroBackCalibration = findViewById(R.id.buttonZeroBackCalibration);

        graphVCCBackCalibration = findViewById(R.id.graphVCCBackCalibration);
        // Starts the series with 150 points at y = 0, so the graph has its full width before the
        // first packet arrives.
        for (int i = 0; i < xArrVCCBackCalibration.length; i++) {
            xArrVCCBackCalibration[i] = i;
        }
        Arrays.fill(yArrVCCBackCalibration, 0);
        valuesVCCBackCalibration = new DataPoint[xArrVCCBackCalibration.length];
        for (int i = 0; i< xArrVCCBackCalibration.length; i++){
            double x = xArrVCCBackCalibration[i];
            double y = yArrVCCBackCalibration[i];
            DataPoint v = new DataPoint(x,y);
            valuesVCCBackCalibration[i] = v;
        }
        seriesVCCBackCalibration = new LineGraphSeries<>(valuesVCCBackCalibration);
        graphVCCBackCalibration.addSeries(seriesVCCBackCalibration);
        // Fixed bounds (Y 0 to 12000, X 0 to 149) stop the viewport from rescaling each time
        // setVCCBackCalibrationGraph resets the data.
        graphVCCBackCalibration.getViewport().setYAxisBoundsManual(true);
        graphVCCBackCalibration.getViewport().setMinY(0);
        graphVCCBackCalibration.getViewport().setMaxY(12000);
        graphVCCBackCalibration.getViewport().setXAxisBoundsManual(true);
        graphVCCBackCalibration.getViewport().setMinX(0);
        graphVCCBackCalibration.getViewport().setMaxX(149);
        graphVCCBackCalibration.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphVCCBackCalibration.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graphVCCBackCalibration.getGridLabelRenderer().setVerticalLabelsVisible(false);

        // Config words 3, 4 and 5 are parsed as int, double and boolean. A non-numeric word 3 or 4
        // throws NumberFormatException here.
        gfmWorkData = new GFM_workData(Integer.parseInt(wordsConfig[3]), Double.parseDouble(wordsConfig[4]), Boolean.parseBoolean(wordsConfig[5]));

        // Every packet uses the same frame: 16 bytes, 0xBB first and 0xEE last. Byte 14 is
        // computed by gfmWorkData.XOR from the array as filled so far, so it has to be set after
        // bytes 0 to 13.
        if(flagAutomaticPurge){
            byte[] sendBytesGFM = new byte[16];
            sendBytesGFM[0] = (byte) 0xBB;
            sendBytesGFM[1] = (byte) 0x75;
            sendBytesGFM[2] = (byte) 0x01;
            sendBytesGFM[3] = (byte) 50;
            sendBytesGFM[4] = (byte) 0x00;
            sendBytesGFM[5] = (byte) 0x00;
            sendBytesGFM[6] = (byte) 0x00;
            sendBytesGFM[7] = (byte) 0x00;
            sendBytesGFM[8] = (byte) 0x00;
            sendBytesGFM[9] = (byte) 0x00;
            sendBytesGFM[10] = (byte) 0x00;
            sendBytesGFM[11] = (byte) 0x00;
            sendBytesGFM[12] = (byte) 0x00;
            sendBytesGFM[13] = (byte) 0x00;
            sendBytesGFM[14] = gfmWorkData.XOR(sendBytesGFM);
            sendBytesGFM[15] = (byte) 0xEE;

            // The packet travels as the byte-array extra "command" on the local broadcast
            // "send-on-click-data-event".
            Intent stopIntent = new Intent("send-on-click-data-event");
            stopIntent.putExtra("command", sendBytesGFM);
            LocalBroadcastManager.getInstance(this).sendBroadcast(stopIntent);
        }

        // Sent on every open, after the optional purge packet. Its byte 4, 0x2B, is the same value
        // each button passes to MyTimerTaskCalibration_GFM.
        byte[] startCommand = new byte[16];
        startCommand[0] = (byte) 0xBB;
        startCommand[1] = (byte) 0x75;
        startCommand[2] = (byte) 0x01;
        startCommand[3] = (byte) 48;
        startCommand[4] = (byte) 0x2B;
        startCommand[5] = (byte) 0x00;
        startCommand[6] = (byte) 0x07;
        startCommand[7] = (byte) 0x03;
        startCommand[8] = (byte) 0x04;
        startCommand[9] = (byte) 0x00;
        startCommand[10] = (byte) 0x00;
        startCommand[11] = (byte) 0x00;
        startCommand[12] = (byte) 0x00;
        startCommand[13] = (byte) 0x00;
        startCommand[14] = gfmWorkData.XOR(startCommand);
        startCommand[15] = (byte) 0xEE;

        Intent startIntent = new Intent("send-on-click-data-event");
        startIntent.putExtra("command", startCommand);
        LocalBroadcastManager.getInstance(this).sendBroadcast(startIntent);

        // The receivers are registered only after both packets are sent and all views exist, so
        // setData never runs on unset fields.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverCloseActivity, new IntentFilter("event-close-activity"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGFMData, new IntentFilter("send-data-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverTimerEnd, new IntentFilter("timer-end-event"));

        // Tags the bound service's recording as "CALIBRATION BACK" in the "STOPPED" state as soon
        // as the binding completes.
        serviceConnectionWriteSd = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                gfmWriteSdFullService = ((GFMWriteSdFullService.MyBinder3) service).getService();
                gfmWriteSdFullService.setTypeMesuaring("CALIBRATION BACK");
                gfmWriteSdFullService.setActive("STOPPED");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        // With flags 0 (no BIND_AUTO_CREATE), the bind connects only to a service that is already
        // running and does not start one.
        bindService(new Intent(this, GFMWriteSdFullService.class), serviceConnectionWriteSd, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onServiceConnected runs asynchronously, so on the first resume the field is usually
        // still null. Later resumes reapply the same two settings.
        if(gfmWriteSdFullService != null){
            gfmWriteSdFullService.setTypeMesuaring("CALIBRATION BACK");
            gfmWriteSdFullService.setActive("STOPPED");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This unbind balances the bindService call in onCreate, which a missing config file
        // skips. The receivers registered there are released here too.
        if(serviceConnectionWriteSd != null){
            unbindService(serviceConnectionWriteSd);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCloseActivity);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGFMData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverTimerEnd);
        // A sequence still running when the screen closes without Back stops here.
        if(timerCalibration != null){
            timerCalibration.cancel();
            myTimerTaskCalibration_gfm.cancel();
        }
        if(mediaPlayer != null){
            mediaPlayer.release();
        }
    }

    /**
     * Runs on the main thread for each packet, because LocalBroadcastManager delivers to receivers
     * through the main looper.
     */
    @SuppressLint("SetTextI18n")
    public void setData(){
        // top info
        tvBatteryBackCalibration.setText(String.valueOf(gfmWorkData.SOC_battery));

        // detector info
        tvConcentrationBackCalibration.setText(String.format(Locale.getDefault(), "%1$.2f", gfmWorkData.concentrationCH4_2BDouble));
        // The concentration uses the device locale with two decimals: 1.5 shows as "1.50" in
        // English and "1,50" in German.
        tvDetectorSignalBackCalibration.setText(String.valueOf(gfmWorkData.VCC_2B));
        setVCCBackCalibrationGraph();

        // notification and sound system
        if((gfmWorkData.flag_Error_State&0b10010000) != 0){
            soundCounterFlow++;
            if(soundCounterFlow == 5){
                playErrorMusic();
                soundCounterFlow = 0;
            }
        }
        if((gfmWorkData.flag_Error_State&0b01001000) != 0){
            soundCounterLeak++;
            if(soundCounterLeak == 5){
                playErrorMusic();
                soundCounterLeak = 0;
            }
        }
        if((gfmWorkData.flag_Error_State&0b00100100) != 0){
            soundCounterBack++;
            if(soundCounterBack == 5){
                playErrorMusic();
                soundCounterBack = 0;
            }
        }
    }

    /**
     * The oldest sample is dropped by moving slots 1 to 149 into 0 to 148. The length guard
     * matters only for an empty array, never for the fixed 150 slots.
     */
    public void setVCCBackCalibrationGraph() {
        // The points are rebuilt with this sample first, then handed to resetData, so the graph
        // shows the same packet as the text values.
        if (yArrVCCBackCalibration.length - 1 >= 0)
            System.arraycopy(yArrVCCBackCalibration, 1, yArrVCCBackCalibration, 0, yArrVCCBackCalibration.length - 1);
        // The newest VCC_2B sample always goes into the last slot, 149, which is also the
        // viewport's MaxX.
        yArrVCCBackCalibration[149] = gfmWorkData.VCC_2B;
        // A fresh DataPoint is built for every slot because each y value moves one place left on
        // each packet.
        for (int i = 0; i< xArrVCCBackCalibration.length; i++){
            double x = xArrVCCBackCalibration[i];
            double y = yArrVCCBackCalibration[i];
            DataPoint v = new DataPoint(x,y);
            valuesVCCBackCalibration[i] = v;
        }
        seriesVCCBackCalibration.resetData(valuesVCCBackCalibration);
    }

    /**
     * Reuses the single player created in onCreate. After playback completes, start plays the
     * sound from the beginning again.
     */
    public void playErrorMusic(){
        new Thread(() ->    // Use Runnable in Thread
                mediaPlayer.start()).start(); // Play music
    }

    public void onClickSetLowBackCalibration(View view) {
        // Vibrates for 200 ms at amplitude 5 on the 1 to 255 scale, as each button handler does.
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));
        try {
            // The entry is multiplied by 100 and rounded to int, so 1.5 becomes 150. Text that
            // does not parse as a float throws and ends in the catch toast below.
            int concentration = Math.round(Float.parseFloat(String.valueOf(etLowBackCalibration.getText())) *100);
            // The accepted range is 150 to 300, which is 1.5 to 3.0 as typed. "2.25" gives 225 and
            // is accepted, while "3.01" gives 301 and is rejected.
            if(concentration >= 150 && concentration <= 300){
                // All four buttons are disabled once the input is accepted. Only the timer-end
                // finish broadcast enables them again.
                btnZeroBackCalibration.setEnabled(false);
                btnSetLowBackCalibration.setEnabled(false);
                btnSetHighBackCalibration.setEnabled(false);
                btnInitBackCalibration.setEnabled(false);
                // progress bar
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialogView = getLayoutInflater().inflate(R.layout.dialog_progress, null);
                builder.setView(dialogView);
                builder.setCancelable(false);
                TextView tvProgressTitle = dialogView.findViewById(R.id.tvProgressTitle1);
                tvProgressTitle.setText("Set Low Calibration");
                progressBar = dialogView.findViewById(R.id.progressBar1);
                tvProgressPercent = dialogView.findViewById(R.id.tvProgressPercent1);
                // Eight steps, matching the "0/8" label. The update broadcasts move the bar
                // through them.
                progressBar.setMax(8);
                progressBar.setProgress(0);
                tvProgressPercent.setText("0/8");
                dialog = builder.create();
                dialog.show();

                // Command for automation configuring parameters
                int MSB = concentration/256;
                int LSB = concentration%256;
                timerCalibration = new Timer();
                myTimerTaskCalibration_gfm = new MyTimerTaskCalibration_GFM(getApplicationContext(), gfmWorkData, "SET LOW", MSB, LSB, (byte) 0x2B);
                // Delay 0 runs the first step immediately, then one step every 1000 ms until the
                // task or timer is cancelled.
                timerCalibration.schedule(myTimerTaskCalibration_gfm, 0, 1000);
            } else {
                Toast.makeText(getApplicationContext(), "Please, enter the valid value. Valid value from 1.5 to 3.0.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e){
            Toast.makeText(getApplicationContext(), "Please, enter the valid value (example: 1.5).", Toast.LENGTH_LONG).show();
        }
    }

    public void onClickSetHighBackCalibration(View view) {
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));

        try {
            // Same scaling as the low value. "55.5" becomes 5550.
            int concentration = Math.round(Float.parseFloat(String.valueOf(etHighBackCalibration.getText())) *100);
            // The accepted range is 40.0 to 100.0 as typed. The 10000 upper end gives MSB 39 and
            // LSB 16 (39*256 + 16), and 5550 gives MSB 21 and LSB 174.
            if(concentration >= 4000 && concentration <= 10000){
                btnZeroBackCalibration.setEnabled(false);
                btnSetLowBackCalibration.setEnabled(false);
                btnSetHighBackCalibration.setEnabled(false);
                btnInitBackCalibration.setEnabled(false);
                // progress bar
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialogView = getLayoutInflater().inflate(R.layout.dialog_progress, null);
                builder.setView(dialogView);
                builder.setCancelable(false);
                TextView tvProgressTitle = dialogView.findViewById(R.id.tvProgressTitle1);
                tvProgressTitle.setText("Set High Calibration");
                progressBar = dialogView.findViewById(R.id.progressBar1);
                tvProgressPercent = dialogView.findViewById(R.id.tvProgressPercent1);
                // Also eight steps, the same as Set Low.
                progressBar.setMax(8);
                progressBar.setProgress(0);
                tvProgressPercent.setText("0/8");
                dialog = builder.create();
                dialog.show();

                // Command for automation configuring parameters
                int MSB = concentration/256;
                int LSB = concentration%256;
                timerCalibration = new Timer();
                myTimerTaskCalibration_gfm = new MyTimerTaskCalibration_GFM(getApplicationContext(), gfmWorkData, "SET HIGH", MSB, LSB, (byte) 0x2B);
                timerCalibration.schedule(myTimerTaskCalibration_gfm, 0, 1000);
            } else {
                Toast.makeText(getApplicationContext(), "Please, enter the valid value. Valid value from 40.0 to 100.0.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e){
            Toast.makeText(getApplicationContext(), "Please, enter the valid value (example: 40.0).", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike Set Low and Set High, Init disables the buttons before any check and writes its
     * "INIT" entry at click time. The finish handler writes entries only for BACK with LOW or
     * HIGH.
     */
    public void onClickInitBackCalibration(View view) {
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));
        btnZeroBackCalibration.setEnabled(false);
        btnSetLowBackCalibration.setEnabled(false);
        btnSetHighBackCalibration.setEnabled(false);
        btnInitBackCalibration.setEnabled(false);

        SharedPreferences sharedPreferences = getSharedPreferences("app_data", MODE_PRIVATE);
        String selectedFolderUriString = sharedPreferences.getString("selected_folder_uri", null);
        // The screen closes here with the buttons still disabled, and no dialog or timer is
        // started.
        if(selectedFolderUriString == null){
            finish();
            return;
        }

        DocumentFile selectedFolder = DocumentFile.fromTreeUri(this, Uri.parse(selectedFolderUriString));
        // If the folder no longer exists, no entry is written, but the dialog and timer below
        // still start.
        if(selectedFolder != null && selectedFolder.exists()){
            WorkWithFiles workWithFiles = new WorkWithFiles();
            DocumentFile calibrationsFolder = workWithFiles.createDirectories(selectedFolder, "GFM 2.0", "files", deviceSerialNumber, "calibrations");
            DocumentFile tempFile = workWithFiles.findChildDocument(calibrationsFolder, "calibrations.txt");
            ContentResolver contentResolver = getContentResolver();

            if(tempFile == null){
                tempFile = calibrationsFolder.createFile("text/plain", "calibrations.txt");
                try {
                    Toast.makeText(this, (int) tempFile.length(), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(tempFile, tvConcentrationBackCalibration, tvDetectorSignalBackCalibration, null, 1, "INIT", datePattern, timePattern, contentResolver);
                    configFileCalibration.writeConfigFile();
                    Toast.makeText(this, getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
                }
            } else {
                // The null EditText means an "INIT" entry records only the two live views, with no
                // entered value.
                ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(tempFile, tvConcentrationBackCalibration, tvDetectorSignalBackCalibration, null, 1, "INIT", datePattern, timePattern, contentResolver);
                configFileCalibration.writeConfigFile();
                Toast.makeText(this, getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
            }
        }

        // progress bar
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialogView = getLayoutInflater().inflate(R.layout.dialog_progress, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        TextView tvProgressTitle = dialogView.findViewById(R.id.tvProgressTitle1);
        tvProgressTitle.setText("Init Calibration");
        progressBar = dialogView.findViewById(R.id.progressBar1);
        tvProgressPercent = dialogView.findViewById(R.id.tvProgressPercent1);
        // Init has three steps, matching the "0/3" label.
        progressBar.setMax(3);
        progressBar.setProgress(0);
        tvProgressPercent.setText("0/3");
        dialog = builder.create();
        dialog.show();

        timerCalibration = new Timer();
        // This constructor takes no MSB and LSB, because Init carries no entered concentration.
        myTimerTaskCalibration_gfm = new MyTimerTaskCalibration_GFM(getApplicationContext(), gfmWorkData, "INIT", (byte) 0x2B);
        timerCalibration.schedule(myTimerTaskCalibration_gfm, 0, 1000);
    }

    /**
     * Follows the same order as Init: disable the buttons, write a "ZERO" entry at click time,
     * then start a four-step sequence.
     */
    public void onClickZeroBackCalibration(View view) {
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));
        btnZeroBackCalibration.setEnabled(false);
        btnSetLowBackCalibration.setEnabled(false);
        btnSetHighBackCalibration.setEnabled(false);
        btnInitBackCalibration.setEnabled(false);

        SharedPreferences sharedPreferences = getSharedPreferences("app_data", MODE_PRIVATE);
        String selectedFolderUriString = sharedPreferences.getString("selected_folder_uri", null);
        if(selectedFolderUriString == null){
            finish();
            return;
        }

        DocumentFile selectedFolder = DocumentFile.fromTreeUri(this, Uri.parse(selectedFolderUriString));
        if(selectedFolder != null && selectedFolder.exists()){
            WorkWithFiles workWithFiles = new WorkWithFiles();
            // The same GFM 2.0/files/<serial>/calibrations path and calibrations.txt file that
            // Init and the finish handler use.
            DocumentFile calibrationsFolder = workWithFiles.createDirectories(selectedFolder, "GFM 2.0", "files", deviceSerialNumber, "calibrations");
            DocumentFile tempFile = workWithFiles.findChildDocument(calibrationsFolder, "calibrations.txt");
            ContentResolver contentResolver = getContentResolver();

            if(tempFile == null){
                tempFile = calibrationsFolder.createFile("text/plain", "calibrations.txt");
                try {
                    Toast.makeText(this, (int) tempFile.length(), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(tempFile, tvConcentrationBackCalibration, tvDetectorSignalBackCalibration, null, 1, "ZERO", datePattern, timePattern, contentResolver);
                    configFileCalibration.writeConfigFile();
                    Toast.makeText(this, getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
                }
            } else {
                ConfigFileCalibration configFileCalibration = new ConfigFileCalibration(tempFile, tvConcentrationBackCalibration, tvDetectorSignalBackCalibration, null, 1, "ZERO", datePattern, timePattern, contentResolver);
                configFileCalibration.writeConfigFile();
                Toast.makeText(this, getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
            }
        }

        // progress bar
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialogView = getLayoutInflater().inflate(R.layout.dialog_progress, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        TextView tvProgressTitle = dialogView.findViewById(R.id.tvProgressTitle1);
        tvProgressTitle.setText("Zero Calibration");
        progressBar = dialogView.findViewById(R.id.progressBar1);
        tvProgressPercent = dialogView.findViewById(R.id.tvProgressPercent1);
        // Zero has four steps, matching the "0/4" label.
        progressBar.setMax(4);
        progressBar.setProgress(0);
        tvProgressPercent.setText("0/4");
        dialog = builder.create();
        dialog.show();

        timerCalibration = new Timer();
        // Tagged "ZERO" with the same 0x2B byte as the other sequences.
        myTimerTaskCalibration_gfm = new MyTimerTaskCalibration_GFM(getApplicationContext(), gfmWorkData, "ZERO", (byte) 0x2B);
        timerCalibration.schedule(myTimerTaskCalibration_gfm, 0, 1000);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed only schedules the finish, so the packet, service reset and timer
        // cancel below still run.
        super.onBackPressed();

        // The same packet onCreate sends when automatic purge is on (byte 3 = 50), sent here every
        // time the screen is left by Back.
        byte[] sendBytesGFM = new byte[16];
        sendBytesGFM[0] = (byte) 0xBB;
        sendBytesGFM[1] = (byte) 0x75;
        sendBytesGFM[2] = (byte) 0x01;
        sendBytesGFM[3] = (byte) 50;
        sendBytesGFM[4] = (byte) 0x00;
        sendBytesGFM[5] = (byte) 0x00;
        sendBytesGFM[6] = (byte) 0x00;
        sendBytesGFM[7] = (byte) 0x00;
        sendBytesGFM[8] = (byte) 0x00;
        sendBytesGFM[9] = (byte) 0x00;
        sendBytesGFM[10] = (byte) 0x00;
        sendBytesGFM[11] = (byte) 0x00;
        sendBytesGFM[12] = (byte) 0x00;
        sendBytesGFM[13] = (byte) 0x00;
        sendBytesGFM[14] = gfmWorkData.XOR(sendBytesGFM);
        sendBytesGFM[15] = (byte) 0xEE;

        Intent stopIntent = new Intent("send-on-click-data-event");
        stopIntent.putExtra("command", sendBytesGFM);
        LocalBroadcastManager.getInstance(this).sendBroadcast(stopIntent);

        // The service fields are cleared so that a later activity starts from an empty comment,
        // photo name and barcode. The field is null when the flag-0 bind found no running service.
        if(gfmWriteSdFullService != null){
            gfmWriteSdFullService.setActive("STOPPED");
            gfmWriteSdFullService.setComment("");
            gfmWriteSdFullService.setPhotoName("");
            gfmWriteSdFullService.setBarcode("");
        }

        // myTimerTaskCalibration_gfm is assigned together with timerCalibration, so it is non-null
        // whenever the timer is. Cancelling the Timer drops its schedule, and cancelling the task
        // stops any further runs.
        if(timerCalibration != null){
            timerCalibration.cancel();
            myTimerTaskCalibration_gfm.cancel();
        }
    }
}
