/*
 * Shows live readings from a flow unit and a laser unit, and starts or stops measurement runs on
 * them, all through LocalBroadcastManager. Readings arrive as GFM_data and Laser_data parcelables,
 * and command frames leave as byte arrays on "send-on-click-data-event" and
 * "send-on-click-laser-data-event". onCreate reads the unit, global and laser config files, builds
 * the two work-data holders that the receivers and button handlers share, registers seven
 * receivers and binds LaserWriteSdFullService. Once both holders have data, each reading makes
 * setData refresh the text views and the 150-sample flow graph. Start runs a photo, time and
 * comment dialog chain that ends in startDimension. Stop and Back send stop frames and mark the
 * service STOPPED.
 */
package com.valrorel.gfm_application;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

public class Manual_Laser extends AppCompatActivity {
    /**
     * Tag used only by the service connect and disconnect logs.
     */
    private static final String TAG = "DEBUG_LIST_VIEW";
    /**
     * Request code for the camera intent; onActivityResult uses it to tell the camera result apart
     * from the barcode scanner's.
     */
    private static final int IMAGE_REQUEST = 55;
    Vibrator vibrator;
    /**
     * Count-up timer behind the elapsed-time text. While it is non-null, onClickStartManual
     * refuses to start another run. Stop, Back and the timer-end broadcast cancel it and set it
     * back to null.
     */
    CountUpTimer timer;
    /**
     * Set only for automatic runs; it fires MyTimerTaskManualLaser once a second.
     */
    Timer timerManual;
    TextView tvBatteryManual, tvFlowManual, tvLeak1Manual, tvLatitudeManual, tvLongitudeManual, tvFlowUnitsManual,
            tvLeak1UnitsManual, tvTimePassedManual, tvBatteryVoltageLabelManual, tvBatteryVoltageManual, tvBatteryVoltageUnitsManual, tvConcentration;
    ServiceConnection serviceConnectionWriteSd;
    LaserWriteSdFullService laserWriteSdFullService;
    /**
     * wordsConfigGfm[3], [4] and [5] feed the GFM_workData constructor, and globalConfigArr[4]
     * feeds flagAutomaticPurge.
     */
    String[] globalConfigArr, wordsConfig, wordsConfigGfm;
    GraphView graphSpeedOfFlowManual;
    DataPoint[] valuesSpeedOfFlowManual;
    LineGraphSeries<DataPoint> seriesSpeedOfFlowManual;
    /**
     * Rolling window of 150 flow samples for the graph. x stays 0..149, y shifts left by one per
     * reading, and the newest value lands at index 149.
     */
    double[] xArrFlowManual = new double[150];
    double[] yArrFlowManual = new double[150];
    /**
     * One counter per error-bit group; each group rings once for every fifth reading that has its
     * bits set.
     */
    int soundCounterFlow = 0, soundCounterLeak = 0, soundCounterBack = 0;
    Config_Laser_2 config_laser_2;
    Config_Laser_3 config_laser_3;
    MediaPlayer mediaPlayer;
    GlobalConfigFileGFM globalConfigFileGFM;
    ConfigFile_1 configFile_1;
    ConfigFile_3 configFile_3;
    GFM_workData gfmWorkData;
    GFM_Laser_workData gfm_laser_workData;
    /**
     * Read from the global config; when true, start and stop also send the extra frames guarded by
     * this flag.
     */
    boolean flagAutomaticPurge = false;
    MyTimerTaskManualLaser myTimerTaskManualLaser;
    /**
     * photoPath is the full path of the file handed to the camera. photoName is the bare file name
     * passed to the service, or empty when the photo is skipped or cancelled.
     */
    String photoPath, photoName;
    /**
     * Builds the screen in a fixed order: the unit config, then the two tree-URI config files,
     * which end the activity when missing, then GFM_workData, receivers, tables, views, graph,
     * laser configs and finally the service binding. Anything that needs wordsConfigGfm or
     * globalConfigArr has to stay below the two early returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_laser);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The unit config comes from app-specific storage at <external
        // files>/configs/configMainLaser/config.txt.
        File dirTmpConfig = getExternalFilesDir(null);
        File subTmpConfig = new File(dirTmpConfig.getAbsolutePath() + "/configs");
        File subSubDirTmpConfig = new File(subTmpConfig.getAbsolutePath() + "/configMainLaser");
        File CFFile = new File(subSubDirTmpConfig, "config.txt");
        configFile_3 = new ConfigFile_3(CFFile);
        wordsConfig = configFile_3.readConfigFile();

        WorkWithFiles workWithFiles = new WorkWithFiles();

        // The GFM config files are read through the folder tree the user picked, whose URI is
        // stored in the app_data preferences under selected_folder_uri. Both are looked up as GFM
        // 2.0/files/configs/<name>/config.txt inside that tree.
        Uri treeUri = Uri.parse(getSharedPreferences("app_data", Context.MODE_PRIVATE).getString("selected_folder_uri", null));
        DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
        ContentResolver contentResolver = getContentResolver();
        DocumentFile mainConfigGfm = workWithFiles.findFile(documentFile, "GFM 2.0", "files", "configs",
                "configMainGFM", "config.txt");
        if(mainConfigGfm != null && mainConfigGfm.exists()) {
            configFile_1 = new ConfigFile_1(mainConfigGfm, contentResolver);
            // The GFM config goes into wordsConfigGfm; wordsConfig stays the laser unit, whose [0]
            // is compared against the unit string resources.
            wordsConfigGfm = configFile_1.readConfigFile();
        } else {
            finish();
            return;
        }

        DocumentFile globalConfigGfm = workWithFiles.findFile(documentFile, "GFM 2.0", "files", "configs",
                "globalConfigGFM", "config.txt");
        if(globalConfigGfm != null && globalConfigGfm.exists()){
            globalConfigFileGFM = new GlobalConfigFileGFM(globalConfigGfm, contentResolver);
            globalConfigArr = globalConfigFileGFM.readConfigFile();
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // text leaves purge off.
            flagAutomaticPurge = Boolean.parseBoolean(globalConfigArr[4]);
        }
        else {
            // finish only schedules the close, so onCreate returns here.
            finish();
            return;
        }

        // Field [3] is parsed as an int, [4] as a double and [5] as a boolean; a field that does
        // not parse throws here.
        gfmWorkData = new GFM_workData(Integer.parseInt(wordsConfigGfm[3]), Double.parseDouble(wordsConfigGfm[4]), Boolean.parseBoolean(wordsConfigGfm[5]));

        // Each receiver registered here is unregistered in onDestroy. The filter names must match
        // the actions the senders use.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverCloseActivity, new IntentFilter("event-close-activity"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGeoData, new IntentFilter("geo-data-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGFMData, new IntentFilter("send-data-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverLaserData, new IntentFilter("send-data-laser-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverTimerEnd, new IntentFilter("timer-end-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverTableLaserData, new IntentFilter("send-on-table-laser-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverTablePressureData, new IntentFilter("send-on-table-pressure-event"));

        // Both tables are only read here; their objects are not kept.
        LaserTable laserTable = new LaserTable(getApplicationContext());
        laserTable.readTable();

        PressureTable pressureTable = new PressureTable(getApplicationContext());
        pressureTable.readTable();

        // The same player serves every error sound in playErrorMusic and is released in onDestroy.
        mediaPlayer = MediaPlayer.create(this, R.raw.sound2);
        tvBatteryManual = findViewById(R.id.textViewBatteryManual);
        tvFlowManual = findViewById(R.id.textViewFlowManual);
        tvLeak1Manual = findViewById(R.id.textViewLeak1Manual);
        tvLatitudeManual = findViewById(R.id.textViewLatitudeManual);
        tvLongitudeManual = findViewById(R.id.textViewLongitudeManual);
        tvFlowUnitsManual = findViewById(R.id.textViewFlowUnitsManual);
        tvLeak1UnitsManual = findViewById(R.id.textViewLeak1UnitsManual);
        tvTimePassedManual = findViewById(R.id.textViewTimePassedManual);
        tvBatteryVoltageLabelManual = findViewById(R.id.textViewBatteryVoltageLabelManual);
        tvBatteryVoltageManual = findViewById(R.id.textViewBatteryVoltageManual);
        tvBatteryVoltageUnitsManual = findViewById(R.id.textViewBatteryVoltageUnitsManual);
        tvConcentration = findViewById(R.id.textViewConcentrationManual);

        // Only the leak units are set here; setData sets the flow units on each reading. A unit
        // string matching none of the four leaves the view as laid out.
        if (wordsConfig[0].equals(getString(R.string.cfm_str))) {
            tvLeak1UnitsManual.setText(getString(R.string.cfm_short_str));
        } else if (wordsConfig[0].equals(getString(R.string.lpm_str))) {
            tvLeak1UnitsManual.setText(getString(R.string.lpm_short_str));
        } else if (wordsConfig[0].equals(getString(R.string.gph_str))) {
            tvLeak1UnitsManual.setText(getString(R.string.gph_short_str));
        } else if (wordsConfig[0].equals(getString(R.string.kgph_str))) {
            tvLeak1UnitsManual.setText(getString(R.string.kgph_short_str));
        }

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        graphSpeedOfFlowManual = findViewById(R.id.graphSpeedOfFlowManual);
        // The graph starts as 150 points, all at zero.
        for (int i = 0; i < xArrFlowManual.length; i++) xArrFlowManual[i] = i;
        Arrays.fill(yArrFlowManual, 0);
        valuesSpeedOfFlowManual = new DataPoint[xArrFlowManual.length];
        for (int i = 0; i < xArrFlowManual.length; i++) {
            valuesSpeedOfFlowManual[i] = new DataPoint(i, yArrFlowManual[i]);
        }
        seriesSpeedOfFlowManual = new LineGraphSeries<>(valuesSpeedOfFlowManual);
        graphSpeedOfFlowManual.addSeries(seriesSpeedOfFlowManual);
        // With fixed bounds, y runs from 0 to 250 and x covers the 150 indices, so the view does
        // not rescale as values change.
        graphSpeedOfFlowManual.getViewport().setYAxisBoundsManual(true);
        graphSpeedOfFlowManual.getViewport().setMinY(0);
        graphSpeedOfFlowManual.getViewport().setMaxY(250);
        graphSpeedOfFlowManual.getViewport().setXAxisBoundsManual(true);
        graphSpeedOfFlowManual.getViewport().setMinX(0);
        graphSpeedOfFlowManual.getViewport().setMaxX(149);
        graphSpeedOfFlowManual.getGridLabelRenderer().setHorizontalLabelsVisible(false);


        // Uses the same folder layout as the unit config, under config_laser_2. Only
        // readConfigFile is called, and its result is not kept.
        File dirTmpLaser2 = getExternalFilesDir(null);
        File subTmpLaser2 = new File(dirTmpLaser2.getAbsolutePath() + "/configs");
        File subSubDirTmpLaser2 = new File(subTmpLaser2.getAbsolutePath() + "/config_laser_2");
        File CFFile2 = new File(subSubDirTmpLaser2, "config.txt");

        config_laser_2 = new Config_Laser_2(CFFile2);
        config_laser_2.readConfigFile();

        File dirTmp = getExternalFilesDir(null);
        File subTmp = new File(dirTmp.getAbsolutePath() + "/configs");
        File subSubDirTmp = new File(subTmp.getAbsolutePath() + "/config_laser_tmp");
        File CFFileTmp = new File(subSubDirTmp, "config.txt");

        // The laser work file under config_laser_tmp. Its first three fields are parsed as ints
        // into GFM_Laser_workData, which also keeps config_laser_3, and onClickZero writes back
        // through this same object.
        config_laser_3 = new Config_Laser_3(CFFileTmp);
        String[] configLaser = config_laser_3.readConfigFile();

        gfm_laser_workData = new GFM_Laser_workData(Integer.parseInt(configLaser[0]),
                Integer.parseInt(configLaser[1]), Integer.parseInt(configLaser[2]),
                config_laser_3);

        // On connect the service is set to MEASUREMENT; onResume repeats this on later returns to
        // the screen.
        serviceConnectionWriteSd = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                Log.d(TAG, "MainActivity onServiceWriteSdConnected");
                LaserWriteSdFullService.MyBinder4 binder = (LaserWriteSdFullService.MyBinder4) iBinder;
                laserWriteSdFullService = binder.getService();
                laserWriteSdFullService.setTypeMesuaring("MEASUREMENT");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                Log.d(TAG, "MainActivity onServiceWriteSdDisconnected");
            }
        };

        // Flag 0 does not create the service, so the connection, and with it
        // laserWriteSdFullService, exists only while the service is already running.
        Intent intent = new Intent(this, LaserWriteSdFullService.class);
        bindService(intent, serviceConnectionWriteSd, 0);
    }

    /**
     * The binding callback is delivered on the main thread after onCreate's first resume, so on
     * that pass the field is still null and onServiceConnected does the setup. Later resumes, such
     * as the return from the camera or scanner, put the service back to MEASUREMENT and STOPPED.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (laserWriteSdFullService != null) {
            laserWriteSdFullService.setTypeMesuaring("MEASUREMENT");
            laserWriteSdFullService.setActive("STOPPED");
        }
    }

    /**
     * Tears down what onCreate set up: the service binding, all seven receivers, the automatic-run
     * timer and the player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate returns before binding when a config file is missing.
        if (serviceConnectionWriteSd != null) {
            unbindService(serviceConnectionWriteSd);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCloseActivity);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGeoData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGFMData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverLaserData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverTimerEnd);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverTableLaserData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverTablePressureData);
        // An automatic run left by Back or a close stops with the screen.
        if (timerManual != null) {
            timerManual.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * Ends the screen when a component broadcasts event-close-activity with FINISH set to
     * "FINISH"; any other value is ignored.
     */
    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("FINISH").equals("FINISH")) {
                finish();
            }
        }
    };

    /**
     * The location arrives as one string with '#' between fields, so "a#b" shows a and b. A string
     * with no '#' splits into one field and blanks both views.
     */
    private final BroadcastReceiver mMessageReceiverGeoData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("geoData");
            String[] arrMessage = message.split("#");
            Log.d("LOCATION DATA", String.valueOf(arrMessage.length));
            if (arrMessage.length > 1) {
                tvLatitudeManual.setText(arrMessage[0]);
                tvLongitudeManual.setText(arrMessage[1]);
            } else {
                tvLatitudeManual.setText("");
                tvLongitudeManual.setText("");
            }
        }
    };

    /**
     * Hands each flow-unit frame to both holders. gfmWorkData supplies the error flags read in
     * setData, and gfm_laser_workData supplies the displayed values.
     */
    private final BroadcastReceiver mMessageReceiverGFMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GFM_data gfm_data = intent.getParcelableExtra("GFM_data");
            Log.d("GFM_data", Arrays.toString(gfm_data.value));
            gfmWorkData.setValue(gfm_data.value);
            gfm_laser_workData.setValueGFM(gfm_data.value);
            // setData runs only once both valueLaser and valueGFM are non-null; after that, a
            // frame from either stream refreshes the screen.
            if(gfm_laser_workData.valueLaser != null && gfm_laser_workData.valueGFM != null)
                setData();
        }
    };

    /**
     * Laser frames go only to gfm_laser_workData.
     */
    private final BroadcastReceiver mMessageReceiverLaserData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Laser_data laser_data = intent.getParcelableExtra("Laser_data");
            Log.d("Laser_data", Arrays.toString(laser_data.value));
            gfm_laser_workData.setValueLaser(laser_data.value);
            if(gfm_laser_workData.valueLaser != null && gfm_laser_workData.valueGFM != null)
                setData();
        }
    };

    /**
     * A "finish" command stops the elapsed-time counter and clears timer, which lets Start run
     * again; other commands are ignored.
     */
    private final BroadcastReceiver mMessageReceiverTimerEnd = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if (command.equals("finish")) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        }
    };

    /**
     * Unpacks the table into 8 rows of 2 values, 4 bytes per row. Row i takes bytes 4i and 4i+1
     * for its first value and bytes 4i+2 and 4i+3 for its second, so row 2 uses bytes 8 to 11. The
     * table must hold at least 32 bytes, and the result is only logged.
     */
    private final BroadcastReceiver mMessageReceiverTableLaserData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] table = intent.getByteArrayExtra("table");
            Log.d("TABLE", Arrays.toString(table));
            int[][] tableInt = new int[8][2];
            for(int i = 0; i < tableInt.length; i++){
                tableInt[i][0] = gfmWorkData.get2Bytes(table[i * 4], table[1 + i * 4]);
                tableInt[i][1] = gfmWorkData.get2Bytes(table[2 + i * 4], table[3 + i * 4]);
            }
            Log.d("TABLE", "Laser ---  " + Arrays.deepToString(tableInt));
        }
    };

    /**
     * Same 8-by-2 unpacking as the laser table, logged under Pressure.
     */
    private final BroadcastReceiver mMessageReceiverTablePressureData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] table = intent.getByteArrayExtra("table");
            Log.d("TABLE", Arrays.toString(table));
            int[][] tableInt = new int[8][2];
            for(int i = 0; i < tableInt.length; i++){
                tableInt[i][0] = gfmWorkData.get2Bytes(table[i * 4], table[1 + i * 4]);
                tableInt[i][1] = gfmWorkData.get2Bytes(table[2 + i * 4], table[3 + i * 4]);
            }
            Log.d("TABLE", "Pressure ---  " + Arrays.deepToString(tableInt));
        }
    };

    /**
     * Refreshes the screen from the latest holders: error sounds first, then the battery, flow,
     * leak and concentration text, then one new graph sample. Both data receivers call it on the
     * main thread.
     */
    public void setData() {
        // Three bit groups of the flow unit's error state are tested, each with its own counter,
        // so several groups can ring on the same reading. A counter resets only after ringing, so
        // the fifth flagged reading rings even if clean readings came in between.
        if ((gfmWorkData.flag_Error_State & 0x90) != 0) {
            soundCounterFlow++;
            if (soundCounterFlow == 5) {
                playErrorMusic();
                soundCounterFlow = 0;
            }
        }
        if ((gfmWorkData.flag_Error_State & 0x48) != 0) {
            soundCounterLeak++;
            if (soundCounterLeak == 5) {
                playErrorMusic();
                soundCounterLeak = 0;
            }
        }
        if ((gfmWorkData.flag_Error_State & 0x24) != 0) {
            soundCounterBack++;
            if (soundCounterBack == 5) {
                playErrorMusic();
                soundCounterBack = 0;
            }
        }
        // Battery state and voltage are shown as stored, without formatting.
        tvBatteryManual.setText(String.valueOf(gfm_laser_workData.SOC));
        tvBatteryVoltageManual.setText(String.valueOf(gfm_laser_workData.voltage));

        // Only the cfm setting converts flowValue; the other three show it as stored, with the lpm
        // short label.
        if (wordsConfig[0].equals(getString(R.string.lpm_str))) {
            tvFlowManual.setText(String.valueOf(gfm_laser_workData.flowValue));
            tvFlowUnitsManual.setText(getString(R.string.lpm_short_str));
        } else if (wordsConfig[0].equals(getString(R.string.cfm_str))) {
            // Converts litres per minute to cubic feet per minute, so 100 becomes 3.5315 and is
            // shown as "3.53". String.format uses the default locale, so the decimal separator may
            // be a comma.
            double speedOfFlowDoublManual = gfm_laser_workData.flowValue * 0.035315;
            tvFlowManual.setText(String.format("%1$.2f", speedOfFlowDoublManual));
            tvFlowUnitsManual.setText(getString(R.string.cfm_short_str));
        } else if (wordsConfig[0].equals(getString(R.string.gph_str))) {
            tvFlowManual.setText(String.valueOf(gfm_laser_workData.flowValue));
            tvFlowUnitsManual.setText(getString(R.string.lpm_short_str));
        } else if (wordsConfig[0].equals(getString(R.string.kgph_str))) {
            tvFlowManual.setText(String.valueOf(gfm_laser_workData.flowValue));
            tvFlowUnitsManual.setText(getString(R.string.lpm_short_str));
        }
        float L_FC = gfm_laser_workData.F_C;
        tvLeak1Manual.setText(String.format("%1$.2f", gfm_laser_workData.leak));
        // The cast drops the fraction before the two integer steps below, so 1237.8 becomes 1237,
        // then 123, then 1230.
        int ppm = (int) gfm_laser_workData.concentration_CH4_filter;
        Log.d("PPM", String.valueOf(ppm));
        // round down to a multiple of 10
        ppm = ppm / 10;
        ppm = ppm * 10;
        tvConcentration.setText(String.valueOf(ppm));
        // The graph is updated after the text, so each refresh adds exactly one sample.
        setManualGraph();
    }

    /**
     * Appends the newest flow value to the rolling window in the same units the text shows: cfm
     * values are converted first, and the other three settings store flowValue as it is. Each
     * branch shifts the window, rebuilds all 150 DataPoints and resets the series, so the oldest
     * sample drops off at x 0. A unit string matching none of the branches adds nothing.
     */
    public void setManualGraph() {
        if (wordsConfig[0].equals(getString(R.string.lpm_str))) {
            // Shifts indices 1..149 down to 0..148. After readings 5, 7 and 9, the tail reads 5,
            // 7, 9 at indices 147, 148 and 149.
            if (yArrFlowManual.length - 1 >= 0)
                System.arraycopy(yArrFlowManual, 1, yArrFlowManual, 0, yArrFlowManual.length - 1);
            yArrFlowManual[yArrFlowManual.length - 1] = gfm_laser_workData.flowValue;
            // resetData gets a fully rebuilt array because every point's y value has moved one
            // place.
            for (int i = 0; i < xArrFlowManual.length; i++) {
                valuesSpeedOfFlowManual[i] = new DataPoint(i, yArrFlowManual[i]);
            }
            seriesSpeedOfFlowManual.resetData(valuesSpeedOfFlowManual);
            int max = -100;
            for (double num : yArrFlowManual)
                if (max < num)
                    max = (int) num;
        } else if (wordsConfig[0].equals(getString(R.string.cfm_str))) {
            // Uses the same conversion as setData; the graph stores the converted double, not the
            // two-decimal string.
            double speedOfFlowDoublManual = gfm_laser_workData.flowValue * 0.035315;
            Log.d("speedOfFlow: ", String.valueOf(gfm_laser_workData.flowValue));
            Log.d("speedOfFlowDoubl: ", String.valueOf(speedOfFlowDoublManual));
            String stringSpeedOfFlowDoublManual = String.format("%1$.2f", speedOfFlowDoublManual);
            if (yArrFlowManual.length - 1 >= 0)
                System.arraycopy(yArrFlowManual, 1, yArrFlowManual, 0, yArrFlowManual.length - 1);
            yArrFlowManual[yArrFlowManual.length - 1] = speedOfFlowDoublManual;
            for (int i = 0; i < xArrFlowManual.length; i++) {
                valuesSpeedOfFlowManual[i] = new DataPoint(i, yArrFlowManual[i]);
            }
            seriesSpeedOfFlowManual.resetData(valuesSpeedOfFlowManual);
            int max = -100;
            for (double num : yArrFlowManual)
                if (max < num)
                    max = (int) num;
        } else if (wordsConfig[0].equals(getString(R.string.gph_str))) {
            if (yArrFlowManual.length - 1 >= 0)
                System.arraycopy(yArrFlowManual, 1, yArrFlowManual, 0, yArrFlowManual.length - 1);
            yArrFlowManual[yArrFlowManual.length - 1] = gfm_laser_workData.flowValue;
            for (int i = 0; i < xArrFlowManual.length; i++) {
                valuesSpeedOfFlowManual[i] = new DataPoint(i, yArrFlowManual[i]);
            }
            seriesSpeedOfFlowManual.resetData(valuesSpeedOfFlowManual);
            int max = -100;
            for (double num : yArrFlowManual)
                if (max < num)
                    max = (int) num;
        } else if (wordsConfig[0].equals(getString(R.string.kgph_str))) {
            if (yArrFlowManual.length - 1 >= 0)
                System.arraycopy(yArrFlowManual, 1, yArrFlowManual, 0, yArrFlowManual.length - 1);
            yArrFlowManual[yArrFlowManual.length - 1] = gfm_laser_workData.flowValue;
            for (int i = 0; i < xArrFlowManual.length; i++) {
                valuesSpeedOfFlowManual[i] = new DataPoint(i, yArrFlowManual[i]);
            }
            seriesSpeedOfFlowManual.resetData(valuesSpeedOfFlowManual);
            int max = -100;
            for (double num : yArrFlowManual)
                if (max < num)
                    max = (int) num;
        }
    }

    /**
     * Plays the error sound from a new thread so the caller does not wait; all calls share
     * mediaPlayer.
     */
    public void playErrorMusic() {
        new Thread(() -> mediaPlayer.start()).start();
    }
    public void onClickPhoto(View view){
        makePhoto();
    }

    /**
     * Launches the camera only when the device reports a camera, with the picture written to a new
     * empty file from getImageFile. If the file cannot be made, nothing is launched and photoPath
     * keeps its previous value.
     */
    public void makePhoto(){
        Log.i("Camera1", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Log.i("Camera1_2", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        // "android.hardware.camera.any" is reported for front, back and external cameras alike.
        if(getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.camera.any")) {
            Log.i("Camera1_3", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
            File imageFile = null;
            try {
                imageFile = getImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.i("Camera2", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
            if(imageFile != null){
                // The authority has to match the FileProvider declared for the app, and that
                // provider's paths must cover the Laser_data folder, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(this, "com.valrorel.gfm_application.fileprovider", imageFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // Kept so onActivityResult can take the file name on success or delete the empty
                // file on cancel.
                photoPath = imageFile.getAbsolutePath();
                intent.putExtra("PATH", imageFile.getAbsolutePath());
                startActivityForResult(intent, IMAGE_REQUEST);
            }
            Log.i("Camera3", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        }
        else {Log.i("Camera1_4", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");}
    }

    /**
     * Makes an empty file for the camera at <external
     * files>/data/Laser_data/<dd_MM_yyyy>/Pictures/jpg_<yyyyMMdd_HHmmss>_<digits>.jpg, creating
     * the folders as needed. createTempFile adds the digits, so two photos in the same second
     * still get different names.
     */
    private File getImageFile() throws IOException {
        String date = new SimpleDateFormat("dd_MM_yyyy", Locale.getDefault()).format(new Date());
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "jpg_" + timeStamp + "_";
        File dirTmp = getExternalFilesDir(null);
        File subTmp = new File(dirTmp.getAbsolutePath() + "/data");
        File subSubDir2 = new File(subTmp.getAbsolutePath() + "/Laser_data");
        File subSubSubDir2 = new File(subSubDir2.getAbsolutePath() + "/" + date);
        File subSubSubSubDir2 = new File(subSubSubDir2.getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES);
        subSubSubSubDir2.mkdirs();
        // Throws IOException when the file cannot be created, for example when mkdirs could not
        // make the folders.
        return File.createTempFile(imageFileName, ".jpg", subSubSubSubDir2);
    }

    public void onClickScan(View view){
        scanCode();
    }
    /**
     * Opens the barcode scanner in CaptureAct for every code type, with orientation unlocked; its
     * result comes back through onActivityResult.
     */
    private void scanCode(){
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setCaptureActivity(CaptureAct.class);
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        intentIntegrator.setPrompt("Scanning Code");
        intentIntegrator.initiateScan();
    }

    /**
     * Handles both the camera and the scanner. A camera success stores the file's last path
     * segment as photoName; any other camera result deletes the empty file and clears photoName.
     * Of the scanner's result, only an empty scan is acted on, with a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IMAGE_REQUEST) {
            if (resultCode == RESULT_OK) {
                // A path ending ".../Pictures/jpg_<stamp>_123.jpg" gives "jpg_<stamp>_123.jpg".
                String[] photoArr = photoPath.split("/");
                photoName = photoArr[photoArr.length - 1];
            } else {
                try {
                    photoName = "";
                    Log.d("PATH", photoPath);
                    File file = new File(photoPath);
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // parseActivityResult returns null for any request code but the scanner's own, so the
        // camera result falls to the else branch.
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (intentResult != null) {
            if (intentResult.getContents() == null){
                Toast.makeText(getApplicationContext(), getString(R.string.no_results), Toast.LENGTH_LONG).show();
            }
        }
        else {super.onActivityResult(requestCode, resultCode, data);}
    }

    /**
     * Re-zeros the laser reading at its current value. delta is the gap between F_C and D_zero,
     * and both D_zero and D_conc move by it, so their spacing is kept up to truncation. F_C 1050.7
     * with D_zero 1000 and D_conc 5000 gives delta 50.7, D_zero 1050 and D_conc 5050. The new
     * values are saved through config_laser_3 with C_conc unchanged.
     */
    public void onClickZero(View view){
        float delta = gfm_laser_workData.F_C - gfm_laser_workData.D_zero;
        gfm_laser_workData.D_zero = (int) (gfm_laser_workData.D_zero + delta);
        gfm_laser_workData.D_conc = (int) (gfm_laser_workData.D_conc + delta);
        gfm_laser_workData.concentration_CH4_filter = 0.0f;
        config_laser_3.writeConfigFile(gfm_laser_workData.D_zero, gfm_laser_workData.D_conc,
                gfm_laser_workData.C_conc);
        // Broadcast after the file write, with the extra "update" set to "update".
        Intent intent = new Intent("update-filter");
        intent.putExtra("update", "update");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Starts the dialog chain only when no count-up timer is running. Cancel in any of the three
     * dialogs ends the chain with nothing sent.
     */
    public void onClickStartManual(View view) {
        if (timer == null) {
            buildAlertPhoto();
        } else
            Toast.makeText(getApplicationContext(), getString(R.string.first_stop_the_previously_running_process_str), Toast.LENGTH_LONG).show();
    }

    /**
     * Stops a run. Frames go out in this order: the 0x32 frame, then the 0x31 frame only when
     * purge is on, then the laser frame whose last byte is 0x00. After that, the service is set to
     * STOPPED with photo name and comment cleared, and both timers are cancelled.
     */
    public void onClickStopManual(View view) {
        byte[] valueToWrite3 = new byte[16];
        valueToWrite3[0] = (byte) 0xBB;  // start byte
        valueToWrite3[1] = (byte) 0x75;  // address
        valueToWrite3[2] = (byte) 0x01;  // pack number
        valueToWrite3[3] = (byte) 0x32;  // command
        valueToWrite3[4] = (byte) 0x00;  // high pump
        valueToWrite3[5] = (byte) 0x00;  // low pump
        valueToWrite3[6] = (byte) 0x00;  // high valve
        valueToWrite3[7] = (byte) 0x00;  // low valve
        valueToWrite3[8] = (byte) 0x00;  // high laser
        valueToWrite3[9] = (byte) 0x00;  // low laser
        // Bytes 10 to 13 stay 0 from array creation, and byte 15 is still 0 when the checksum is
        // taken, because the end byte is written after it.
        valueToWrite3[14] = gfmWorkData.XOR(valueToWrite3); // checksum
        valueToWrite3[15] = (byte) 0xEE; // end byte
        Intent intent3 = new Intent("send-on-click-data-event");
        intent3.putExtra("command", valueToWrite3);
        LocalBroadcastManager.getInstance(Manual_Laser.this).sendBroadcast(intent3);

        // Differs from the first frame in its command byte and in the 0x78 in byte 8.
        if (flagAutomaticPurge) {
            byte[] valueToWrite4 = new byte[16];
            valueToWrite4[0] = (byte) 0xBB;  // start byte
            valueToWrite4[1] = (byte) 0x75;  // address
            valueToWrite4[2] = (byte) 0x01;  // pack number
            valueToWrite4[3] = (byte) 0x31;  // command
            valueToWrite4[4] = (byte) 0x00;  // high pump
            valueToWrite4[5] = (byte) 0x00;  // low pump
            valueToWrite4[6] = (byte) 0x00;  // high valve
            valueToWrite4[7] = (byte) 0x00;  // low valve
            valueToWrite4[8] = (byte) 0x78;  // high laser
            valueToWrite4[9] = (byte) 0x00;  // low laser
            valueToWrite4[14] = gfmWorkData.XOR(valueToWrite4); // checksum
            valueToWrite4[15] = (byte) 0xEE; // end byte
            Intent intent4 = new Intent("send-on-click-data-event");
            intent4.putExtra("command", valueToWrite4);
            LocalBroadcastManager.getInstance(Manual_Laser.this).sendBroadcast(intent4);
        }

        // The checksum in byte 4 is computed while bytes 4 and 5 are still 0, so it covers bytes 0
        // to 3 only. Byte 5 is the one value that differs from the start path's 0x02.
        byte[] laserData = new byte[6];
        laserData[0] = (byte) 0x0D;
        laserData[1] = (byte) 0x1D;
        laserData[2] = (byte) 0x11;
        laserData[3] = (byte) 0x01;
        laserData[4] = XOR(laserData);
        laserData[5] = (byte) 0x00;
        Intent intent5 = new Intent("send-on-click-laser-data-event");
        intent5.putExtra("command", laserData);
        LocalBroadcastManager.getInstance(Manual_Laser.this).sendBroadcast(intent5);

        laserWriteSdFullService.setActive("STOPPED");
        laserWriteSdFullService.setPhotoName("");
        laserWriteSdFullService.setComment("");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerManual != null) {
            timerManual.cancel();
            myTimerTaskManualLaser.cancel();
        }
    }
    /**
     * First dialog of the start chain. OK takes a photo and Without photo clears photoName; both
     * go on to the time dialog.
     */
    public void buildAlertPhoto(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(Manual_Laser.this);
        builder.setTitle(R.string.take_a_photo_str);
        builder.setPositiveButton("OK", (dialog, which) -> {
            // The camera opens asynchronously and the time dialog follows at once. photoName is
            // filled in only when the camera result reaches onActivityResult.
            makePhoto();
            buildAlertMeasurementTime();
        });
        builder.setNeutralButton("Without photo", (dialog, which) -> {
            photoName = "";
            buildAlertMeasurementTime();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });
        builder.show();
    }
    /**
     * Second dialog. Automatic passes 1 and the checked position plus one as minutes; Manual
     * passes 0 and 0.
     */
    public void buildAlertMeasurementTime(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(Manual_Laser.this);
        builder.setTitle(R.string.select_measurement_time_str);
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.config_time_laser_str), 0, null);
        builder.setPositiveButton("Automatic", (dialog, which) -> {
            // Positions are 0-based and the first item is checked by default, so position 0 gives
            // 1 and position 2 gives 3.
            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            selectedPosition += 1;
            Log.d("SPINNER", String.valueOf(selectedPosition));
            buildAlertComment(1, selectedPosition);
        });
        builder.setNeutralButton("Manual", (dialog, which) -> {
            Log.d("SPINNER", "Manual");
            buildAlertComment(0, 0);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });
        builder.show();
    }
    /**
     * Third dialog. Asks for a free-text comment and hands it to startDimension with the mode and
     * minutes from the time dialog; Without comment passes an empty string.
     */
    public void buildAlertComment(int automatic, int minutes){
        final AlertDialog.Builder builder = new AlertDialog.Builder(Manual_Laser.this);
        builder.setTitle(R.string.comment_str);
        final EditText input = new EditText(Manual_Laser.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        builder.setView(input);
        builder.setPositiveButton("OK", (dialog, which) -> {
            // Newlines become '{' so the comment stays on one line for the service, e.g. "a\nb"
            // becomes "a{b", and a '#' would add a field, so it becomes the full-width number sign.
            String comment = input.getText().toString().replace("\n", "{").replace("#", "\uFF03");
            startDimension(automatic, minutes, comment);
        });
        builder.setNeutralButton("Without comment", (dialog, which) ->
                startDimension(automatic, minutes, ""));
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });
        builder.show();
    }

    /**
     * Starts a run. Both modes send the start frames, and automatic also schedules
     * MyTimerTaskManualLaser with the minutes and the purge flag. The service then gets RUNNING,
     * the current photoName and the comment, and a new count-up timer drives the elapsed-time
     * text.
     */
    public void startDimension(int automatic, int minutes, String comment){
        if(automatic == 0) {
            sendCommand();
        }
        else if(automatic == 1) {
            sendCommand();
            // onClickStartManual reaches this chain only while timer is null.
            timerManual = new Timer();
            myTimerTaskManualLaser = new MyTimerTaskManualLaser(getApplicationContext(), gfmWorkData,
                    laserWriteSdFullService, minutes, flagAutomaticPurge);
            // Delay 0 runs the first tick at once, then one every 1000 ms on the Timer's own
            // background thread.
            timerManual.schedule(myTimerTaskManualLaser, 0, 1000);
        }

        // photoName is whatever onActivityResult or the photo dialog last set.
        laserWriteSdFullService.setActive("RUNNING");
        laserWriteSdFullService.setPhotoName(photoName);
        laserWriteSdFullService.setComment(comment);
        // onTick turns the count into hh:mm:ss: 3725 gives 1 hour with 125 left, which is 2
        // minutes and 5 seconds, shown as 01:02:05. The "00" pattern pads to two digits but does
        // not cut, so 100 hours shows as 100.
        timer = new CountUpTimer(24 * 60 * 60 * 10000) {
            @Override
            public void onTick(int second) {
                DecimalFormat f = new DecimalFormat("00");
                long hour = second / 3600;
                long minute = (second % 3600) / 60;
                long secnd = second % 60;
                String HMS = f.format(hour) + ":" + f.format(minute) + ":" + f.format(secnd);
                tvTimePassedManual.setText(HMS);
            }
        };
        timer.start();
        tvTimePassedManual.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the start frames in order: a 0x32 frame first when purge is on, then the 0xCA frame,
     * then the laser frame whose last byte is 0x02, where the stop paths send 0x00.
     */
    public void sendCommand(){
        if (flagAutomaticPurge) {
            byte[] valueToWrite4 = new byte[16];
            valueToWrite4[0] = (byte) 0xBB;  // start byte
            valueToWrite4[1] = (byte) 0x75;  // address
            valueToWrite4[2] = (byte) 0x01;  // pack number
            valueToWrite4[3] = (byte) 0x32;  // command
            valueToWrite4[4] = (byte) 0x00;  // high pump
            valueToWrite4[5] = (byte) 0x00;  // low pump
            valueToWrite4[6] = (byte) 0x00;  // high valve
            valueToWrite4[7] = (byte) 0x00;  // low valve
            valueToWrite4[8] = (byte) 0x00;  // high laser
            valueToWrite4[9] = (byte) 0x00;  // low laser
            valueToWrite4[14] = gfmWorkData.XOR(valueToWrite4); // checksum
            valueToWrite4[15] = (byte) 0xEE; // end byte
            Intent intent4 = new Intent("send-on-click-data-event");
            intent4.putExtra("command", valueToWrite4);
            LocalBroadcastManager.getInstance(Manual_Laser.this).sendBroadcast(intent4);
        }
        // Sent in both modes, after the purge frame when there is one.
        byte[] valueToWrite4 = new byte[16];
        valueToWrite4[0] = (byte) 0xBB;  // start byte
        valueToWrite4[1] = (byte) 0x75;  // address
        valueToWrite4[2] = (byte) 0x01;  // pack number
        valueToWrite4[3] = (byte) 0xCA;  // command
        valueToWrite4[4] = (byte) 0x00;  // high pump
        valueToWrite4[5] = (byte) 0x00;  // low pump
        valueToWrite4[6] = (byte) 0x00;  // high valve
        valueToWrite4[7] = (byte) 0x00;  // low valve
        valueToWrite4[8] = (byte) 0x00;  // high laser
        valueToWrite4[9] = (byte) 0x00;  // low laser

        valueToWrite4[14] = gfmWorkData.XOR(valueToWrite4); // checksum
        valueToWrite4[15] = (byte) 0xEE; // end byte
        Intent intent4 = new Intent("send-on-click-data-event");
        intent4.putExtra("command", valueToWrite4);
        LocalBroadcastManager.getInstance(Manual_Laser.this).sendBroadcast(intent4);

        byte[] laserData = new byte[6];
        laserData[0] = (byte) 0x0D;
        laserData[1] = (byte) 0x1D;
        laserData[2] = (byte) 0x11;
        laserData[3] = (byte) 0x01;
        laserData[4] = XOR(laserData);
        laserData[5] = (byte) 0x02;
        Intent intent5 = new Intent("send-on-click-laser-data-event");
        intent5.putExtra("command", laserData);
        LocalBroadcastManager.getInstance(Manual_Laser.this).sendBroadcast(intent5);
    }

    /**
     * XORs every byte of b together, starting from b[0], so b needs at least one element. The
     * bytes 0x0D, 0x1D, 0x11, 0x01, 0x00, 0x00 give 0x00.
     */
    public byte XOR(final byte[] b) {
        byte xor = b[0];
        for (int i = 1; i < b.length; i++)
            xor ^= b[i];
        return xor;
    }

    /**
     * super.onBackPressed runs first, so the screen is already closing while the stop frames below
     * go out. These are the same frames, in the same order, as in onClickStopManual.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        byte[] valueToWrite3 = new byte[16];
        valueToWrite3[0] = (byte) 0xBB;  // start byte
        valueToWrite3[1] = (byte) 0x75;  // address
        valueToWrite3[2] = (byte) 0x01;  // pack number
        valueToWrite3[3] = (byte) 0x32;  // command
        valueToWrite3[4] = (byte) 0x00;  // high pump
        valueToWrite3[5] = (byte) 0x00;  // low pump
        valueToWrite3[6] = (byte) 0x00;  // high valve
        valueToWrite3[7] = (byte) 0x00;  // low valve
        valueToWrite3[8] = (byte) 0x00;  // high laser
        valueToWrite3[9] = (byte) 0x00;  // low laser
        valueToWrite3[14] = gfmWorkData.XOR(valueToWrite3); // checksum
        valueToWrite3[15] = (byte) 0xEE; // end byte
        Intent intent3 = new Intent("send-on-click-data-event");
        intent3.putExtra("command", valueToWrite3);
        LocalBroadcastManager.getInstance(Manual_Laser.this).sendBroadcast(intent3);

        if (flagAutomaticPurge) {
            byte[] valueToWrite4 = new byte[16];
            valueToWrite4[0] = (byte) 0xBB;  // start byte
            valueToWrite4[1] = (byte) 0x75;  // address
            valueToWrite4[2] = (byte) 0x01;  // pack number
            valueToWrite4[3] = (byte) 0x31;  // command
            valueToWrite4[4] = (byte) 0x00;  // high pump
            valueToWrite4[5] = (byte) 0x00;  // low pump
            valueToWrite4[6] = (byte) 0x00;  // high valve
            valueToWrite4[7] = (byte) 0x00;  // low valve
            valueToWrite4[8] = (byte) 0x78;  // high laser
            valueToWrite4[9] = (byte) 0x00;  // low laser
            valueToWrite4[14] = gfmWorkData.XOR(valueToWrite4); // checksum
            valueToWrite4[15] = (byte) 0xEE; // end byte
            Intent intent4 = new Intent("send-on-click-data-event");
            intent4.putExtra("command", valueToWrite4);
            LocalBroadcastManager.getInstance(Manual_Laser.this).sendBroadcast(intent4);
        }

        byte[] laserData = new byte[6];
        laserData[0] = (byte) 0x0D;
        laserData[1] = (byte) 0x1D;
        laserData[2] = (byte) 0x11;
        laserData[3] = (byte) 0x01;
        laserData[4] = XOR(laserData);
        laserData[5] = (byte) 0x00;
        Intent intent5 = new Intent("send-on-click-laser-data-event");
        intent5.putExtra("command", laserData);
        LocalBroadcastManager.getInstance(Manual_Laser.this).sendBroadcast(intent5);

        // The flag-0 bind connects only to a running service, so the field may still be null.
        if (laserWriteSdFullService != null) {
            laserWriteSdFullService.setActive("STOPPED");
            laserWriteSdFullService.setPhotoName("");
            laserWriteSdFullService.setComment("");
        }
        // Clearing timer here matches the other stop paths.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
