/*
 * Runs an automatic three-minute gas measurement screen. It reads two config files from a storage
 * tree the user picked, shows live flow, leak and background readings on 150-point scrolling
 * graphs, and sends 16-byte command frames to other components through local broadcasts. Device
 * data arrives on "send-data-event", is stored in gfmWorkData and redrawn by setData, which drives
 * setEPAGraph and flagEPA, while phase averages come from MyTimerTaskEPA_GFM on "timer-end-event".
 * A start passes through the photo, scan and comment dialogs to startDimension, and stop, back or
 * the third-minute message undo its state. writeSD then appends one '#'-separated record to a
 * dated TextData.txt.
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

public class EPA_Automatic_GFM extends AppCompatActivity {

    /**
     * Tag used only by the two service connection log lines; the other logs use their own tags.
     */
    private static final String TAG = "DEBUG_LIST_VIEW";
    /**
     * Entries of configMainGFM/config.txt. Index 0 is the unit text compared with the cfm, lpm and
     * gph strings. Index 2 is searched for the flow range that sets the flow graph's top. Indexes
     * 3 to 5 are parsed into the GFM_workData constructor.
     */
    String[] wordsConfig;
    /**
     * Entries of globalConfigGFM/config.txt, indexes 0 to 4: date pattern, time pattern, object
     * name, operator name and the automatic purge flag.
     */
    String[] globalConfigArr;

    /**
     * Drives the per-second MyTimerTaskEPA_GFM. A new Timer is made at each start and cancelled by
     * stop or back.
     */
    Timer timerEPA;
    MyTimerTaskEPA_GFM myTimerTaskEPA_gfm;

    /**
     * Request code of the camera intent, matched in onActivityResult together with RESULT_OK.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private Bitmap cameraBitmap;

    /**
     * Temporary full-size capture that the camera writes through photoURI. onActivityResult
     * decodes it and saves a copy into the dated Pictures folder.
     */
    private File currentPhotoFile;
    private Uri photoURI;

    private static final int IMAGE_REQUEST = 55;
    /**
     * Name of the saved photo, handed to the service at start. Skipping or cancelling the photo
     * clears it.
     */
    String photoName;
    private static final int CREATE_FILE_REQUEST_CODE = 42;
    String photoPath;
    /**
     * Last scanned code, handed to the service at start. A scan with no contents clears it.
     */
    String barcode = "";
    /**
     * Comment of the current run after newline and '#' replacement. onClickWriteSD_EPA passes it
     * to writeSD.
     */
    String comment = "";

    /**
     * Read from global config index 4. When true, extra frames are sent around start, stop and
     * back.
     */
    boolean flagAutomaticPurge = false;

    Vibrator vibrator;
    Button startEPABtn, writeSDEPABtn;

    String datePattern, timePattern, objectName, operatorName;

    TextView tvBatteryEPA, tvFlowEPA, tvLeak1EPA, tvBackEPA, tvLeakEPA, tvBarcodeEPA, tvLatitudeEPA, tvLongitudeEPA,
            tvFlowUnitsEPA, tvBackUnitsEPA, tvLeakUnitsEPA, tvLeak1UnitsEPA, tvTimePassedEPA,
            tvAverageValueBackEPA, tvAverageValueFirstMinuteLeakEPA, tvAverageValueSecondMinuteLeakEPA, tvAverageValueThirdMinuteLeakEPA,
            tvAverageValueThreeMinutesLeakEPA, tvAverageValueFlowEPA, tvPercentageEPA;

    GraphView graphSpeedOfFlowEPA,
            graphBackEPA,
            graphLeakEPA;

    /**
     * Each graph keeps a window of 150 samples. The x array holds the fixed positions 0 to 149,
     * and the y array holds values that shift left by one as each new sample is written at index
     * 149.
     */
    double[] xArrFlowEPA = new double[150];
    double[] yArrFlowEPA = new double[150];

    double[] xArrBackEPA = new double[150];
    double[] yArrBackEPA = new double[150];

    double[] xArrLeakEPA = new double[150];
    double[] yArrLeakEPA = new double[150];

    /**
     * The series are made once in onCreate and refilled with resetData on each sample, so the
     * graph views keep the same series objects.
     */
    LineGraphSeries<DataPoint> seriesSpeedOfFlowEPA, seriesBackEPA, seriesLeakEPA;

    DataPoint[] valuesSpeedOfFlowEPA,
            valuesBackEPA,
            valuesLeakEPA;

    /**
     * Receives the type, state, comment, photo name and barcode from this screen. It stays null
     * until onServiceConnected runs.
     */
    GFMWriteSdFullService gfmWriteSdFullService;
    ServiceConnection serviceConnectionWriteSd;

    /**
     * Holds the parsed device values read by setData, the graph methods, the run task and the
     * record snapshot.
     */
    GFM_workData gfmWorkData;

    ConfigFile_1 configFile_1;
    GlobalConfigFileGFM globalConfigFileGFM;

    /**
     * Elapsed-time display. It also serves as the running marker, because it is non-null only
     * between a start and the third-minute message, stop or back.
     */
    CountUpTimer timer;

    MediaPlayer mediaPlayer;
    /**
     * Error messages counted per channel. The fifth one plays the sound and resets that channel's
     * count.
     */
    int soundCounterFlow = 0;
    int soundCounterLeak = 0;
    int soundCounterBack = 0;

    String deviceSerialNumber = "";

    /**
     * Snapshot strings taken when the third-minute message arrives. Counted from zero as in the
     * results comment, they fill fields 8 and 10 to 16 of the record.
     */
    String leakageRate1;
    String speedOfFlow1IzmStr;
    String recalculatedConcentrationCH4_0BDouble1Izm;
    String recalculatedConcentrationCH4_2BDouble1Izm;
    String concentrationO2_0BDouble1Izm;
    String concentrationO2_2BDouble1Izm;
    String concentrationCH4_0BDouble1Izm;
    String concentrationCH4_2BDouble1Izm;

    // Results of the last run, as shown and as written in fields 17 to 23.
    String averageBackStr, firstMinuteLeakStr, secondMinuteLeakStr, thirdMinuteLeakStr, percentageStr, averageFlowStr, threeMinutesLeakStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epa_automatic_gfm);

        // The screen stays on for the whole activity, so live readings and the elapsed time stay
        // visible during the three-minute run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        // The serial number names the per-device folder in getSavedFolderDocumentFile and writeSD,
        // and it is passed to the exception handler.
        deviceSerialNumber = intent.getStringExtra("deviceSerialNumber");

        // Thread.setDefaultUncaughtExceptionHandler is process-wide, so this handler also covers
        // threads started outside this screen, such as the Timer thread.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, deviceSerialNumber));

        WorkWithFiles workWithFiles = new WorkWithFiles();

        SharedPreferences sharedPreferences = getSharedPreferences("app_data", Context.MODE_PRIVATE);
        // Both config files below are looked up under this tree at fixed subpaths.
        String selectedFolderUriString = sharedPreferences.getString("selected_folder_uri", null);
        Uri selectedFolderUri = Uri.parse(selectedFolderUriString);

        DocumentFile appDirForExcelFilesDocumentFile = DocumentFile.fromTreeUri(this, selectedFolderUri);
        ContentResolver contentResolver = getContentResolver();


        //----------------------config file--------------------------------------------------------------------------
        DocumentFile configFileFromConfigFolder = workWithFiles.findFile(appDirForExcelFilesDocumentFile, "GFM 2.0", "files", "configs", "configMainGFM", "config.txt");
        if (configFileFromConfigFolder != null && configFileFromConfigFolder.exists()) {
            configFile_1 = new ConfigFile_1(configFileFromConfigFolder, contentResolver);
            wordsConfig = configFile_1.readConfigFile();
        } else {
            // Without the main config there are no units or GFM_workData arguments, so the screen
            // closes before any view, receiver or service is set up.
            finish();
            return;
        }
        //----------------------config file--------------------------------------------------------------------------


        //----------------------GlobalConfig file----------------------------------------------------------------------------
        DocumentFile globalConfigFileFromGlobalConfigFolder = workWithFiles.findFile(appDirForExcelFilesDocumentFile, "GFM 2.0", "files", "configs", "globalConfigGFM", "config.txt");
        if (globalConfigFileFromGlobalConfigFolder != null && globalConfigFileFromGlobalConfigFolder.exists()) {
            globalConfigFileGFM = new GlobalConfigFileGFM(globalConfigFileFromGlobalConfigFolder, contentResolver);
            globalConfigArr = globalConfigFileGFM.readConfigFile();

            datePattern = globalConfigArr[0];
            timePattern = globalConfigArr[1];
            objectName = globalConfigArr[2];
            operatorName = globalConfigArr[3];

            // Boolean.parseBoolean gives true only for "true" in any letter case. Any other text
            // leaves purge off.
            flagAutomaticPurge = Boolean.parseBoolean(globalConfigArr[4]);
        } else {
            finish();
            return;
        }
        //----------------------GlobalConfig file----------------------------------------------------------------------------

        mediaPlayer = MediaPlayer.create(this, R.raw.sound2);

        tvBatteryEPA = findViewById(R.id.textViewBatteryEPA);
        tvFlowEPA = findViewById(R.id.textViewFlowEPA);
        tvBackEPA = findViewById(R.id.textViewBackEPA);
        tvLeakEPA = findViewById(R.id.textViewLeakEPA);

        tvLeak1EPA = findViewById(R.id.textViewLeak1EPA);

        tvBarcodeEPA = findViewById(R.id.textViewBarcodeEPA);
        tvLatitudeEPA = findViewById(R.id.textViewLatitudeEPA);
        tvLongitudeEPA = findViewById(R.id.textViewLongitudeEPA);

        tvFlowUnitsEPA = findViewById(R.id.textViewFlowUnitsEPA);
        tvBackUnitsEPA = findViewById(R.id.textViewBackUnitsEPA);
        tvLeakUnitsEPA = findViewById(R.id.textViewLeakUnitsEPA);
        tvLeak1UnitsEPA = findViewById(R.id.textViewLeak1UnitsEPA);

        tvTimePassedEPA = findViewById(R.id.textViewTimePassedEPA);

        tvAverageValueBackEPA = findViewById(R.id.textViewAverageValueBackEPA);
        tvAverageValueFirstMinuteLeakEPA = findViewById(R.id.textViewAverageValueFirstMinuteLeakEPA);
        tvAverageValueSecondMinuteLeakEPA = findViewById(R.id.textViewAverageValueSecondMinuteLeakEPA);
        tvAverageValueThirdMinuteLeakEPA = findViewById(R.id.textViewAverageValueThirdMinuteLeakEPA);
        tvAverageValueThreeMinutesLeakEPA = findViewById(R.id.textViewAverageValueThreeMinutesLeakEPA);
        tvAverageValueFlowEPA = findViewById(R.id.textViewAverageValueFlowEPA);
        tvPercentageEPA = findViewById(R.id.textViewPercentageEPA);

        writeSDEPABtn = findViewById(R.id.buttonWriteSD_EPA);

        startEPABtn = findViewById(R.id.buttonStartEPA);


        // Only these three unit strings are recognised. Any other value leaves the leak rate units
        // view with its layout text.
        if(wordsConfig[0].equals(getString(R.string.cfm_str))){
            tvLeak1UnitsEPA.setText(getString(R.string.cfm_short_str));
        } else if(wordsConfig[0].equals(getString(R.string.lpm_str))){
            tvLeak1UnitsEPA.setText(getString(R.string.lpm_short_str));
        } else if(wordsConfig[0].equals(getString(R.string.gph_str))){
            tvLeak1UnitsEPA.setText(getString(R.string.gph_short_str));
        }
        // The results use the same units: the leak averages the leak rate unit, the average flow
        // the flow unit.
        for (int id : new int[]{R.id.textViewAverageValueFirstMinuteLeakUnitsEPA, R.id.textViewAverageValueSecondMinuteLeakUnitsEPA, R.id.textViewAverageValueThirdMinuteLeakUnitsEPA, R.id.textViewAverageValueThreeMinutesLeakUnitsEPA}) {
            ((TextView) findViewById(id)).setText(tvLeak1UnitsEPA.getText());
        }
        ((TextView) findViewById(R.id.textViewAverageValueFlowUnitsEPA)).setText(wordsConfig[0].equals(getString(R.string.cfm_str)) ? getString(R.string.cfm_short_str) : getString(R.string.lpm_short_str));

        // Used by start, stop and write for a short confirmation pulse.
        vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

        graphSpeedOfFlowEPA = findViewById(R.id.graphSpeedOfFlowEPA);

        graphBackEPA = findViewById(R.id.graphBackEPA);

        graphLeakEPA = findViewById(R.id.graphLeakEPA);

        // The x positions are set once. Only the y values change later.
        for (int i = 0; i < xArrFlowEPA.length; i++) {
            xArrFlowEPA[i] = i;
            xArrBackEPA[i] = i;
            xArrLeakEPA[i] = i;
        }

        // All windows start at zero, so the graphs show a flat line until samples arrive. The back
        // and leak axes begin at 0 to 100.
        Arrays.fill(yArrFlowEPA, 0.0);
        Arrays.fill(yArrBackEPA, 0.0);
        Arrays.fill(yArrLeakEPA, 0.0);

        valuesSpeedOfFlowEPA = new DataPoint[xArrFlowEPA.length];
        valuesBackEPA = new DataPoint[xArrBackEPA.length];
        valuesLeakEPA = new DataPoint[xArrLeakEPA.length];

        // One zero-valued DataPoint is shared by all three arrays here. setEPAGraph and flagEPA
        // later replace every element with new objects.
        for (int i = 0; i < xArrFlowEPA.length; i++) {
            DataPoint v = new DataPoint(i, yArrFlowEPA[i]);
            valuesSpeedOfFlowEPA[i] = v;

            valuesBackEPA[i] = v;

            valuesLeakEPA[i] = v;
        }

        seriesSpeedOfFlowEPA = new LineGraphSeries<>(valuesSpeedOfFlowEPA);
        graphSpeedOfFlowEPA.addSeries(seriesSpeedOfFlowEPA);

        // The axes are manual. setEPAGraph changes the flow top on each sample, and
        // setGraphBackLeakYAxisEPAMethod refits the back and leak limits.
        graphSpeedOfFlowEPA.getViewport().setYAxisBoundsManual(true);
        graphSpeedOfFlowEPA.getViewport().setMinY(0);
        graphSpeedOfFlowEPA.getViewport().setMaxY(250);

        graphSpeedOfFlowEPA.getViewport().setXAxisBoundsManual(true);
        graphSpeedOfFlowEPA.getViewport().setMinX(0);
        // Max X of 149 matches the last index of the 150-sample window, so the window fills the
        // graph's width.
        graphSpeedOfFlowEPA.getViewport().setMaxX(149);

        graphSpeedOfFlowEPA.getGridLabelRenderer().setHorizontalLabelsVisible(false);

        seriesBackEPA = new LineGraphSeries<>(valuesBackEPA);
        graphBackEPA.addSeries(seriesBackEPA);

        graphBackEPA.getViewport().setYAxisBoundsManual(true);
        graphBackEPA.getViewport().setMinY(0);
        graphBackEPA.getViewport().setMaxY(100);

        graphBackEPA.getViewport().setXAxisBoundsManual(true);
        graphBackEPA.getViewport().setMinX(0);
        graphBackEPA.getViewport().setMaxX(149);

        graphBackEPA.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphBackEPA.getGridLabelRenderer().setVerticalLabelsVisible(false);


        seriesLeakEPA = new LineGraphSeries<>(valuesLeakEPA);
        graphLeakEPA.addSeries(seriesLeakEPA);

        graphLeakEPA.getViewport().setYAxisBoundsManual(true);
        graphLeakEPA.getViewport().setMinY(0);
        graphLeakEPA.getViewport().setMaxY(100);

        graphLeakEPA.getViewport().setXAxisBoundsManual(true);
        graphLeakEPA.getViewport().setMinX(0);
        graphLeakEPA.getViewport().setMaxX(149);

        graphLeakEPA.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphLeakEPA.getGridLabelRenderer().setVerticalLabelsVisible(false);


        // The arguments come from config indexes 3 to 5. A non-numeric entry makes parseInt or
        // parseDouble throw NumberFormatException here.
        gfmWorkData = new GFM_workData(Integer.parseInt(wordsConfig[3]), Double.parseDouble(wordsConfig[4]), Boolean.parseBoolean(wordsConfig[5]));

        // Four local channels: close request, device data, location, and the phase results of the
        // run task. All four are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverCloseActivity, new IntentFilter("event-close-activity"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGFMData, new IntentFilter("send-data-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGeoData, new IntentFilter("geo-data-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverTimerEnd, new IntentFilter("timer-end-event"));

        // On connection the service is given the type "EPA" and put in "STOPPED", so it stays idle
        // until startDimension sets "RUNNING".
        serviceConnectionWriteSd = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "MainActivity onServiceWriteSdConnected");
                GFMWriteSdFullService.MyBinder3 myBinder = (GFMWriteSdFullService.MyBinder3) service;
                gfmWriteSdFullService = myBinder.getService();
                gfmWriteSdFullService.setTypeMesuaring("EPA");
                gfmWriteSdFullService.setActive("STOPPED");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "MainActivity onServiceWriteSdDisconnected");
            }
        };
        // Flag 0 has no BIND_AUTO_CREATE, so onServiceConnected runs only while the service
        // already exists. unbindService in onDestroy releases the connection.
        bindService(new Intent(this, GFMWriteSdFullService.class), serviceConnectionWriteSd, 0);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every return to the foreground, including the return from the camera or
        // scanner. It puts the service back to type "EPA" and "STOPPED". It is null-guarded
        // because the connection may not have arrived yet.
        if(gfmWriteSdFullService != null) {
            gfmWriteSdFullService.setTypeMesuaring("EPA");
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
        // The player and elapsed timer are released so neither keeps running after the activity is
        // gone.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (timer != null) {
            timer.cancel();
        }

        // Unregistering keeps the receivers from updating views of a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCloseActivity);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGFMData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGeoData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverTimerEnd);
    }


    private final BroadcastReceiver mMessageReceiverTimerEnd = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The task sends "backData" after the background minute, then one message per
            // measuring minute. "data" is the average of that phase.
            String command = intent.getStringExtra("command");
            // "%.2f" formats with the default locale, so the stored strings may carry a decimal
            // comma. A missing "data" extra shows 0.00.
            String dataStr = String.format("%.2f", intent.getDoubleExtra("data", 0));

            if(command.equals("backData")) {
                averageBackStr = dataStr;
                tvAverageValueBackEPA.setText(dataStr);
            } else if(command.equals("firstMinuteLeak")) {
                firstMinuteLeakStr = dataStr;
                tvAverageValueFirstMinuteLeakEPA.setText(dataStr);
            } else if(command.equals("secondMinuteLeak")) {
                secondMinuteLeakStr = dataStr;
                tvAverageValueSecondMinuteLeakEPA.setText(dataStr);
            } else if(command.equals("thirdMinuteLeak")){
                thirdMinuteLeakStr = dataStr;
                tvAverageValueThirdMinuteLeakEPA.setText(dataStr);

                // The 181 samples of the three minutes: leak rate, flow, and CH4 leak minus back
                // in %, whose average is the percentage.
                threeMinutesLeakStr = String.format("%.2f", average(intent.getDoubleArrayExtra("totalLeakDimensionArr")));
                averageFlowStr = String.format("%.2f", average(intent.getDoubleArrayExtra("totalFlowRateDimensionArr")));
                percentageStr = String.format("%.2f", average(intent.getDoubleArrayExtra("totalCH4DimensionArr")));
                tvAverageValueThreeMinutesLeakEPA.setText(threeMinutesLeakStr);
                tvAverageValueFlowEPA.setText(averageFlowStr);
                tvPercentageEPA.setText(percentageStr);

                // The readings shown at the end of the run go into the row, as the AOS "save" does.
                leakageRate1 = tvLeak1EPA.getText().toString();
                speedOfFlow1IzmStr = tvFlowEPA.getText().toString();

                // These gfmWorkData fields are read as they stand when the last phase message
                // arrives. Later device messages do not change the snapshot.
                recalculatedConcentrationCH4_0BDouble1Izm = gfmWorkData.recalculatedConcentrationCH4_0BDouble1Izm;
                recalculatedConcentrationCH4_2BDouble1Izm = gfmWorkData.recalculatedConcentrationCH4_2BDouble1Izm;

                concentrationO2_0BDouble1Izm = gfmWorkData.concentrationO2_0BDouble1Izm;
                concentrationO2_2BDouble1Izm = gfmWorkData.concentrationO2_2BDouble1Izm;

                concentrationCH4_0BDouble1Izm = gfmWorkData.concentrationCH4_0BDouble1Izm;
                concentrationCH4_2BDouble1Izm = gfmWorkData.concentrationCH4_2BDouble1Izm;

                // Ending the run re-enables both buttons that startDimension disabled. Clearing
                // timer lets the next start pass the check in onClickStartEPA.
                writeSDEPABtn.setEnabled(true);
                startEPABtn.setEnabled(true);
                if(timer != null){
                    timer.cancel();
                    timer = null;
                }
            }
        }
    };

    /**
     * Arithmetic mean of the array. An empty array gives 0.0 / 0, which is NaN and formats as
     * "NaN".
     */
    private static double average(double[] values) {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum / values.length;
    }


    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen closes only when the "FINISH" extra holds the text "FINISH". Other values
            // are ignored.
            String message = intent.getStringExtra("FINISH");
            if(message.equals("FINISH")){
                finish();
            }
        }
    };


    private final BroadcastReceiver mMessageReceiverGFMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The raw value array is logged, passed to gfmWorkData.setValue, and then shown by
            // setData, which reads gfmWorkData after that call.
            GFM_data gfmData = intent.getParcelableExtra("GFM_data");
            Log.d("GFM_data", Arrays.toString(gfmData.value));

            gfmWorkData.setValue(gfmData.value);

            setData();
        }
    };


    private final BroadcastReceiver mMessageReceiverGeoData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String geoData = intent.getStringExtra("geoData");
            // The text holds latitude and longitude joined by '#', latitude first.
            String[] listGeoData = geoData.split("#");
            Log.d("LOCATION DATA", String.valueOf(listGeoData.length));
            if (listGeoData.length > 0) {
                tvLatitudeEPA.setText(listGeoData[0]);
                tvLongitudeEPA.setText(listGeoData[1]);
            } else {
                tvLatitudeEPA.setText("");
                tvLongitudeEPA.setText("");
            }
        }
    };


    /**
     * Refreshes every reading from gfmWorkData on each device message. Three blocks each test
     * their own bits of flag_Error_State: any set bit shows the error text in red and counts
     * toward the sound. Otherwise a status bit chooses between the value and a placeholder text.
     * The leak rate is recomputed last from the manual concentrations.
     */
    public void setData() {
        tvBatteryEPA.setText(String.valueOf(gfmWorkData.SOC_battery));

        // Flow is in error when bit 0x80 or bit 0x10 is set. For example, a flag_Error_State of
        // 0x12 masks to 0x10 and takes the error branch.
        if ((gfmWorkData.flag_Error_State & 0x90) == 0x00) {
            // Bit 0x01 of flags01 chooses between the live flow value and the OFF text. Both paths
            // call setEPAGraph, so all three graphs keep scrolling while flow is off.
            if ((gfmWorkData.flags01 & 0x01) != 0x00) {
                setEPAGraph();

                if(wordsConfig[0].equals(getString(R.string.cfm_str))){
                    tvFlowUnitsEPA.setText(getString(R.string.cfm_short_str));
                } else if(wordsConfig[0].equals(getString(R.string.lpm_str))){
                    tvFlowUnitsEPA.setText(getString(R.string.lpm_short_str));
                } else if(wordsConfig[0].equals(getString(R.string.gph_str))){
                    tvFlowUnitsEPA.setText(getString(R.string.lpm_short_str));
                }

            } else {
                // setEPAGraph writes the flow value and resets the background to white. The OFF
                // text written after it replaces that value, so this order is needed.
                setEPAGraph();
                tvFlowEPA.setText(getString(R.string.OFF_str));
                tvFlowUnitsEPA.setText("");
            }
        } else {
            tvFlowEPA.setText(getString(R.string.error_str));
            // The red background stays until setEPAGraph sets white again on a later message
            // without a flow error.
            tvFlowEPA.setBackgroundColor(getColor(R.color.red));
            tvFlowUnitsEPA.setText("");

            // Good messages do not reset the counter, so the sound plays on every fifth flow error
            // in total. Errors on messages 1, 3, 4, 8 and 9 sound on message 9.
            ++soundCounterFlow;
            if (soundCounterFlow == 5) {
                playErrorMusic();
                soundCounterFlow = 0;
            }
        }


        // Leak uses bits 0x40 and 0x08 of flag_Error_State. Its own status byte has bit 0x01 for
        // showing the value and bit 0x02 for the yellow background.
        if ((gfmWorkData.flag_Error_State & 0x48) == 0x00) {
            if ((gfmWorkData.modbusData_0B_0100_0Byte & 0x01) != 0x00) {
                if ((gfmWorkData.modbusData_0B_0100_0Byte & 0x02) != 0x00) {
                    tvLeakEPA.setBackgroundColor(getColor(R.color.yellow));
                } else {
                    tvLeakEPA.setBackgroundColor(getColor(R.color.white));
                }

                tvLeakEPA.setText(String.format("%1$.2f", gfmWorkData.concUtechkiAutomatic));
                tvLeakUnitsEPA.setText(getString(R.string.percent));

            } else {
                tvLeakEPA.setText(getString(R.string.initialization_str));
                tvLeakEPA.setBackgroundColor(getColor(R.color.white));
                tvLeakUnitsEPA.setText("");
            }
        } else {
            tvLeakEPA.setText(getString(R.string.error_str));
            tvLeakEPA.setBackgroundColor(getColor(R.color.red));
            tvLeakUnitsEPA.setText("");

            ++soundCounterLeak;
            if (soundCounterLeak == 5) {
                playErrorMusic();
                soundCounterLeak = 0;
            }
        }


        // Back uses bits 0x20 and 0x04 and the 2B status byte, with the same handling of bits 0x01
        // and 0x02 as the leak block.
        if ((gfmWorkData.flag_Error_State & 0x24) == 0x00) {
            if ((gfmWorkData.modbusData_2B_0100_0Byte & 0x01) != 0x00) {
                if ((gfmWorkData.modbusData_2B_0100_0Byte & 0x02) != 0x00) {
                    tvBackEPA.setBackgroundColor(getColor(R.color.yellow));
                } else {
                    tvBackEPA.setBackgroundColor(getColor(R.color.white));
                }

                tvBackEPA.setText(String.format("%1$.2f", gfmWorkData.concFonaAutomatic));
                tvBackUnitsEPA.setText(getString(R.string.percent));

            } else {
                tvBackEPA.setText(getString(R.string.initialization_str));
                tvBackEPA.setBackgroundColor(getColor(R.color.white));
                tvBackUnitsEPA.setText("");
            }
        } else {
            tvBackEPA.setText(getString(R.string.error_str));
            tvBackEPA.setBackgroundColor(getColor(R.color.red));
            tvBackUnitsEPA.setText("");

            ++soundCounterBack;
            if (soundCounterBack == 5) {
                playErrorMusic();
                soundCounterBack = 0;
            }
        }



        // The rate is the difference of the manual concentrations in percent times the flow. With
        // 5.0 and 1.0 and a flow of 200, (5.0 - 1.0) * 200 / 100 gives 8.00. The tests use
        // contains, and the lpm test runs first.
        if(wordsConfig[0].contains("lpm")) {

            String str = String.format("%.2f", (gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * gfmWorkData.speedOfFlow / 100);
            tvLeak1EPA.setText(str);

        } else if(wordsConfig[0].contains("cfm")) {
            // cfm scales by 0.035315, the same factor used for the flow display. The example above
            // becomes 8 * 0.035315, which shows 0.28.
            String str = String.format("%.2f", (gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * gfmWorkData.speedOfFlow * 0.035315 / 100);
            tvLeak1EPA.setText(str);

        } else if(wordsConfig[0].contains("g/h")) {
            // g/h takes the cfm figure times 1000, rounds it to one decimal, then shows two
            // decimals: 282.52 becomes "282.5" and then "282.50". The comma replacement lets
            // Double.parseDouble read a value formatted under a locale with a decimal comma.
            double leakRateRounded = Double.parseDouble(String.format("%.1f", (gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * gfmWorkData.speedOfFlow * 0.035315 / 100 * 1000).replace(",", "."));
            String str = String.format("%.2f", leakRateRounded);
            tvLeak1EPA.setText(str);

        }
    }


    //Method graph 1 stage
        public void setEPAGraph() {
            // Each unit branch shows the flow, advances the back and leak windows through flagEPA,
            // and pushes the new flow into its own window. It then picks the flow axis top from
            // the configured range and the window peak. A unit matching none of the three strings
            // leaves every graph and the flow text unchanged.
            int maxFlowInt;

            // Clears a red error background left by an earlier error message.
            tvFlowEPA.setBackgroundColor(getColor(R.color.white));

            if (wordsConfig[0].equals(getString(R.string.lpm_str))) {
                tvFlowEPA.setText(String.valueOf(gfmWorkData.speedOfFlow));

                flagEPA();

                // Shift left by one: index 0 is dropped and index 149 takes the newest sample, so
                // the window holds the last 150 values.
                System.arraycopy(yArrFlowEPA, 1, yArrFlowEPA, 0, yArrFlowEPA.length - 1);
                yArrFlowEPA[149] = gfmWorkData.speedOfFlow;

                // All 150 points are rebuilt from the shifted values and passed to resetData,
                // which replaces the series data.
                for (int i = 0; i < xArrFlowEPA.length; i++) {
                    valuesSpeedOfFlowEPA[i] = new DataPoint(i, yArrFlowEPA[i]);
                }
                seriesSpeedOfFlowEPA.resetData(valuesSpeedOfFlowEPA);

                // The peak starts at -100, and each larger value is truncated to int. A window
                // peaking at 260.7 gives 260.
                maxFlowInt = -100;
                for (double n : yArrFlowEPA) {
                    if (maxFlowInt < n) {
                        maxFlowInt = (int) n;
                    }
                }

                // Ranges are tested as 350, 250 and then 150, and the top goes up one step when
                // the peak exceeds the range. A "250" range gives 400 with a peak of 260 and 300
                // with a peak of 200. No match keeps the previous top.
                if (wordsConfig[2].contains("350")) {
                    if (maxFlowInt > 350) {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(550);
                    } else {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(400);
                    }
                } else if (wordsConfig[2].contains("250")) {
                    if (maxFlowInt > 250) {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(400);
                    } else {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(300);
                    }
                } else if (wordsConfig[2].contains("150")) {
                    if (maxFlowInt > 150) {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(300);
                    } else {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(200);
                    }
                }
                setGraphBackLeakYAxisEPAMethod();
            } else if (wordsConfig[0].equals(getString(R.string.cfm_str))) {

                // Flow is converted with 0.035315, so a flow of 200 shows 7.06.
                double speedOfFlowDoubl = gfmWorkData.speedOfFlow * 0.035315;

                Log.d("speedOfFlow: ", String.valueOf(gfmWorkData.speedOfFlow));
                Log.d("speedOfFlowDoubl: ", String.valueOf(speedOfFlowDoubl));

                String str = String.format("%1$.2f", speedOfFlowDoubl);
                tvFlowEPA.setText(str);

                flagEPA();

                System.arraycopy(yArrFlowEPA, 1, yArrFlowEPA, 0, yArrFlowEPA.length - 1);
                yArrFlowEPA[149] = speedOfFlowDoubl;

                for (int i = 0; i < xArrFlowEPA.length; i++) {
                    valuesSpeedOfFlowEPA[i] = new DataPoint(i, yArrFlowEPA[i]);
                }
                seriesSpeedOfFlowEPA.resetData(valuesSpeedOfFlowEPA);

                // The peak is truncated to int here as well, so it is compared with the decimal
                // ranges as a whole number. A peak of 12.9 counts as 12, which does not exceed
                // 12.360, so the top stays 14.2.
                maxFlowInt = -100;

                for (double n : yArrFlowEPA) {
                    if (maxFlowInt < n) {
                        maxFlowInt = (int) n;
                    }
                }

                if (wordsConfig[2].contains("12.360")) {
                    if (maxFlowInt > 12.360) {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(19.5);
                    } else {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(14.2);
                    }
                } else if (wordsConfig[2].contains("8.829")) {
                    if (maxFlowInt > 8.829) {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(14.2);
                    } else {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(10.7);
                    }
                } else if (wordsConfig[2].contains("5.297")) {
                    if (maxFlowInt > 5.297) {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(10.7);
                    } else {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(7.2);
                    }
                }
                setGraphBackLeakYAxisEPAMethod();
            } else if (wordsConfig[0].equals(getString(R.string.gph_str))) {

                // The gph branch plots and scales the raw flow like the lpm branch, with the same
                // 350, 250 and 150 ranges.
                tvFlowEPA.setText(String.valueOf(gfmWorkData.speedOfFlow));

                flagEPA();

                System.arraycopy(yArrFlowEPA, 1, yArrFlowEPA, 0, yArrFlowEPA.length - 1);
                yArrFlowEPA[149] = gfmWorkData.speedOfFlow;

                for (int i = 0; i < xArrFlowEPA.length; i++) {
                    valuesSpeedOfFlowEPA[i] = new DataPoint(i, yArrFlowEPA[i]);
                }
                seriesSpeedOfFlowEPA.resetData(valuesSpeedOfFlowEPA);

                maxFlowInt = -100;
                for (double n : yArrFlowEPA) {
                    if (maxFlowInt < n) {
                        maxFlowInt = (int) n;
                    }
                }

                if (wordsConfig[2].contains("350")) {
                    if (maxFlowInt > 350) {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(550);
                    } else {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(400);
                    }
                } else if (wordsConfig[2].contains("250")) {
                    if (maxFlowInt > 250) {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(400);
                    } else {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(300);
                    }
                } else if (wordsConfig[2].contains("150")) {
                    if (maxFlowInt > 150) {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(300);
                    } else {
                        graphSpeedOfFlowEPA.getViewport().setMaxY(200);
                    }
                }

                setGraphBackLeakYAxisEPAMethod();
            }
        }

    /**
     * This advances the background and leak windows. It is only reached through
     * setEPAGraph, so those graphs freeze whenever the flow channel reports an
     * error.
     */
    public void flagEPA() {
        // The back window takes concFonaAutomatic, the same value setData shows in the back field.
        System.arraycopy(yArrBackEPA, 1, yArrBackEPA, 0, yArrBackEPA.length - 1);
        yArrBackEPA[149] = gfmWorkData.concFonaAutomatic;
        for (int i = 0; i < xArrBackEPA.length; i++) {
            valuesBackEPA[i] = new DataPoint(i, yArrBackEPA[i]);
        }
        seriesBackEPA.resetData(valuesBackEPA);

        // The leak window takes concUtechkiAutomatic. Both windows move in step with the flow
        // window, one sample per call.
        System.arraycopy(yArrLeakEPA, 1, yArrLeakEPA, 0, yArrLeakEPA.length - 1);
        yArrLeakEPA[149] = gfmWorkData.concUtechkiAutomatic;
        for (int i = 0; i < xArrLeakEPA.length; i++) {
            valuesLeakEPA[i] = new DataPoint(i, yArrLeakEPA[i]);
        }
        seriesLeakEPA.resetData(valuesLeakEPA);

    }

    /**
     * Fits the back and leak axes to their windows. Starting min at 10000 and max at -100 lets the
     * first sample replace both. Otherwise the axis runs from floor(min) to ceil(max): samples
     * between 1.2 and 3.7 give 1 to 4, and a window that still holds starting zeros has a bottom
     * of 0.
     */
    public void setGraphBackLeakYAxisEPAMethod() {

        double max;
        double min;

        min = 10000;
        max = -100;
        for (double n : yArrBackEPA) {
            if (max < n) {
                max = n;
            }
            if (min > n) {
                min = n;
            }
        }
        // max stays exactly 0.0 when no sample is above zero and at least one is zero, as in the
        // all-zero window at start. The axis then falls back to 0 to 100.
        if (max == 0.0) {
            graphBackEPA.getViewport().setMinY(0);
            graphBackEPA.getViewport().setMaxY(100);
        } else {
            graphBackEPA.getViewport().setMinY(Math.floor(min));
            graphBackEPA.getViewport().setMaxY(Math.ceil(max));
        }


        min = 10000;
        max = -100;
        for (double n : yArrLeakEPA) {
            if (max < n) {
                max = n;
            }
            if (min > n) {
                min = n;
            }
        }
        if (max == 0.0) {
            graphLeakEPA.getViewport().setMinY(0);
            graphLeakEPA.getViewport().setMaxY(100);
        } else {
            graphLeakEPA.getViewport().setMinY(Math.floor(min));
            graphLeakEPA.getViewport().setMaxY(Math.ceil(max));
        }
    }


    /**
     * MediaPlayer.start is called on a fresh thread. All three error counters share the player
     * created in onCreate.
     */
    public void playErrorMusic() {
        new Thread(() -> { mediaPlayer.start(); }).start();
    }


    //----------------------------------------------camera photo--------------------------------------------------------
    public void onClickPhoto(View v) {
        // Launches the camera without the rest of the dialog chain. The result still reaches
        // onActivityResult and sets photoName.
        dispatchTakePictureIntent();
    }

    private void dispatchTakePictureIntent() {
        try {
            // The capture goes to a file of this app, which the camera reaches through the
            // FileProvider authority named after the package. If the file cannot be made, the
            // exception is printed and no camera opens.
            currentPhotoFile = createImageFile();
            photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", currentPhotoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File createImageFile() throws IOException {
        // createTempFile puts random digits between the prefix and the suffix, so names look like
        // JPEG_<millis>.jpg<digits>.jpg.
        String imageFileName = "JPEG_" + System.currentTimeMillis() + ".jpg";
        return File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    //----------------------------------------------camera photo--------------------------------------------------------


    //----------------------------------------------scanCode--------------------------------------------------------
    public void onClickScan(View v) {
        scanCode();
    }

    private void scanCode() {
        // Uses the CaptureAct screen, any orientation and all code formats. The result comes back
        // through onActivityResult.
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setCaptureActivity(CaptureAct.class);
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        intentIntegrator.setPrompt("Scanning Code");

        intentIntegrator.initiateScan();
    }

    //----------------------------------------------scanCode--------------------------------------------------------


    private void saveBitmapAsJPEG(Uri uri, Bitmap bitmap) {

        // try-with-resources closes the stream even when compress fails. An IOException, including
        // a failure to open, shows a short Error toast.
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


        // The capture is decoded from the temporary file and re-encoded as a JPEG in the dated
        // Pictures folder of the picked tree.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {

            Bitmap photo = BitmapFactory.decodeFile(currentPhotoFile.getAbsolutePath());

            // With no usable tree the photo is not copied and photoName keeps its value.
            DocumentFile savedFolderDocumentFile = getSavedFolderDocumentFile();
            if (savedFolderDocumentFile != null) {
                // The name is stored in photoName at the moment the document is created, so the
                // service receives it when the measurement starts.
                DocumentFile photoFile = savedFolderDocumentFile.createFile("image/jpg", photoName = "jpg_" + ((new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())).format(new Date())) + "_" + System.currentTimeMillis() + ".jpg");
                saveBitmapAsJPEG(photoFile.getUri(), photo);
            }

        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode != RESULT_OK) {
            photoName = "";
        }


        // parseActivityResult returns null for any request code other than the scanner's, so the
        // camera result falls through to the last branch.
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (intentResult != null) {
            // Null contents means the scan was cancelled or found nothing. The toast shows and
            // barcode is cleared, while the text view, which writeSD reads, keeps its previous
            // text.
            if (intentResult.getContents() != null) {
                tvBarcodeEPA.setText(intentResult.getContents());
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
     * Returns what createDirectories gives for GFM
     * 2.0/files/<serial>/data/GFM_data/<day>/<object>/Pictures under the picked tree, or null when
     * that tree is missing. An empty object name becomes unknown_object, as in writeSD, so photos
     * and text files of one day share an object folder.
     */
    private DocumentFile getSavedFolderDocumentFile() {

            SharedPreferences sharedPreferences = getSharedPreferences("app_data", Context.MODE_PRIVATE);
            String selectedFolderUriString = sharedPreferences.getString("selected_folder_uri", null);
            Uri selectedFolderUri = Uri.parse(selectedFolderUriString);

            DocumentFile appDirForExcelFilesDocumentFile = DocumentFile.fromTreeUri(this, selectedFolderUri);
            DocumentFile savedFolderDocumentFile = null;

            String patternDayOfYear = "dd_MM_yyyy";
            SimpleDateFormat dateFormatDayOfYear = new SimpleDateFormat(patternDayOfYear, Locale.getDefault());
            // The day folder uses the fixed dd_MM_yyyy pattern rather than the configured date
            // pattern, so folder names do not depend on the config.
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
     * The start button only opens the first dialog. The run itself begins in startDimension.
     */
    public void onClickStartEPA(View v) {
        // A non-null elapsed timer means a measurement is in progress, so a second start is
        // refused until stop, back or the end of the run clears it.
        if(timer == null){
            buildAlertPhoto();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.first_stop_the_previously_running_process_str), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of the chain. OK launches the scanner and at once shows the comment dialog
     * behind it, so the comment is entered after the scan returns. The neutral button skips the
     * scan and leaves barcode as it was.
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

        // Cancel ends the chain: no frame is sent and no timer starts.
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

        // The camera opens first and the scan dialog is shown behind it, so the user meets that
        // dialog on return from the camera.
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


    public void buildAlertComment() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.comment_str);

        // Multi-line input is allowed. The OK handler rewrites the newlines before the start.
        final EditText input = new EditText(this);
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
            // The field is cleared before the start, so a later writeSD records an empty comment
            // for this run.
            startDimension(comment = "");
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> {

        });

        builder.show();
    }


    /**
     * Sends the start frame, hands the run details to the service, and starts the per-second task
     * and the elapsed display. gfmWriteSdFullService is used directly, so the service must be
     * connected before a start.
     */
    public void startDimension(String comment) {

        // A 200 ms one-shot pulse at amplitude 5 on the 1 to 255 scale confirms the press.
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));

        if(flagAutomaticPurge) {

            // When automatic purge is on, these same bytes, which match the stop command in
            // onClickStopEPA, are broadcast before the start command. Receivers see
            // local broadcasts in the order they are sent.
            byte[] commandPurgeStop = new byte[16];

            // Frame layout used by every command here: 16 bytes, 0xBB first and 0xEE last, bytes 1
            // and 2 fixed, byte 3 differing between the start (0x31) and stop (0x32) frames, bytes
            // 8 and 9 varying, and bytes 10 to 13 left zero.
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

            // XOR runs before byte 15 is set, so it sees bytes 14 and 15 as zero.
            commandPurgeStop[14] = gfmWorkData.XOR(commandPurgeStop);

            commandPurgeStop[15] = (byte) 0xEE;


            // The frame goes out on the "send-on-click-data-event" action, with the bytes under
            // the "command" extra.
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

        // Unlike the stop frame, the start frame has non-zero bytes 8 and 9.
        commandStartDimension[8] = (byte) 0xC4;
        commandStartDimension[9] = 0x09;

        commandStartDimension[14] = gfmWorkData.XOR(commandStartDimension);

        commandStartDimension[15] = (byte) 0xEE;

        Intent intent = new Intent("send-on-click-data-event");
        intent.putExtra("command", commandStartDimension);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // The service is switched to RUNNING with the comment, photo name and barcode gathered by
        // the dialogs.
        gfmWriteSdFullService.setActive("RUNNING");
        gfmWriteSdFullService.setComment(comment);
        gfmWriteSdFullService.setPhotoName(photoName);
        gfmWriteSdFullService.setBarcode(barcode);

        // java.util.Timer runs the task on its own thread every 1000 ms, starting at once. The
        // task gets the work data, config, service, purge flag and time pattern, and reports each
        // phase through "timer-end-event".
        timerEPA = new Timer();
        myTimerTaskEPA_gfm = new MyTimerTaskEPA_GFM(getApplicationContext(), gfmWorkData, configFile_1, gfmWriteSdFullService, flagAutomaticPurge, timePattern);
        timerEPA.schedule(myTimerTaskEPA_gfm, 0, 1000);

        // Both buttons stay disabled until the third-minute message. Stop or back re-enables only
        // the start button.
        writeSDEPABtn.setEnabled(false);
        startEPABtn.setEnabled(false);

        // 10 * 3600 * 24000 = 864,000,000, which still fits in an int. The elapsed-time display
        // restarts from zero at each start and stops at the end of the run, on stop or back.
        timer = new CountUpTimer(10 * 3600 * 24000) {

            @Override
            public void onTick(int second) {

                    // The count is split into hours, minutes and seconds, so 3725 shows 01:02:05.
                    NumberFormat f = new DecimalFormat("00");
                    long hour = second / 3600;
                    long min = second / 60 % 60;
                    long sec = second % 60;
                    tvTimePassedEPA.setText(f.format(hour) + ":" + f.format(min) + ":" + f.format(sec));
            }
        };
        timer.start();

        tvTimePassedEPA.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the stop frame and, with purge on, a follow-up frame. It then resets the service
     * fields and cancels both timers, whether or not a run is active.
     */
    public void onClickStopEPA(View v) {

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

        // The follow-up reuses the start frame's byte 3 with byte 8 set to 120. The order here,
        // stop then follow-up, is the reverse of startDimension.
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


        // The service is reset so that later records carry no comment, photo name or barcode from
        // this run. The write button stays disabled until a run ends.
        gfmWriteSdFullService.setActive("STOPPED");
        gfmWriteSdFullService.setComment("");
        gfmWriteSdFullService.setPhotoName("");
        gfmWriteSdFullService.setBarcode("");
        // Both the Timer and its task are cancelled. timerEPA is null only before the first start.
        if(timerEPA != null) {
            timerEPA.cancel();
            myTimerTaskEPA_gfm.cancel();
        }
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        startEPABtn.setEnabled(true);
    }

    /**
     * Writes a record on demand, using the comment field set by the dialog and the results stored
     * by the last run.
     */
    public void onClickWriteSD_EPA(View v) {
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));
        String typeOfMeasurement;
        // In density mode the type carries the density value, for example "EPAC 0.72".
        if (gfmWorkData.flagDensityMode) {
            typeOfMeasurement = "EPAC " + String.valueOf(gfmWorkData.density);
        } else {
            typeOfMeasurement = "EPA";
        }
        // Both coordinates come from buildGeo, so they are either both present or both empty.
        String[] geoData = buildGeo();
        writeSD(comment, typeOfMeasurement, geoData[0], geoData[1]);
    }

    /**
     * Returns latitude and longitude from the views only when both are non-empty. Otherwise both
     * are empty strings, so a record never carries one coordinate without the other.
     */
    public String[] buildGeo() {
        String latitudeStr = "";
        String longitudeStr = "";

        if (tvLatitudeEPA.getText().length() > 0 && tvLongitudeEPA.getText().length() > 0) {
            latitudeStr = (String) tvLatitudeEPA.getText();
            longitudeStr = (String) tvLongitudeEPA.getText();
        }

        return new String[]{latitudeStr, longitudeStr};
    }

    /**
     * Appends one record to TextData.txt in the TextFiles folder of the day and object, making the
     * folder chain and the file with its header the first time. Fields are joined with '#' and
     * ended with '\n', matching the header's 24 columns.
     */
    public void writeSD(String comment, String typeOfMeasurement, String latitudeStr, String longitudeStr) {

        DocumentFile textDataFileLocalled = null;

        // The folder date uses the fixed dd_MM_yyyy pattern, as getSavedFolderDocumentFile does.
        // The record's own date and time below use the configured patterns.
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
            textDataFileLocalled = workWithFiles.findChildDocument(textDataDocumentFolder, "TextData.txt");
            if (textDataFileLocalled == null) {
                textDataFileLocalled = textDataDocumentFolder.createFile("text/plain", "TextData.txt");
                // The header is written only into a file just made here and still empty. An
                // existing TextData.txt is appended to without a new header.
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

        // The configured patterns go straight into SimpleDateFormat, and a malformed pattern makes
        // the constructor throw IllegalArgumentException.
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
        String dateStr = dateFormat.format(new Date());

        SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern);
        String timeStr = timeFormat.format(new Date());

        // Barcode and battery come from the views, so they match the screen at the moment of
        // writing.
        String barcodeStr = tvBarcodeEPA.getText().toString();
        String batteryStr = tvBatteryEPA.getText().toString();

        String leak1UnitsStr = tvLeak1UnitsEPA.getText().toString();

        // There are 24 fields, one for each header column. The last seven hold the results of the
        // run.
        String[] writeData = {dateStr, timeStr, comment, typeOfMeasurement, latitudeStr, longitudeStr, barcodeStr, batteryStr, leakageRate1, leak1UnitsStr, speedOfFlow1IzmStr, recalculatedConcentrationCH4_0BDouble1Izm, recalculatedConcentrationCH4_2BDouble1Izm, concentrationO2_0BDouble1Izm, concentrationO2_2BDouble1Izm, concentrationCH4_0BDouble1Izm, concentrationCH4_2BDouble1Izm, averageBackStr, firstMinuteLeakStr, secondMinuteLeakStr, thirdMinuteLeakStr, percentageStr, averageFlowStr, threeMinutesLeakStr};

        // Mode "wa" opens the file for appending, so each call adds one line after the existing
        // records.
        try (OutputStream outputStream = getContentResolver().openOutputStream(textDataFileLocalled.getUri(), "wa")) {
            for (int i = 0; i < writeData.length; i++) {
                // A field that is still null, such as a result before any run has ended, is
                // written as the text null by string concatenation.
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

    /**
     * Back ends any run the way stop does, after the screen starts to finish.
     */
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

        // Same stop frame as in onClickStopEPA, built again here.
        commandPurgeStop[14] = gfmWorkData.XOR(commandPurgeStop);

        commandPurgeStop[15] = (byte) 0xEE;

        Intent intent = new Intent("send-on-click-data-event");
        intent.putExtra("command", commandPurgeStop);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // When automatic purge is on, the same follow-up command as in
        // onClickStopEPA is sent after the stop command.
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
            // Clearing the fields keeps the next screen's records free of this screen's comment,
            // photo name and barcode.
            gfmWriteSdFullService.setActive("STOPPED");
            gfmWriteSdFullService.setComment("");
            gfmWriteSdFullService.setPhotoName("");
            gfmWriteSdFullService.setBarcode("");
        }
        // Cancelling here keeps the per-second task from running after the screen has closed.
        if(timerEPA != null) {
            timerEPA.cancel();
            myTimerTaskEPA_gfm.cancel();
        }
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        startEPABtn.setEnabled(true);
    }

}
