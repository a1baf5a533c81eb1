/*
 * Shows live readings from a gas flow meter, plots them, and runs one timed measurement. Each
 * "send-data-event" frame updates gfmWorkData, then setData refreshes the text fields and scrolls
 * three 150-sample graphs. "geo-data-event" fills in the coordinates. Start opens a dialog chain
 * that ends in startDimension, which broadcasts 16-byte frames, marks GFMWriteSdFullService
 * RUNNING and schedules MyTimerTaskAOS_GFM every second; stop, back and "timer-end-event" undo
 * this. A "save" command snapshots the results, and writeSD appends them as one '#'-separated line
 * to a dated TextData.txt in the folder kept in shared preferences.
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
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

public class AOS_GFM extends AppCompatActivity {

    /**
     * Log tag used by the service connection callbacks; the other log calls in this activity pass
     * their own literal tags.
     */
    private static final String TAG = "DEBUG_LIST_VIEW";
    /**
     * Values read from config.txt under configMainGFM. Index 0 is the flow unit text, compared
     * with string resources or matched by substring. Index 2 is matched by substring to pick the
     * flow graph ceiling. Indices 3 to 5 are parsed into the GFM_workData constructor.
     */
    String[] wordsConfig;
    /**
     * Values read from the global config.txt, in this order: date pattern, time pattern, object
     * name, operator name and the automatic purge flag, at indices 0 to 4.
     */
    String[] globalConfigArr;

    /**
     * Runs myTimerTaskAOS_gfm once per second while a measurement runs. It is created in
     * startDimension and cancelled by the stop button or back.
     */
    Timer timerAOS;
    MyTimerTaskAOS_GFM myTimerTaskAOS_gfm;

    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private Bitmap cameraBitmap;

    /**
     * Temporary file the camera app writes the full-size image into; onActivityResult decodes it
     * from its absolute path.
     */
    private File currentPhotoFile;
    /**
     * Content URI for currentPhotoFile, handed to the camera through FileProvider so the camera
     * app can write into this app's private folder.
     */
    private Uri photoURI;

    private static final int IMAGE_REQUEST = 55;
    /**
     * Name of the JPEG copied into the Pictures folder, passed to the service at start. It is set
     * to empty when the user picks no photo or the camera returns no result.
     */
    String photoName;
    private static final int CREATE_FILE_REQUEST_CODE = 42;
    String photoPath;
    /**
     * Last scanned code, or empty when a scan returned no contents; passed to the service when a
     * run starts, and the service's copy is cleared on stop.
     */
    String barcode = "";
    /**
     * Comment from the last comment dialog, with newlines and '#' already replaced. writeSD reuses
     * it for every row until the dialog runs again.
     */
    String comment = "";

    /**
     * Taken from globalConfigArr[4]. When true, start, stop and back each send one extra command
     * frame besides their own.
     */
    boolean flagAutomaticPurge = false;

    Vibrator vibrator;
    Button startAutomaticTwoStageBtn, writeSDAutomaticTwoStageBtn;

    /**
     * The date and time patterns go to SimpleDateFormat for each written row. objectName becomes a
     * folder level in saved paths, with "unknown_object" used in its place when it is empty.
     */
    String datePattern, timePattern, objectName, operatorName;

    TextView tvBatteryAutomaticTwoStage, tvFlowAutomaticTwoStage, tvLeak1AutomaticTwoStage, tvBackAutomaticTwoStage, tvLeakAutomaticTwoStage, tvBarcodeAutomaticTwoStage, tvLatitudeAutomaticTwoStage, tvLongitudeAutomaticTwoStage,
            tvFlowUnitsAutomaticTwoStage, tvBackUnitsAutomaticTwoStage, tvLeakUnitsAutomaticTwoStage, tvLeak1UnitsAutomaticTwoStage, tvTimePassedAutomaticOneStage;

    GraphView graphSpeedOfFlowAutomaticTwoStage,
            graphBackAutomaticTwoStage,
            graphLeakAutomaticTwoStage;

    /**
     * x positions 0 to 149 for the flow graph. The matching y array is a rolling window whose
     * index 149 always holds the newest sample.
     */
    double[] xArrFlowAutomaticTwoStage = new double[150];
    double[] yArrFlowAutomaticTwoStage = new double[150];

    /**
     * Rolling window for the background concentration, shifted together with the flow window once
     * per frame.
     */
    double[] xArrBackAutomaticTwoStage = new double[150];
    double[] yArrBackAutomaticTwoStage = new double[150];

    /**
     * Rolling window for the leak concentration, shifted in the same call as the background
     * window.
     */
    double[] xArrLeakAutomaticTwoStage = new double[150];
    double[] yArrLeakAutomaticTwoStage = new double[150];

    LineGraphSeries<DataPoint> seriesSpeedOfFlowAutomaticTwoStage, seriesBackAutomaticTwoStage, seriesLeakAutomaticTwoStage;

    /**
     * Point arrays rebuilt from the y arrays on every sample and handed to resetData, which
     * replaces the whole series at once.
     */
    DataPoint[] valuesSpeedOfFlowAutomaticTwoStage,
            valuesBackAutomaticTwoStage,
            valuesLeakAutomaticTwoStage;

    /**
     * Filled in only by onServiceConnected, so it stays null until the bind completes.
     */
    GFMWriteSdFullService gfmWriteSdFullService;
    ServiceConnection serviceConnectionWriteSd;

    /**
     * Parsed state of the latest device frame. setData and the graph methods read its fields, the
     * "save" command copies its concentration strings, and its XOR method fills byte 14 of each
     * command frame.
     */
    GFM_workData gfmWorkData;

    ConfigFile_1 configFile_1;
    GlobalConfigFileGFM globalConfigFileGFM;

    /**
     * Count-up clock for the elapsed-time label. A non-null value means a run is active, and
     * onClickStartAutomaticTwoStage uses that to refuse a second start.
     */
    CountUpTimer timer;

    MediaPlayer mediaPlayer;
    /**
     * Error frames counted per reading. The sound plays on every fifth one and the counter returns
     * to 0. Frames without an error do not reset it, so the count carries over across good frames.
     */
    int soundCounterFlow = 0;
    int soundCounterLeak = 0;
    int soundCounterBack = 0;

    /**
     * Read from the launching intent. It is given to the exception handler and used as a folder
     * level in every saved path.
     */
    String deviceSerialNumber = "";

    /**
     * Snapshot taken when "timer-end-event" carries the "save" command, and written by writeSD.
     * Before any save these fields are null, and string concatenation writes them as the text
     * "null".
     */
    String leakageRate1;
    String speedOfFlow1IzmStr;
    String recalculatedConcentrationCH4_0BDouble1Izm;
    String recalculatedConcentrationCH4_2BDouble1Izm;
    String concentrationO2_0BDouble1Izm;
    String concentrationO2_2BDouble1Izm;
    String concentrationCH4_0BDouble1Izm;
    String concentrationCH4_2BDouble1Izm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aos_gfm);

        // Keeps the display on while this activity is visible, so the live readings stay in view
        // during a run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        // Read first because the exception handler below and every saved path need it.
        deviceSerialNumber = intent.getStringExtra("deviceSerialNumber");

        // Installed before the config files are read, so exceptions that are not caught later, on
        // any thread without its own handler, go to CustomExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, deviceSerialNumber));

        WorkWithFiles workWithFiles = new WorkWithFiles();

        // The root folder is a document tree URI stored under selected_folder_uri. All file access
        // here goes through DocumentFile and the ContentResolver rather than plain File paths.
        SharedPreferences sharedPreferences = getSharedPreferences("app_data", Context.MODE_PRIVATE);
        String selectedFolderUriString = sharedPreferences.getString("selected_folder_uri", null);
        Uri selectedFolderUri = Uri.parse(selectedFolderUriString);

        DocumentFile appDirForExcelFilesDocumentFile = DocumentFile.fromTreeUri(this, selectedFolderUri);
        ContentResolver contentResolver = getContentResolver();


        //----------------------config file--------------------------------------------------------------------------
        DocumentFile configFileFromConfigFolder = workWithFiles.findFile(appDirForExcelFilesDocumentFile, "GFM 2.0", "files", "configs", "configMainGFM", "config.txt");
        // Without config.txt under GFM 2.0/files/configs/configMainGFM the activity closes at
        // once, because later code indexes wordsConfig directly.
        if (configFileFromConfigFolder != null && configFileFromConfigFolder.exists()) {
            configFile_1 = new ConfigFile_1(configFileFromConfigFolder, contentResolver);
            wordsConfig = configFile_1.readConfigFile();
        } else {
            finish();
            return;
        }
        //----------------------config file--------------------------------------------------------------------------


        //----------------------GlobalConfig file----------------------------------------------------------------------------
        DocumentFile globalConfigFileFromGlobalConfigFolder = workWithFiles.findFile(appDirForExcelFilesDocumentFile, "GFM 2.0", "files", "configs", "globalConfigGFM", "config.txt");
        // Same rule for the global config; its five values are unpacked into fields straight away.
        if (globalConfigFileFromGlobalConfigFolder != null && globalConfigFileFromGlobalConfigFolder.exists()) {
            globalConfigFileGFM = new GlobalConfigFileGFM(globalConfigFileFromGlobalConfigFolder, contentResolver);
            globalConfigArr = globalConfigFileGFM.readConfigFile();

            datePattern = globalConfigArr[0];
            timePattern = globalConfigArr[1];
            objectName = globalConfigArr[2];
            operatorName = globalConfigArr[3];

            // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
            // text turns automatic purge off.
            flagAutomaticPurge = Boolean.parseBoolean(globalConfigArr[4]);
        } else {
            finish();
            return;
        }
        //----------------------GlobalConfig file----------------------------------------------------------------------------

        mediaPlayer = MediaPlayer.create(this, R.raw.sound2);

        tvBatteryAutomaticTwoStage = findViewById(R.id.textViewBatteryAutomaticTwoStage);
        tvFlowAutomaticTwoStage = findViewById(R.id.textViewFlowAutomaticTwoStage);
        tvBackAutomaticTwoStage = findViewById(R.id.textViewBackAutomaticTwoStage);
        tvLeakAutomaticTwoStage = findViewById(R.id.textViewLeakAutomaticTwoStage);

        tvLeak1AutomaticTwoStage = findViewById(R.id.textViewLeak1AutomaticTwoStage);

        tvBarcodeAutomaticTwoStage = findViewById(R.id.textViewBarcodeAutomaticTwoStage);
        tvLatitudeAutomaticTwoStage = findViewById(R.id.textViewLatitudeAutomaticTwoStage);
        tvLongitudeAutomaticTwoStage = findViewById(R.id.textViewLongitudeAutomaticTwoStage);

        tvFlowUnitsAutomaticTwoStage = findViewById(R.id.textViewFlowUnitsAutomaticTwoStage);
        tvBackUnitsAutomaticTwoStage = findViewById(R.id.textViewBackUnitsAutomaticTwoStage);
        tvLeakUnitsAutomaticTwoStage = findViewById(R.id.textViewLeakUnitsAutomaticTwoStage);
        tvLeak1UnitsAutomaticTwoStage = findViewById(R.id.textViewLeak1UnitsAutomaticTwoStage);

        tvTimePassedAutomaticOneStage = findViewById(R.id.textViewTimePassedAutomaticOneStage);

        writeSDAutomaticTwoStageBtn = findViewById(R.id.buttonWriteSDAutomaticTwoStage);

        startAutomaticTwoStageBtn = findViewById(R.id.buttonStartAutomaticTwoStage);


        // Picks the short unit label for the calculated leak rate. If wordsConfig[0] equals none
        // of the three unit strings, the label keeps its layout text, and that text is what
        // writeSD stores as the unit.
        if(wordsConfig[0].equals(getString(R.string.cfm_str))){
            tvLeak1UnitsAutomaticTwoStage.setText(getString(R.string.cfm_short_str));
        } else if(wordsConfig[0].equals(getString(R.string.lpm_str))){
            tvLeak1UnitsAutomaticTwoStage.setText(getString(R.string.lpm_short_str));
        } else if(wordsConfig[0].equals(getString(R.string.gph_str))){
            tvLeak1UnitsAutomaticTwoStage.setText(getString(R.string.gph_short_str));
        }

        // Used for a short pulse on start, stop and write.
        vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

        graphSpeedOfFlowAutomaticTwoStage = findViewById(R.id.graphSpeedOfFlowAutomaticTwoStage);

        graphBackAutomaticTwoStage = findViewById(R.id.graphBackAutomaticTwoStage);

        graphLeakAutomaticTwoStage = findViewById(R.id.graphLeakAutomaticTwoStage);

        // Each x value is the sample index, so the graphs show the last 150 samples with the
        // oldest on the left.
        for (int i = 0; i < xArrFlowAutomaticTwoStage.length; i++) {
            xArrFlowAutomaticTwoStage[i] = i;
            xArrBackAutomaticTwoStage[i] = i;
            xArrLeakAutomaticTwoStage[i] = i;
        }

        Arrays.fill(yArrFlowAutomaticTwoStage, 0.0);
        Arrays.fill(yArrBackAutomaticTwoStage, 0.0);
        Arrays.fill(yArrLeakAutomaticTwoStage, 0.0);

        valuesSpeedOfFlowAutomaticTwoStage = new DataPoint[xArrFlowAutomaticTwoStage.length];
        valuesBackAutomaticTwoStage = new DataPoint[xArrBackAutomaticTwoStage.length];
        valuesLeakAutomaticTwoStage = new DataPoint[xArrLeakAutomaticTwoStage.length];

        // All three point arrays begin by sharing the same zero-valued points. Each array gets new
        // points on its first update, so the sharing lasts only until then.
        for (int i = 0; i < xArrFlowAutomaticTwoStage.length; i++) {
            DataPoint v = new DataPoint(i, yArrFlowAutomaticTwoStage[i]);
            valuesSpeedOfFlowAutomaticTwoStage[i] = v;

            valuesBackAutomaticTwoStage[i] = v;

            valuesLeakAutomaticTwoStage[i] = v;
        }

        seriesSpeedOfFlowAutomaticTwoStage = new LineGraphSeries<>(valuesSpeedOfFlowAutomaticTwoStage);
        graphSpeedOfFlowAutomaticTwoStage.addSeries(seriesSpeedOfFlowAutomaticTwoStage);

        // Manual bounds keep the viewport fixed. y runs from 0 to 250 until
        // setAutomaticOneStageGraph changes the ceiling, and x runs from 0 to 149 so the 150
        // samples fill the width.
        graphSpeedOfFlowAutomaticTwoStage.getViewport().setYAxisBoundsManual(true);
        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMinY(0);
        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(250);

        graphSpeedOfFlowAutomaticTwoStage.getViewport().setXAxisBoundsManual(true);
        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMinX(0);
        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxX(149);

        graphSpeedOfFlowAutomaticTwoStage.getGridLabelRenderer().setHorizontalLabelsVisible(false);

        seriesBackAutomaticTwoStage = new LineGraphSeries<>(valuesBackAutomaticTwoStage);
        graphBackAutomaticTwoStage.addSeries(seriesBackAutomaticTwoStage);

        // Background and leak start at 0 to 100; setGraphBackLeakYAxisAutomaticTwoStageMethod
        // later fits them to the data.
        graphBackAutomaticTwoStage.getViewport().setYAxisBoundsManual(true);
        graphBackAutomaticTwoStage.getViewport().setMinY(0);
        graphBackAutomaticTwoStage.getViewport().setMaxY(100);

        graphBackAutomaticTwoStage.getViewport().setXAxisBoundsManual(true);
        graphBackAutomaticTwoStage.getViewport().setMinX(0);
        graphBackAutomaticTwoStage.getViewport().setMaxX(149);

        // Both axis labels are hidden on the background and leak graphs, while the flow graph
        // keeps its vertical labels.
        graphBackAutomaticTwoStage.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphBackAutomaticTwoStage.getGridLabelRenderer().setVerticalLabelsVisible(false);


        seriesLeakAutomaticTwoStage = new LineGraphSeries<>(valuesLeakAutomaticTwoStage);
        graphLeakAutomaticTwoStage.addSeries(seriesLeakAutomaticTwoStage);

        graphLeakAutomaticTwoStage.getViewport().setYAxisBoundsManual(true);
        graphLeakAutomaticTwoStage.getViewport().setMinY(0);
        graphLeakAutomaticTwoStage.getViewport().setMaxY(100);

        graphLeakAutomaticTwoStage.getViewport().setXAxisBoundsManual(true);
        graphLeakAutomaticTwoStage.getViewport().setMinX(0);
        graphLeakAutomaticTwoStage.getViewport().setMaxX(149);

        graphLeakAutomaticTwoStage.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphLeakAutomaticTwoStage.getGridLabelRenderer().setVerticalLabelsVisible(false);


        // Integer.parseInt and Double.parseDouble throw NumberFormatException on malformed config
        // text, which would end onCreate with an exception.
        gfmWorkData = new GFM_workData(Integer.parseInt(wordsConfig[3]), Double.parseDouble(wordsConfig[4]), Boolean.parseBoolean(wordsConfig[5]));

        // Four local broadcasts drive the screen: closing the activity, device data frames,
        // location text and timer events. All four are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverCloseActivity, new IntentFilter("event-close-activity"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGFMData, new IntentFilter("send-data-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGeoData, new IntentFilter("geo-data-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverTimerEnd, new IntentFilter("timer-end-event"));

        // On connect, the service is told this screen's measurement type and set to STOPPED, so no
        // run is active until startDimension sets RUNNING.
        serviceConnectionWriteSd = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "MainActivity onServiceWriteSdConnected");
                GFMWriteSdFullService.MyBinder3 myBinder = (GFMWriteSdFullService.MyBinder3) service;
                gfmWriteSdFullService = myBinder.getService();
                gfmWriteSdFullService.setTypeMesuaring("AOS");
                gfmWriteSdFullService.setActive("STOPPED");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "MainActivity onServiceWriteSdDisconnected");
            }
        };
        bindService(new Intent(this, GFMWriteSdFullService.class), serviceConnectionWriteSd, 0);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The connection arrives asynchronously, so this check can find the field null on the
        // first resume. Every later resume, including the return from the camera or the scanner,
        // sets the type back to AOS and the state to STOPPED.
        if(gfmWriteSdFullService != null) {
            gfmWriteSdFullService.setTypeMesuaring("AOS");
            gfmWriteSdFullService.setActive("STOPPED");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate returns before binding when a config file is missing.
        if (serviceConnectionWriteSd != null) {
            unbindService(serviceConnectionWriteSd);
        }
        // Releases the error sound player and stops the elapsed-time clock if one is running.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (timer != null) {
            timer.cancel();
        }

        // Unregistered in the same order as the registrations in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCloseActivity);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGFMData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGeoData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverTimerEnd);
    }


    /**
     * Handles "timer-end-event". "save" captures the shown leak rate, the flow text and the
     * concentration strings held in gfmWorkData for a later writeSD. "finish" re-enables both
     * buttons and stops the clock.
     */
    private final BroadcastReceiver mMessageReceiverTimerEnd = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");

            if(command.equals("save")) {
                Log.d("SAVE COMMAND", "+++");

                // Taken from the text views, so the saved values have the same formatting and unit
                // that the screen showed at that moment.
                leakageRate1 = tvLeak1AutomaticTwoStage.getText().toString();
                speedOfFlow1IzmStr = tvFlowAutomaticTwoStage.getText().toString();

                recalculatedConcentrationCH4_0BDouble1Izm = gfmWorkData.recalculatedConcentrationCH4_0BDouble1Izm;
                recalculatedConcentrationCH4_2BDouble1Izm = gfmWorkData.recalculatedConcentrationCH4_2BDouble1Izm;

                concentrationO2_0BDouble1Izm = gfmWorkData.concentrationO2_0BDouble1Izm;
                concentrationO2_2BDouble1Izm = gfmWorkData.concentrationO2_2BDouble1Izm;

                concentrationCH4_0BDouble1Izm = gfmWorkData.concentrationCH4_0BDouble1Izm;
                concentrationCH4_2BDouble1Izm = gfmWorkData.concentrationCH4_2BDouble1Izm;

            } else if(command.equals("finish")){
                // Only this branch enables the write button again after startDimension disables
                // it.
                writeSDAutomaticTwoStageBtn.setEnabled(true);
                startAutomaticTwoStageBtn.setEnabled(true);
                if(timer != null){
                    timer.cancel();
                    timer = null;
                }
            }
        }
    };


    /**
     * Finishes the activity when the broadcast carries the text FINISH under the extra key FINISH.
     */
    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("FINISH");
            if(message.equals("FINISH")){
                finish();
            }
        }
    };


    private final BroadcastReceiver mMessageReceiverGFMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The frame arrives as a Parcelable GFM_data under the key GFM_data. Its value array
            // is logged, then handed to gfmWorkData for parsing.
            GFM_data gfmData = intent.getParcelableExtra("GFM_data");
            Log.d("GFM_data", Arrays.toString(gfmData.value));

            // setValue has to run before setData, which reads only the fields that setValue fills.
            gfmWorkData.setValue(gfmData.value);

            setData();
        }
    };


    /**
     * Expects text shaped like latitude#longitude. For example, 12.5#45.25 sets the two labels to
     * 12.5 and 45.25, and buildGeo later reads them back.
     */
    private final BroadcastReceiver mMessageReceiverGeoData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String geoData = intent.getStringExtra("geoData");
            String[] listGeoData = geoData.split("#");
            Log.d("LOCATION DATA", String.valueOf(listGeoData.length));
            if (listGeoData.length > 0) {
                tvLatitudeAutomaticTwoStage.setText(listGeoData[0]);
                tvLongitudeAutomaticTwoStage.setText(listGeoData[1]);
            } else {
                tvLatitudeAutomaticTwoStage.setText("");
                tvLongitudeAutomaticTwoStage.setText("");
            }
        }
    };


    /**
     * Redraws every reading from gfmWorkData. Flow, leak and background each have three states:
     * error when their bits of flag_Error_State are set, a not-ready state taken from their own
     * status byte, and the live value. After these, the calculated leak rate is recomputed for the
     * configured unit.
     */
    public void setData() {
        // Battery charge is shown as the raw number from the frame, with no formatting.
        tvBatteryAutomaticTwoStage.setText(String.valueOf(gfmWorkData.SOC_battery));

        // The masks 0x90, 0x48 and 0x24 cover separate bits of flag_Error_State, so flow, leak and
        // background go into error independently.
        if ((gfmWorkData.flag_Error_State & 0x90) == 0x00) {
            // Bit 0 of flags01 chooses the live flow over OFF. Both paths call
            // setAutomaticOneStageGraph, so the graphs keep scrolling while flow is off, and the
            // OFF text then replaces the number that method wrote.
            if ((gfmWorkData.flags01 & 0x01) != 0x00) {
                setAutomaticOneStageGraph();

                if(wordsConfig[0].equals(getString(R.string.cfm_str))){
                    tvFlowUnitsAutomaticTwoStage.setText(getString(R.string.cfm_short_str));
                } else if(wordsConfig[0].equals(getString(R.string.lpm_str))){
                    tvFlowUnitsAutomaticTwoStage.setText(getString(R.string.lpm_short_str));
                } else if(wordsConfig[0].equals(getString(R.string.gph_str))){
                    tvFlowUnitsAutomaticTwoStage.setText(getString(R.string.lpm_short_str));
                }

            } else {
                setAutomaticOneStageGraph();
                tvFlowAutomaticTwoStage.setText(getString(R.string.OFF_str));
                tvFlowUnitsAutomaticTwoStage.setText("");
            }
        } else {
            // In the error branch no graph method runs, so none of the three graphs advances for
            // that frame.
            tvFlowAutomaticTwoStage.setText(getString(R.string.error_str));
            tvFlowAutomaticTwoStage.setBackgroundColor(getColor(R.color.red));
            tvFlowUnitsAutomaticTwoStage.setText("");

            // Counting up to 5 before sounding stops the alarm from repeating on every error
            // frame.
            ++soundCounterFlow;
            if (soundCounterFlow == 5) {
                playErrorMusic();
                soundCounterFlow = 0;
            }
        }


        if ((gfmWorkData.flag_Error_State & 0x48) == 0x00) {
            // Bit 0 of the leak status byte means a value is ready, and bit 1 turns the field
            // yellow. Until bit 0 is set, the field shows the initialization text on white.
            if ((gfmWorkData.modbusData_0B_0100_0Byte & 0x01) != 0x00) {
                if ((gfmWorkData.modbusData_0B_0100_0Byte & 0x02) != 0x00) {
                    tvLeakAutomaticTwoStage.setBackgroundColor(getColor(R.color.yellow));
                } else {
                    tvLeakAutomaticTwoStage.setBackgroundColor(getColor(R.color.white));
                }

                // String.format uses the default locale, so the decimal separator can be a comma
                // on some devices.
                tvLeakAutomaticTwoStage.setText(String.format("%1$.2f", gfmWorkData.concUtechkiAutomatic));
                tvLeakUnitsAutomaticTwoStage.setText(getString(R.string.percent));

            } else {
                tvLeakAutomaticTwoStage.setText(getString(R.string.initialization_str));
                tvLeakAutomaticTwoStage.setBackgroundColor(getColor(R.color.white));
                tvLeakUnitsAutomaticTwoStage.setText("");
            }
        } else {
            tvLeakAutomaticTwoStage.setText(getString(R.string.error_str));
            tvLeakAutomaticTwoStage.setBackgroundColor(getColor(R.color.red));
            tvLeakUnitsAutomaticTwoStage.setText("");

            ++soundCounterLeak;
            if (soundCounterLeak == 5) {
                playErrorMusic();
                soundCounterLeak = 0;
            }
        }


        if ((gfmWorkData.flag_Error_State & 0x24) == 0x00) {
            // Same three states for the background reading, using the status byte for the other
            // channel.
            if ((gfmWorkData.modbusData_2B_0100_0Byte & 0x01) != 0x00) {
                if ((gfmWorkData.modbusData_2B_0100_0Byte & 0x02) != 0x00) {
                    tvBackAutomaticTwoStage.setBackgroundColor(getColor(R.color.yellow));
                } else {
                    tvBackAutomaticTwoStage.setBackgroundColor(getColor(R.color.white));
                }

                tvBackAutomaticTwoStage.setText(String.format("%1$.2f", gfmWorkData.concFonaAutomatic));
                tvBackUnitsAutomaticTwoStage.setText(getString(R.string.percent));

            } else {
                tvBackAutomaticTwoStage.setText(getString(R.string.initialization_str));
                tvBackAutomaticTwoStage.setBackgroundColor(getColor(R.color.white));
                tvBackUnitsAutomaticTwoStage.setText("");
            }
        } else {
            tvBackAutomaticTwoStage.setText(getString(R.string.error_str));
            tvBackAutomaticTwoStage.setBackgroundColor(getColor(R.color.red));
            tvBackUnitsAutomaticTwoStage.setText("");

            ++soundCounterBack;
            if (soundCounterBack == 5) {
                playErrorMusic();
                soundCounterBack = 0;
            }
        }



        // The calculated leak rate is the leak concentration minus the background, taken as a
        // percentage of the flow. Example: 5.0 minus 1.0 at flow 200 gives 4.0 * 200 / 100 = 8.00.
        // The unit is found by substring, and if none matches, the field keeps its last text.
        if(wordsConfig[0].contains("lpm")) {

            String str = String.format("%.2f", (gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * gfmWorkData.speedOfFlow / 100);
            tvLeak1AutomaticTwoStage.setText(str);

        } else if(wordsConfig[0].contains("cfm")) {
            // Same value scaled by 0.035315: 8.0 * 0.035315 = 0.28252, shown as 0.28.
            String str = String.format("%.2f", (gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * gfmWorkData.speedOfFlow * 0.035315 / 100);
            tvLeak1AutomaticTwoStage.setText(str);

        } else if(wordsConfig[0].contains("g/h")) {
            // Scaled by a further 1000 and first rounded to one decimal: 282.52 becomes "282.5".
            // The comma replacement lets Double.parseDouble read it in comma-decimal locales, and
            // the result is shown as 282.50.
            double leakRateRounded = Double.parseDouble(String.format("%.1f", (gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * gfmWorkData.speedOfFlow * 0.035315 / 100 * 1000).replace(",", "."));
            String str = String.format("%.2f", leakRateRounded);
            tvLeak1AutomaticTwoStage.setText(str);

        }
    }


    //Method graph 1 stage
        public void setAutomaticOneStageGraph() {
            // Shows the flow in the configured unit, appends it to the flow window, moves the
            // background and leak windows on through flagAutomaticTwoStage, then sets the y
            // ceilings. If wordsConfig[0] equals none of the three unit strings, nothing is shown
            // or shifted.
            int maxFlowInt;

            // White clears the red background left by an earlier error frame.
            tvFlowAutomaticTwoStage.setBackgroundColor(getColor(R.color.white));

            if (wordsConfig[0].equals(getString(R.string.lpm_str))) {
                tvFlowAutomaticTwoStage.setText(String.valueOf(gfmWorkData.speedOfFlow));

                flagAutomaticTwoStage();

                // Shifts the window one place left, dropping the oldest sample at index 0 and
                // freeing index 149 for the newest.
                System.arraycopy(yArrFlowAutomaticTwoStage, 1, yArrFlowAutomaticTwoStage, 0, yArrFlowAutomaticTwoStage.length - 1);
                yArrFlowAutomaticTwoStage[149] = gfmWorkData.speedOfFlow;

                for (int i = 0; i < xArrFlowAutomaticTwoStage.length; i++) {
                    valuesSpeedOfFlowAutomaticTwoStage[i] = new DataPoint(i, yArrFlowAutomaticTwoStage[i]);
                }
                seriesSpeedOfFlowAutomaticTwoStage.resetData(valuesSpeedOfFlowAutomaticTwoStage);

                // Each sample is cut to an int while the largest is found; the start value of -100
                // is replaced by the first larger sample.
                maxFlowInt = -100;
                for (double n : yArrFlowAutomaticTwoStage) {
                    if (maxFlowInt < n) {
                        maxFlowInt = (int) n;
                    }
                }

                // The ceiling depends on the meter range in wordsConfig[2] and on whether any
                // sample in the window goes above it. Example: with range text containing 250 and
                // a peak of 270, the axis tops out at 400, otherwise at 300. The checks run 350,
                // 250, 150 in that order, and with no match the ceiling stays as it was.
                if (wordsConfig[2].contains("350")) {
                    if (maxFlowInt > 350) {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(550);
                    } else {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(400);
                    }
                } else if (wordsConfig[2].contains("250")) {
                    if (maxFlowInt > 250) {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(400);
                    } else {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(300);
                    }
                } else if (wordsConfig[2].contains("150")) {
                    if (maxFlowInt > 150) {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(300);
                    } else {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(200);
                    }
                }
                // Fits the background and leak axes after flagAutomaticTwoStage has added this
                // frame's samples.
                setGraphBackLeakYAxisAutomaticTwoStageMethod();
            } else if (wordsConfig[0].equals(getString(R.string.cfm_str))) {

                // The shown and plotted flow is scaled by the same factor as the leak rate: 200
                // becomes 7.063, shown as 7.06.
                double speedOfFlowDoubl = gfmWorkData.speedOfFlow * 0.035315;

                Log.d("speedOfFlow: ", String.valueOf(gfmWorkData.speedOfFlow));
                Log.d("speedOfFlowDoubl: ", String.valueOf(speedOfFlowDoubl));

                String str = String.format("%1$.2f", speedOfFlowDoubl);
                tvFlowAutomaticTwoStage.setText(str);

                flagAutomaticTwoStage();

                System.arraycopy(yArrFlowAutomaticTwoStage, 1, yArrFlowAutomaticTwoStage, 0, yArrFlowAutomaticTwoStage.length - 1);
                yArrFlowAutomaticTwoStage[149] = speedOfFlowDoubl;

                for (int i = 0; i < xArrFlowAutomaticTwoStage.length; i++) {
                    valuesSpeedOfFlowAutomaticTwoStage[i] = new DataPoint(i, yArrFlowAutomaticTwoStage[i]);
                }
                seriesSpeedOfFlowAutomaticTwoStage.resetData(valuesSpeedOfFlowAutomaticTwoStage);

                maxFlowInt = -100;

                for (double n : yArrFlowAutomaticTwoStage) {
                    if (maxFlowInt < n) {
                        maxFlowInt = (int) n;
                    }
                }

                // Ceilings for the cfm ranges follow the lpm pattern, with the range text matched
                // in its decimal form.
                if (wordsConfig[2].contains("12.360")) {
                    if (maxFlowInt > 12.360) {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(19.5);
                    } else {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(14.2);
                    }
                } else if (wordsConfig[2].contains("8.829")) {
                    if (maxFlowInt > 8.829) {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(14.2);
                    } else {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(10.7);
                    }
                } else if (wordsConfig[2].contains("5.297")) {
                    if (maxFlowInt > 5.297) {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(10.7);
                    } else {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(7.2);
                    }
                }
                setGraphBackLeakYAxisAutomaticTwoStageMethod();
            } else if (wordsConfig[0].equals(getString(R.string.gph_str))) {

                // This branch shows and plots the raw flow value and uses the same ceilings as
                // lpm.
                tvFlowAutomaticTwoStage.setText(String.valueOf(gfmWorkData.speedOfFlow));

                flagAutomaticTwoStage();

                System.arraycopy(yArrFlowAutomaticTwoStage, 1, yArrFlowAutomaticTwoStage, 0, yArrFlowAutomaticTwoStage.length - 1);
                yArrFlowAutomaticTwoStage[149] = gfmWorkData.speedOfFlow;

                for (int i = 0; i < xArrFlowAutomaticTwoStage.length; i++) {
                    valuesSpeedOfFlowAutomaticTwoStage[i] = new DataPoint(i, yArrFlowAutomaticTwoStage[i]);
                }
                seriesSpeedOfFlowAutomaticTwoStage.resetData(valuesSpeedOfFlowAutomaticTwoStage);

                maxFlowInt = -100;
                for (double n : yArrFlowAutomaticTwoStage) {
                    if (maxFlowInt < n) {
                        maxFlowInt = (int) n;
                    }
                }

                if (wordsConfig[2].contains("350")) {
                    if (maxFlowInt > 350) {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(550);
                    } else {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(400);
                    }
                } else if (wordsConfig[2].contains("250")) {
                    if (maxFlowInt > 250) {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(400);
                    } else {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(300);
                    }
                } else if (wordsConfig[2].contains("150")) {
                    if (maxFlowInt > 150) {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(300);
                    } else {
                        graphSpeedOfFlowAutomaticTwoStage.getViewport().setMaxY(200);
                    }
                }

                setGraphBackLeakYAxisAutomaticTwoStageMethod();
            }
        }

    /**
     * Advances the background and leak windows with the automatic concentrations. It is called
     * from setAutomaticOneStageGraph just before the flow window shifts, so all three windows move
     * by one sample per frame.
     */
    public void flagAutomaticTwoStage() {
        System.arraycopy(yArrBackAutomaticTwoStage, 1, yArrBackAutomaticTwoStage, 0, yArrBackAutomaticTwoStage.length - 1);
        yArrBackAutomaticTwoStage[149] = gfmWorkData.concFonaAutomatic;
        for (int i = 0; i < xArrBackAutomaticTwoStage.length; i++) {
            valuesBackAutomaticTwoStage[i] = new DataPoint(i, yArrBackAutomaticTwoStage[i]);
        }
        seriesBackAutomaticTwoStage.resetData(valuesBackAutomaticTwoStage);

        System.arraycopy(yArrLeakAutomaticTwoStage, 1, yArrLeakAutomaticTwoStage, 0, yArrLeakAutomaticTwoStage.length - 1);
        yArrLeakAutomaticTwoStage[149] = gfmWorkData.concUtechkiAutomatic;
        for (int i = 0; i < xArrLeakAutomaticTwoStage.length; i++) {
            valuesLeakAutomaticTwoStage[i] = new DataPoint(i, yArrLeakAutomaticTwoStage[i]);
        }
        seriesLeakAutomaticTwoStage.resetData(valuesLeakAutomaticTwoStage);

    }

    /**
     * Fits each axis from floor(min) to ceil(max) of its window. Example: samples from 0.4 to 3.2
     * give an axis of 0 to 4. A window whose largest value is 0, as at start, falls back to 0 to
     * 100 so the axis does not collapse.
     */
    public void setGraphBackLeakYAxisAutomaticTwoStageMethod() {

        double max;
        double min;

        min = 10000;
        max = -100;
        for (double n : yArrBackAutomaticTwoStage) {
            if (max < n) {
                max = n;
            }
            if (min > n) {
                min = n;
            }
        }
        // The check is for max exactly 0.0, which holds while the window contains only the initial
        // zeros or zero readings.
        if (max == 0.0) {
            graphBackAutomaticTwoStage.getViewport().setMinY(0);
            graphBackAutomaticTwoStage.getViewport().setMaxY(100);
        } else {
            graphBackAutomaticTwoStage.getViewport().setMinY(Math.floor(min));
            graphBackAutomaticTwoStage.getViewport().setMaxY(Math.ceil(max));
        }


        min = 10000;
        max = -100;
        for (double n : yArrLeakAutomaticTwoStage) {
            if (max < n) {
                max = n;
            }
            if (min > n) {
                min = n;
            }
        }
        if (max == 0.0) {
            graphLeakAutomaticTwoStage.getViewport().setMinY(0);
            graphLeakAutomaticTwoStage.getViewport().setMaxY(100);
        } else {
            graphLeakAutomaticTwoStage.getViewport().setMinY(Math.floor(min));
            graphLeakAutomaticTwoStage.getViewport().setMaxY(Math.ceil(max));
        }
    }


    /**
     * Starts the shared MediaPlayer from a new thread each time an error counter reaches 5.
     */
    public void playErrorMusic() {
        new Thread(() -> { mediaPlayer.start(); }).start();
    }


    //----------------------------------------------camera photo--------------------------------------------------------
    public void onClickPhoto(View v) {
        dispatchTakePictureIntent();
    }

    /**
     * Creates the temporary file first, then gives the camera a content URI for it under the
     * authority formed by the package name plus .fileprovider. If createImageFile throws, the
     * trace is printed and no camera starts.
     */
    private void dispatchTakePictureIntent() {
        try {
            currentPhotoFile = createImageFile();
            photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", currentPhotoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * File.createTempFile puts random digits between the prefix and the .jpg suffix, so each call
     * makes a new file in the app's external Pictures folder.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "JPEG_" + System.currentTimeMillis() + ".jpg";
        return File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    //----------------------------------------------camera photo--------------------------------------------------------


    //----------------------------------------------scanCode--------------------------------------------------------
    public void onClickScan(View v) {
        scanCode();
    }

    /**
     * Opens the scanner through CaptureAct with all code formats and free rotation; the result
     * comes back through onActivityResult.
     */
    private void scanCode() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setCaptureActivity(CaptureAct.class);
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        intentIntegrator.setPrompt("Scanning Code");

        intentIntegrator.initiateScan();
    }

    //----------------------------------------------scanCode--------------------------------------------------------


    private void saveBitmapAsJPEG(Uri uri, Bitmap bitmap) {

        try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
            // The bitmap is written as JPEG at quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Copies the camera image from the private temporary file into the Pictures folder of the
        // picked tree. The name is jpg_ plus the local time in yyyyMMdd_HHmmss form plus the
        // millisecond clock.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {

            Bitmap photo = BitmapFactory.decodeFile(currentPhotoFile.getAbsolutePath());

            // If the tree no longer exists, no copy is made and photoName keeps its earlier value.
            DocumentFile savedFolderDocumentFile = getSavedFolderDocumentFile();
            if (savedFolderDocumentFile != null) {
                // The name is stored in photoName at the moment the document is created, so the
                // service receives it when the measurement starts.
                DocumentFile photoFile = savedFolderDocumentFile.createFile("image/jpg", photoName = "jpg_" + ((new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())).format(new Date())) + "_" + System.currentTimeMillis() + ".jpg");
                saveBitmapAsJPEG(photoFile.getUri(), photo);
            }

        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode != RESULT_OK) {
            // A cancelled or failed camera run clears photoName, so the service receives no stale
            // name.
            photoName = "";
        }


        // Every result, camera results included, passes through
        // IntentIntegrator.parseActivityResult. It returns null for request codes that are not the
        // scanner's, which leads to the else branch.
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (intentResult != null) {
            // A scan with no contents, such as a cancelled one, clears barcode and shows a
            // no-results toast; the label keeps its last text.
            if (intentResult.getContents() != null) {
                tvBarcodeAutomaticTwoStage.setText(intentResult.getContents());
                barcode = intentResult.getContents();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.no_results), Toast.LENGTH_LONG).show();
                barcode = "";
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Finds or creates GFM 2.0/files/<serial>/data/GFM_data/<dd_MM_yyyy>/<object>/Pictures in the
     * picked tree and returns it, or null when the tree no longer exists. The day folder uses the
     * date at the moment of the call.
     */
    private DocumentFile getSavedFolderDocumentFile() {

            SharedPreferences sharedPreferences = getSharedPreferences("app_data", Context.MODE_PRIVATE);
            String selectedFolderUriString = sharedPreferences.getString("selected_folder_uri", null);
            Uri selectedFolderUri = Uri.parse(selectedFolderUriString);

            DocumentFile appDirForExcelFilesDocumentFile = DocumentFile.fromTreeUri(this, selectedFolderUri);
            DocumentFile savedFolderDocumentFile = null;

            String patternDayOfYear = "dd_MM_yyyy";
            SimpleDateFormat dateFormatDayOfYear = new SimpleDateFormat(patternDayOfYear, Locale.getDefault());
            String dateDayOfYearStr = dateFormatDayOfYear.format(new Date());

            String objectNameLocal;
            if (objectName.equals("")) {
                objectNameLocal = "unknown_object";
            } else {
                objectNameLocal = objectName;
            }

            if (appDirForExcelFilesDocumentFile != null && appDirForExcelFilesDocumentFile.exists()) {
                WorkWithFiles workWithFiles = new WorkWithFiles();
                savedFolderDocumentFile = workWithFiles.createDirectories(appDirForExcelFilesDocumentFile, "GFM 2.0", "files", deviceSerialNumber, "data", "GFM_data", dateDayOfYearStr, objectNameLocal, "Pictures");
            }
        return savedFolderDocumentFile;
    }

    /**
     * A running clock blocks a new start with a toast; otherwise the photo dialog starts the
     * chain.
     */
    public void onClickStartAutomaticTwoStage(View v) {
        if(timer == null){
            buildAlertPhoto();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.first_stop_the_previously_running_process_str), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK starts the scanner and shows the comment dialog at once, without waiting for the scan
     * result. The neutral button skips straight to the comment, and Cancel ends the chain.
     */
    public void buildAlertScan() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.make_a_barcode_scan_str);

        builder.setPositiveButton("OK", (dialog, which) -> {
            scanCode();
            buildAlertComment();
        });

        builder.setNeutralButton("Without scan barcode", (dialog, which) -> {
            buildAlertComment();
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> {

        });

        builder.show();
    }

    /**
     * This begins the dialog chain photo, then scan, then comment, then startDimension. Cancel at
     * any step ends the chain without starting. Choosing no photo clears photoName so the
     * previous name is not reused.
     */
    public void buildAlertPhoto() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.take_a_photo_str);

        // The scan dialog is shown as soon as the camera is launched, so the photo is copied in
        // onActivityResult while the chain goes on.
        builder.setPositiveButton("OK", (dialog, which) -> {
            dispatchTakePictureIntent();
            buildAlertScan();
        });

        builder.setNeutralButton("Without photo", (dialog, which) -> {
            photoName = "";
            buildAlertScan();
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> {

        });

        builder.show();
    }


    /**
     * Last dialog in the chain. Both OK and the neutral button call startDimension; the neutral
     * button stores an empty comment, so an older comment is not written to later rows.
     */
    public void buildAlertComment() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.comment_str);

        final EditText input = new EditText(this);
        // Multi-line input is allowed because newlines are replaced before the comment is stored.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            comment = input.getText().toString();
            // Newlines become "{" because each record is one '\n'-terminated line of '#'-separated
            // fields. A raw newline would split the record across two lines, and a '#' would add a
            // field, so it becomes the full-width number sign.
            comment = comment.replace("\n", "{").replace("#", "\uFF03");

            startDimension(comment);
        });

        builder.setNeutralButton("Without comment", (dialog, which) -> {
            startDimension(comment = "");
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> {

        });

        builder.show();
    }


    /**
     * Starts a run. With automatic purge on, the same frame that the stop button sends goes out
     * before the start frame. The service is then set to RUNNING with the comment, photo name and
     * barcode, the per-second task is scheduled, both buttons are disabled and the elapsed-time
     * clock starts.
     */
    public void startDimension(String comment) {

        // Vibrates for 200 ms at amplitude 5, on the 1 to 255 scale that VibrationEffect uses.
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));

        if(flagAutomaticPurge) {

            // Each frame is 16 bytes with fixed values at bytes 0 to 2 and 15. The frames in this
            // activity differ only in byte 3 and bytes 8 and 9, and bytes 10 to 13 stay zero.
            byte[] commandPurgeStop = new byte[16];

            commandPurgeStop[0] = (byte) 0xBB;

            commandPurgeStop[1] = (byte) 0x75;

            commandPurgeStop[2] = (byte) 0x01;

            commandPurgeStop[3] = (byte) 0x32;

            commandPurgeStop[4] = 0;
            commandPurgeStop[5] = 0;
            commandPurgeStop[6] = 0;
            commandPurgeStop[7] = 0;

            commandPurgeStop[8] = 0;
            commandPurgeStop[9] = 0;

            // XOR runs before byte 15 is written, so it sees that byte as zero; setting 0xEE first
            // would change its input.
            commandPurgeStop[14] = gfmWorkData.XOR(commandPurgeStop);

            commandPurgeStop[15] = (byte) 0xEE;


            // The frame is sent as a byte-array extra named command on the local action
            // send-on-click-data-event.
            Intent intent = new Intent("send-on-click-data-event");
            intent.putExtra("command", commandPurgeStop);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        }

        byte[] commandStartDimension = new byte[16];

        commandStartDimension[0] = (byte) 0xBB;

        commandStartDimension[1] = (byte) 0x75;

        commandStartDimension[2] = (byte) 0x01;

        commandStartDimension[3] = (byte) 0x31;

        commandStartDimension[4] = 0;
        commandStartDimension[5] = 0;
        commandStartDimension[6] = 0;
        commandStartDimension[7] = 0;

        // Unlike the stop frame, the start frame carries nonzero values in bytes 8 and 9.
        commandStartDimension[8] = (byte) 0xC4;
        commandStartDimension[9] = 0x09;

        commandStartDimension[14] = gfmWorkData.XOR(commandStartDimension);

        commandStartDimension[15] = (byte) 0xEE;

        Intent intent = new Intent("send-on-click-data-event");
        intent.putExtra("command", commandStartDimension);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // The service gets RUNNING and the run's metadata before the task is scheduled, so the
        // task's first run already sees them.
        gfmWriteSdFullService.setActive("RUNNING");
        gfmWriteSdFullService.setComment(comment);
        gfmWriteSdFullService.setPhotoName(photoName);
        gfmWriteSdFullService.setBarcode(barcode);

        String[] timeArr = getResources().getStringArray(R.array.config_time_str);
        timerAOS = new Timer();
        // The task gets the same gfmWorkData instance that the broadcasts update, plus the config
        // file, the config_time_str strings, the service and the purge flag. It first runs with no
        // delay and then every 1000 ms.
        myTimerTaskAOS_gfm = new MyTimerTaskAOS_GFM(getApplicationContext(), gfmWorkData, configFile_1, timeArr, gfmWriteSdFullService, flagAutomaticPurge);
        timerAOS.schedule(myTimerTaskAOS_gfm, 0, 1000);

        writeSDAutomaticTwoStageBtn.setEnabled(false);
        startAutomaticTwoStageBtn.setEnabled(false);

        // The argument works out to 10 * 3600 * 24000 = 864,000,000, which fits in an int.
        timer = new CountUpTimer(10 * 3600 * 24000) {

            @Override
            public void onTick(int second) {

                    // Formats elapsed seconds as hh:mm:ss; 3725 gives 01:02:05. Hours do not wrap,
                    // so 100 hours shows as 100.
                    NumberFormat f = new DecimalFormat("00");
                    long hour = second / 3600;
                    long min = second / 60 % 60;
                    long sec = second % 60;
                    tvTimePassedAutomaticOneStage.setText(f.format(hour) + ":" + f.format(min) + ":" + f.format(sec));
            }
        };
        timer.start();

        // The elapsed-time label appears only once a run has started.
        tvTimePassedAutomaticOneStage.setVisibility(View.VISIBLE);
    }

    /**
     * Stops a run. The stop frame always goes first, and with automatic purge a second frame
     * follows, with byte 3 equal to the start frame's and byte 8 set to 120. The service goes back
     * to STOPPED with its metadata cleared, both timers are cancelled, and only the start button
     * is enabled; the write button waits for the finish command.
     */
    public void onClickStopAutomaticTwoStage(View v) {

        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));

        byte[] commandStopDimension = new byte[16];

        commandStopDimension[0] = (byte) 0xBB;

        commandStopDimension[1] = (byte) 0x75;

        commandStopDimension[2] = (byte) 0x01;

        commandStopDimension[3] = (byte) 0x32;

        commandStopDimension[4] = 0;
        commandStopDimension[5] = 0;
        commandStopDimension[6] = 0;
        commandStopDimension[7] = 0;

        commandStopDimension[8] = 0;
        commandStopDimension[9] = 0;

        commandStopDimension[14] = gfmWorkData.XOR(commandStopDimension);

        commandStopDimension[15] = (byte) 0xEE;

        Intent intent = new Intent("send-on-click-data-event");
        intent.putExtra("command", commandStopDimension);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if(flagAutomaticPurge) {

            byte[] commandPurgeStop = new byte[16];

            commandPurgeStop[0] = (byte) 0xBB;

            commandPurgeStop[1] = (byte) 0x75;

            commandPurgeStop[2] = (byte) 0x01;

            commandPurgeStop[3] = (byte) 0x31;

            commandPurgeStop[4] = 0;
            commandPurgeStop[5] = 0;
            commandPurgeStop[6] = 0;
            commandPurgeStop[7] = 0;

            commandPurgeStop[8] = 120;
            commandPurgeStop[9] = 0;

            commandPurgeStop[14] = gfmWorkData.XOR(commandPurgeStop);

            commandPurgeStop[15] = (byte) 0xEE;


            Intent intent2 = new Intent("send-on-click-data-event");
            intent2.putExtra("command", commandPurgeStop);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);

        }


        // Clearing the comment, photo name and barcode in the service keeps them out of the next
        // run, while this activity's own fields keep their values.
        gfmWriteSdFullService.setActive("STOPPED");
        gfmWriteSdFullService.setComment("");
        gfmWriteSdFullService.setPhotoName("");
        gfmWriteSdFullService.setBarcode("");
        // Cancelling the Timer ends its thread once any running task finishes, so no further ticks
        // run; the task is cancelled as well.
        if(timerAOS != null) {
            timerAOS.cancel();
            myTimerTaskAOS_gfm.cancel();
        }
        // Clearing timer lets onClickStartAutomaticTwoStage allow a new run.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        startAutomaticTwoStageBtn.setEnabled(true);
    }

    /**
     * Writes one row now, using the last saved snapshot. The type is AOS, or AOSC followed by the
     * density when density mode is on, for example AOSC 0.72.
     */
    public void onClickWriteSDAutomatic(View v) {
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));
        String typeOfMeasurement;
        if (gfmWorkData.flagDensityMode) {
            typeOfMeasurement = "AOSC " + String.valueOf(gfmWorkData.density);
        } else {
            typeOfMeasurement = "AOS";
        }
        String[] geoData = buildGeo();
        writeSD(comment, typeOfMeasurement, geoData[0], geoData[1]);
    }

    /**
     * Returns both coordinates only when both labels have text; otherwise both are empty, so a row
     * never holds only half a position.
     */
    public String[] buildGeo() {
        String latitudeStr = "";
        String longitudeStr = "";

        if (tvLatitudeAutomaticTwoStage.getText().length() > 0 && tvLongitudeAutomaticTwoStage.getText().length() > 0) {
            latitudeStr = (String) tvLatitudeAutomaticTwoStage.getText();
            longitudeStr = (String) tvLongitudeAutomaticTwoStage.getText();
        }

        return new String[]{latitudeStr, longitudeStr};
    }

    /**
     * Appends one row to TextData.txt under <dd_MM_yyyy>/<object>/TextFiles in the picked tree,
     * creating the folders and, for a new file, a 24-column header. The row has 24 '#'-separated
     * fields ending in a newline: 17 values followed by seven "---" for the averaged columns,
     * which this screen does not fill.
     */
    public void writeSD(String comment, String typeOfMeasurement, String latitudeStr, String longitudeStr) {

        DocumentFile textDataFileLocalled = null;

        // The folder date uses the fixed dd_MM_yyyy pattern, while the row date uses the
        // configured datePattern, so the two can differ in form.
        String date = (new SimpleDateFormat("dd_MM_yyyy")).format(new Date());

        SharedPreferences sharedPreferences = getSharedPreferences("app_data", Context.MODE_PRIVATE);
        String selectedFolderUriString = sharedPreferences.getString("selected_folder_uri", null);

        if (selectedFolderUriString == null) {
            finish();
        }
        Uri selectedFolderUri = Uri.parse(selectedFolderUriString);

        DocumentFile appDirForExcelFilesDocumentFile = DocumentFile.fromTreeUri(this, selectedFolderUri);
        if (appDirForExcelFilesDocumentFile != null && appDirForExcelFilesDocumentFile.exists()) {

            WorkWithFiles workWithFiles = new WorkWithFiles();

            String objectNameLocal;
            if (objectName.equals("")) {
                objectNameLocal = "unknown_object";
            } else {
                objectNameLocal = objectName;
            }

            DocumentFile textDataDocumentFolder = workWithFiles.createDirectories(appDirForExcelFilesDocumentFile, "GFM 2.0", "files", deviceSerialNumber, "data", "GFM_data", date, objectNameLocal, "TextFiles");
            // An existing file is reused and gets no header; only a newly created, still empty
            // file gets one.
            textDataFileLocalled = workWithFiles.findChildDocument(textDataDocumentFolder, "TextData.txt");
            if (textDataFileLocalled == null) {
                textDataFileLocalled = textDataDocumentFolder.createFile("text/plain", "TextData.txt");
                boolean writeHeader = textDataFileLocalled.length() <= 0;
                try (OutputStream outputStreamLocale = getContentResolver().openOutputStream(textDataFileLocalled.getUri())) {
                    if (writeHeader) {
                        outputStreamLocale.write(("Date#Time#Comment#Measurement type#Latitude#Longitude#Barcode#Battery#Leakage rate#Leak rate units#Flow rate#Recalculated concentration CH4 leak#Recalculated concentration CH4 back#Concentration O2 leak#Concentration O2 back#Concentration CH4 leak#Concentration CH4 back#Average value back#Average leakage value for the first minute#Average leakage value for the second minute#Average leakage value for the third minute#Percentage#Average flow rate#Average leakage value for three minutes\n").getBytes(StandardCharsets.UTF_8));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // No file when the picked folder no longer exists: nothing is written.
        if (textDataFileLocalled == null) {
            return;
        }

        // SimpleDateFormat throws IllegalArgumentException if the configured pattern is not valid.
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
        String dateStr = dateFormat.format(new Date());

        SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern);
        String timeStr = timeFormat.format(new Date());

        // Barcode and battery come from the labels at write time, while leak rate, flow and
        // concentrations come from the last "save" snapshot.
        String barcodeStr = tvBarcodeAutomaticTwoStage.getText().toString();
        String batteryStr = tvBatteryAutomaticTwoStage.getText().toString();

        // The unit column is the label set once in onCreate from wordsConfig[0].
        String leak1UnitsStr = tvLeak1UnitsAutomaticTwoStage.getText().toString();

        String[] writeData = {dateStr, timeStr, comment, typeOfMeasurement, latitudeStr, longitudeStr, barcodeStr, batteryStr, leakageRate1, leak1UnitsStr, speedOfFlow1IzmStr, recalculatedConcentrationCH4_0BDouble1Izm, recalculatedConcentrationCH4_2BDouble1Izm, concentrationO2_0BDouble1Izm, concentrationO2_2BDouble1Izm, concentrationCH4_0BDouble1Izm, concentrationCH4_2BDouble1Izm, "---", "---", "---", "---", "---", "---", "---"};

        // Mode "wa" opens the document for writing in append mode, so rows build up; the toast
        // appears only after every field has been written.
        try (OutputStream outputStream = getContentResolver().openOutputStream(textDataFileLocalled.getUri(), "wa")) {
            for (int i = 0; i < writeData.length; i++) {
                if (i == writeData.length - 1) {
                    outputStream.write((writeData[i] + "\n").getBytes(StandardCharsets.UTF_8));
                } else {
                    outputStream.write((writeData[i] + "#").getBytes(StandardCharsets.UTF_8));
                }
            }
            Toast.makeText(getApplicationContext(), getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first. The stop command is then sent whether
        // or not a measurement was running.
        super.onBackPressed();

        byte[] commandPurgeStop = new byte[16];

        commandPurgeStop[0] = (byte) 0xBB;

        commandPurgeStop[1] = (byte) 0x75;

        commandPurgeStop[2] = (byte) 0x01;

        commandPurgeStop[3] = (byte) 0x32;

        commandPurgeStop[4] = 0;
        commandPurgeStop[5] = 0;
        commandPurgeStop[6] = 0;
        commandPurgeStop[7] = 0;

        commandPurgeStop[8] = 0;
        commandPurgeStop[9] = 0;

        commandPurgeStop[14] = gfmWorkData.XOR(commandPurgeStop);

        commandPurgeStop[15] = (byte) 0xEE;

        Intent intent = new Intent("send-on-click-data-event");
        intent.putExtra("command", commandPurgeStop);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // With automatic purge, the same second frame as the stop button's follows.
        if(flagAutomaticPurge) {

            byte[] commandPurge = new byte[16];

            commandPurge[0] = (byte) 0xBB;

            commandPurge[1] = (byte) 0x75;

            commandPurge[2] = (byte) 0x01;

            commandPurge[3] = (byte) 0x31;

            commandPurge[4] = 0;
            commandPurge[5] = 0;
            commandPurge[6] = 0;
            commandPurge[7] = 0;

            commandPurge[8] = 120;
            commandPurge[9] = 0;

            commandPurge[14] = gfmWorkData.XOR(commandPurge);

            commandPurge[15] = (byte) 0xEE;


            Intent intent2 = new Intent("send-on-click-data-event");
            intent2.putExtra("command", commandPurge);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
        }


        // The flag-0 bind connects only to a running service, so the field may still be null.
        if (gfmWriteSdFullService != null) {
            gfmWriteSdFullService.setActive("STOPPED");
            gfmWriteSdFullService.setComment("");
            gfmWriteSdFullService.setPhotoName("");
            gfmWriteSdFullService.setBarcode("");
        }
        // The cleanup is the same as in onClickStopAutomaticTwoStage, run after the activity has
        // started to finish.
        if(timerAOS != null) {
            timerAOS.cancel();
            myTimerTaskAOS_gfm.cancel();
        }
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        startAutomaticTwoStageBtn.setEnabled(true);
    }

}
