/*
 * Runs a check screen for a connected device with a leak side and a back side. onCreate loads the
 * main, gas-concentration and global config files from the folder stored in preferences and sets
 * up the views and two scrolling graphs. It also registers two local broadcast receivers and binds
 * GFMWriteSdFullService. Each "send-data-event" packet is parsed into gfmWorkData and then shown
 * as readings, pump levels, alarms and a difference against a reference concentration. A chain of
 * three dialogs picks the channel, the range and the reference value, and then startDimension
 * broadcasts start commands and starts a count-up timer. Stop and Back broadcast stop commands,
 * and Save hands the shown values to ConfigFile_2.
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
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;

public class Test_GFM extends AppCompatActivity {

    private static final String TAG = "DEBUG_LIST_VIEW";

    TextView tvBatteryCheck, tvBackCheck, tvLeakCheck, tvBCPLCheck, tvMCPLCheck, tvBackUnitsCheck, tvLeakUnitsCheck, tvBCPLUnitsCheck, tvMCPLUnitsCheck, tvTimePassedTest, tvDifferenceBackCheck, tvDifferenceLeakCheck, tvDifferenceBackUnitsCheck, tvDifferenceLeakUnitsCheck;

    TextView tvInfo;

    Button btnSaveCheck;

    GraphView graphBackCheck, graphLeakCheck;
    /**
     * Fixed x positions 0..149 shared in meaning by both graphs; the length 150 sets both the
     * sample window and the viewport's max X of 149.
     */
    double[] xArrBackCheck = new double[150];
    /**
     * Holds the newest back reading at index 149 while flagCheckMethod shifts older ones toward
     * index 0, so the array is a 150-sample sliding window that starts all zero.
     */
    double[] yArrBackCheck = new double[150];

    double[] xArrLeakCheck = new double[150];
    double[] yArrLeakCheck = new double[150];

    LineGraphSeries<DataPoint> seriesBackCheck, seriesLeakCheck;
    /**
     * Rebuilt from the y arrays after every packet and handed to resetData.
     */
    DataPoint[] valuesBackCheck, valuesLeakCheck;

    /**
     * One player shared by all three alarm paths in setData.
     */
    MediaPlayer mediaPlayer;

    Vibrator vibrator;

    /**
     * Each counter rises by one per packet that has its error condition, and at 5 it plays the
     * alarm and resets. Packets without the error leave it unchanged, so errors on packets 1, 3,
     * 4, 7 and 9 sound the alarm at packet 9.
     */
    int soundCounterFlow = 0;
    int soundCounterLeak = 0;
    int soundCounterBack = 0;

    ConfigFile_1 configFile_1;
    Config_Gas_Concentration config_gas_concentration;
    /**
     * Taken from the fifth global config entry. When true, startDimension sends an extra command
     * before the start command, and stop and Back send an extra command after the stop command.
     */
    boolean flagAutomaticPurge = false;

    GFM_workData gfmWorkData;
    /**
     * Reference concentration from the last accepted dialog entry; the difference readouts compare
     * live values against it.
     */
    float gasConcentrationValue;
    /**
     * 1 selects the back side and 2 the leak side for the difference readout and the info text.
     * Stop resets it to 0, which shows "---" in both difference rows.
     */
    int channelId;
    int concentrationId;
    /**
     * 1 or 2 from the range dialog; it picks the accepted bounds and which stored value prefills
     * the input.
     */
    int highLowConcentration;

    String[] wordsConfig, wordsConfigGasConcentration;

    GlobalConfigFileGFM globalConfigFileGFM;
    String[] globalConfigArr;
    String datePattern;
    String timePattern;
    String objectName;
    String operatorName;

    /**
     * Non-null only while a check runs. startDimension starts nothing while it is set, and stop
     * and Back clear it.
     */
    CountUpTimer timer;

    /**
     * Stays null until onServiceConnected runs.
     */
    GFMWriteSdFullService gfmWriteSdFullService;
    ServiceConnection serviceConnectionWriteSd;

    /**
     * Also used as a folder name when building the tests path in onClickSaveCheck.
     */
    String deviceSerialNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_gfm);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");

        // Installed before any file work, so a crash while loading configs also reaches
        // CustomExceptionHandler, which is given the serial number.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, deviceSerialNumber));

        WorkWithFiles workWithFiles = new WorkWithFiles();
        SharedPreferences prefs = getSharedPreferences(
                "app_data", Context.MODE_PRIVATE);
        // All three config paths below are resolved inside this stored folder tree.
        String uriString = prefs.getString("selected_folder_uri", null);
        Uri uri = Uri.parse(uriString);
        DocumentFile rootDir = DocumentFile.fromTreeUri(this, uri);
        ContentResolver resolver = this.getContentResolver();

        // Without the main config the activity finishes at once, before any view, graph, receiver
        // or service binding is set up.
        DocumentFile fileConfig = workWithFiles.findFile(rootDir, "GFM 2.0", "files", "configs", "configMainGFM", "config.txt");
        if (fileConfig != null && fileConfig.exists()) {
            configFile_1 = new ConfigFile_1(fileConfig, resolver);
            wordsConfig = configFile_1.readConfigFile();
        } else {
            finish();
            return;
        }

        DocumentFile directoryConfigGasConcentration = workWithFiles.createDirectories(rootDir, "GFM 2.0", "files", "configs", "configGasConcentration");
        DocumentFile fileConfigGasConcentration = workWithFiles.findChildDocument(directoryConfigGasConcentration, "config.txt");
        // A missing gas-concentration config.txt does not end the activity; a new text file is
        // created in the directory instead.
        if(fileConfigGasConcentration == null){
            DocumentFile fileCreate = directoryConfigGasConcentration.createFile("text/plain", "config.txt");
            try {
                Toast.makeText(this, (int)fileCreate.length(), Toast.LENGTH_SHORT).show();
            }catch (Exception e){
                config_gas_concentration = new Config_Gas_Concentration(fileCreate, resolver);
                config_gas_concentration.writeConfigFile();
                wordsConfigGasConcentration = config_gas_concentration.readConfigFile();
                config_gas_concentration.setWordsConfig(wordsConfigGasConcentration);
            }
        }else {
            // The words read here are kept in wordsConfigGasConcentration, whose entries 0 and 1
            // prefill the concentration dialog, and are also handed back through setWordsConfig.
            config_gas_concentration = new Config_Gas_Concentration(fileConfigGasConcentration, resolver);
            wordsConfigGasConcentration = config_gas_concentration.readConfigFile();
            config_gas_concentration.setWordsConfig(wordsConfigGasConcentration);
        }

        DocumentFile fileGlobalConfigGFM = workWithFiles.findFile(rootDir, "GFM 2.0", "files", "configs", "globalConfigGFM", "config.txt");
        if (fileGlobalConfigGFM != null && fileGlobalConfigGFM.exists()) {
            globalConfigFileGFM = new GlobalConfigFileGFM(fileGlobalConfigGFM, resolver);
            // Entries are positional: 0 is the date pattern, 1 the time pattern, 2 the object
            // name, 3 the operator name and 4 the automatic purge flag. Boolean.parseBoolean
            // yields false for anything other than "true" in any letter case.
            globalConfigArr = globalConfigFileGFM.readConfigFile();
            datePattern = globalConfigArr[0];
            timePattern = globalConfigArr[1];
            objectName = globalConfigArr[2];
            operatorName = globalConfigArr[3];
            flagAutomaticPurge = Boolean.parseBoolean(globalConfigArr[4]);
        }else{
            finish();
            return;
        }

        // Created once per activity and released in onDestroy.
        mediaPlayer = MediaPlayer.create(this, R.raw.sound2);

        tvBatteryCheck = findViewById(R.id.textViewBatteryCheck);
        tvBackCheck = findViewById(R.id.textViewBackCheck);
        tvLeakCheck = findViewById(R.id.textViewLeakCheck);
        tvBCPLCheck = findViewById(R.id.textViewBCPLCheck);
        tvMCPLCheck = findViewById(R.id.textViewMCPLCheck);
        tvBackUnitsCheck = findViewById(R.id.textViewBackUnitsCheck);
        tvLeakUnitsCheck = findViewById(R.id.textViewLeakUnitsCheck);
        tvBCPLUnitsCheck = findViewById(R.id.textViewBCPLUnitsCheck);
        tvMCPLUnitsCheck = findViewById(R.id.textViewMCPLUnitsCheck);

        tvTimePassedTest = findViewById(R.id.textViewTimePassedTest);
        tvInfo = findViewById(R.id.textViewInfo);

        tvDifferenceBackCheck = findViewById(R.id.textViewDifferenceBackCheck);
        tvDifferenceBackUnitsCheck = findViewById(R.id.textViewDifferenceBackUnitsCheck);
        tvDifferenceLeakCheck = findViewById(R.id.textViewDifferenceLeakCheck);
        tvDifferenceLeakUnitsCheck = findViewById(R.id.textViewDifferenceLeakUnitsCheck);

        btnSaveCheck = findViewById(R.id.buttonSaveCheck);

        graphBackCheck = findViewById(R.id.graphBackCheck);
        graphLeakCheck = findViewById(R.id.graphLeakCheck);

        // x runs 0..149 for both graphs, and the y arrays start at zero, so the first window draws
        // a flat line.
        for (int i = 0; i < xArrBackCheck.length; i++){
            xArrBackCheck[i] = i;
            xArrLeakCheck[i] = i;
        }

        Arrays.fill(yArrBackCheck, 0);
        Arrays.fill(yArrLeakCheck, 0);
        valuesBackCheck = new DataPoint[xArrBackCheck.length];
        valuesLeakCheck = new DataPoint[xArrLeakCheck.length];

        // Both arrays first hold the same DataPoint objects; flagCheckMethod replaces every
        // element with a new one on the first packet.
        for (int x = 0; x < xArrBackCheck.length; x++)
        {
            DataPoint v = new DataPoint(x, yArrBackCheck[x]);
            valuesBackCheck[x] = v;
            valuesLeakCheck[x] = v;
        }

        seriesBackCheck = new LineGraphSeries<DataPoint>(valuesBackCheck);
        graphBackCheck.addSeries(seriesBackCheck);

        // Y starts fixed at 0..100 and X at 0..149 with labels hidden;
        // setGraphBackLeakYAxisCheckMethod later resizes Y from the data.
        graphBackCheck.getViewport().setYAxisBoundsManual(true);
        graphBackCheck.getViewport().setMinY(0);
        graphBackCheck.getViewport().setMaxY(100);

        graphBackCheck.getViewport().setXAxisBoundsManual(true);
        graphBackCheck.getViewport().setMinX(0);
        graphBackCheck.getViewport().setMaxX(xArrBackCheck.length-1);

        graphBackCheck.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphBackCheck.getGridLabelRenderer().setVerticalLabelsVisible(false);

        seriesLeakCheck = new LineGraphSeries<>(valuesLeakCheck);
        graphLeakCheck.addSeries(seriesLeakCheck);

        graphLeakCheck.getViewport().setYAxisBoundsManual(true);
        graphLeakCheck.getViewport().setMinY(0);
        graphLeakCheck.getViewport().setMaxY(100);

        graphLeakCheck.getViewport().setXAxisBoundsManual(true);
        graphLeakCheck.getViewport().setMinX(0);
        graphLeakCheck.getViewport().setMaxX(xArrLeakCheck.length-1);

        graphLeakCheck.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphLeakCheck.getGridLabelRenderer().setVerticalLabelsVisible(false);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Entries 3, 4 and 5 of the main config are parsed as int, double and boolean for
        // GFM_workData; a non-numeric entry makes parseInt or parseDouble throw
        // NumberFormatException here.
        gfmWorkData = new GFM_workData(Integer.parseInt(wordsConfig[3]), Double.parseDouble(wordsConfig[4]), Boolean.parseBoolean(wordsConfig[5]));

        // "event-close-activity" lets another component close this screen, and "send-data-event"
        // delivers each data packet.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiverCloseActivity, new IntentFilter("event-close-activity"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiverGFMData, new IntentFilter("send-data-event"));

        // On connection the service is set to TEST and STOPPED, and it stays STOPPED until
        // startDimension sets RUNNING.
        serviceConnectionWriteSd = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                Log.d(TAG, "MainActivity onServiceGeoConnected");

                gfmWriteSdFullService = ((GFMWriteSdFullService.MyBinder3) binder).getService();

                gfmWriteSdFullService.setTypeMesuaring("TEST");
                gfmWriteSdFullService.setActive("STOPPED");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                Log.d(TAG, "MainActivity onServiceGeoDisconnected");
            }
        };

        Intent intentWriteSD = new Intent(this, GFMWriteSdFullService.class);
        // Binding completes asynchronously, so gfmWriteSdFullService is still null when onCreate
        // returns.
        bindService(intentWriteSD, serviceConnectionWriteSd, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sets TEST and STOPPED again each time the screen comes to the front once the service is
        // connected; the timer is not touched here.
        if(gfmWriteSdFullService != null) {
            gfmWriteSdFullService.setTypeMesuaring("TEST");
            gfmWriteSdFullService.setActive("STOPPED");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes bindService and both receiver registrations from onCreate, which returns before
        // them when a config file is missing.
        if (serviceConnectionWriteSd != null) {
            unbindService(serviceConnectionWriteSd);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (timer != null) {
            timer.cancel();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mMessageReceiverCloseActivity);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mMessageReceiverGFMData);
    }

    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only a FINISH extra whose value is "FINISH" closes the activity; other values are
            // ignored.
            if(intent.getStringExtra("FINISH").equals("FINISH")) {
                finish();
            }
        }
    };

    private final BroadcastReceiver mMessageReceiverGFMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Order matters: setValue must parse the bytes before setData and setTestGraph read
            // gfmWorkData's fields.
            GFM_data gfmData = intent.getParcelableExtra("GFM_data");
            byte[] modbus_data = gfmData.value;
            Log.d("GFM_data", Arrays.toString(modbus_data));
            gfmWorkData.setValue(modbus_data);
            setData();
            setTestGraph();
        }
    };

    /**
     * Updates the battery first, then the leak side, gated by bits 0x48 of flag_Error_State, then
     * the back side, gated by bits 0x24. Each side follows the same pattern: an error shows red
     * and counts toward an alarm; otherwise the reading, an optional difference and the pump level
     * are shown.
     */
    public void setData(){
        tvBatteryCheck.setText(String.valueOf(gfmWorkData.SOC_battery));

        // Bits 0x90 only drive the alarm counter and change no view.
        if((gfmWorkData.flag_Error_State & 0x90) != 0) {
            soundCounterFlow += 1;

            if(soundCounterFlow == 5){
                playErrorMusic();
                soundCounterFlow = 0;
            }
        }

        if((gfmWorkData.flag_Error_State & 0x48) == 0) {
            // Bit 0x01 of the status byte chooses between a live reading and the initialization
            // text; bit 0x02 also turns the reading yellow.
            if((gfmWorkData.modbusData_0B_0100_0Byte & 0x01) != 0) {
                if((gfmWorkData.modbusData_0B_0100_0Byte & 0x02) != 0) {
                    tvLeakCheck.setBackgroundColor(getColor(R.color.yellow));
                }else {
                    tvLeakCheck.setBackgroundColor(getColor(R.color.white));
                    tvMCPLCheck.setBackgroundColor(getColor(R.color.white));
                }

                tvLeakCheck.setText(String.format("%1$.2f", gfmWorkData.concentrationCH4_0BDouble));
                tvLeakUnitsCheck.setText(getString(R.string.percent));

                // The difference is the percent shortfall of the smaller value against the larger,
                // so the order does not matter. With reference 2.0 and reading 1.8 it gives
                // |1.8/2.0*100 - 100| = 10.00, and with reading 2.2 it gives |2.0/2.2*100 - 100| =
                // 9.09.
                if(channelId == 2){
                    double max_value = Math.max(gasConcentrationValue, gfmWorkData.concentrationCH4_0BDouble);
                    double min_value = Math.min(gasConcentrationValue, gfmWorkData.concentrationCH4_0BDouble);

                    double difference = Math.abs((min_value / max_value * 100) - 100);
                    tvDifferenceLeakCheck.setText(String.format("%1$.2f", difference));
                    tvDifferenceLeakUnitsCheck.setText(getString(R.string.percent));
                }else{
                    tvDifferenceLeakCheck.setText("---");
                    tvDifferenceLeakUnitsCheck.setText("");
                }
            }else{
                tvLeakCheck.setText(getString(R.string.initialization_str));
                tvLeakCheck.setBackgroundColor(getColor(R.color.white));
                tvLeakUnitsCheck.setText("");
                tvDifferenceLeakCheck.setText("---");
                tvDifferenceLeakUnitsCheck.setText("");
            }

            if((gfmWorkData.modbusData_0B_0300_0Byte & 0x01) != 0) {
                tvMCPLCheck.setBackgroundColor(getColor(R.color.white));
                // The raw pump value is divided by 2.55 and rounded, so 255 shows 100 and 128
                // gives 50.196, which shows as 50.
                tvMCPLCheck.setText(String.valueOf(Math.round((gfmWorkData.leakPump / 2.55))));
                tvMCPLUnitsCheck.setText(getString(R.string.percent));
            }else{
                tvMCPLCheck.setBackgroundColor(getColor(R.color.white));
                tvMCPLCheck.setText(getString(R.string.OFF_str));
                tvMCPLUnitsCheck.setText("");
            }
        }else{
            // On a leak-side error both leak views turn red and the units are cleared, while the
            // difference row keeps whatever it showed last.
            tvLeakCheck.setText(getString(R.string.error_str));
            tvLeakCheck.setBackgroundColor(getColor(R.color.red));
            tvMCPLCheck.setText(getString(R.string.error_str));
            tvMCPLCheck.setBackgroundColor(getColor(R.color.red));
            tvLeakUnitsCheck.setText("");
            tvMCPLUnitsCheck.setText("");

            soundCounterLeak += 1;
            if(soundCounterLeak == 5){
                playErrorMusic();
                soundCounterLeak = 0;
            }
        }

        // Same layout as the leak block, applied to the back reading, the BCPL pump and channel 1.
        if((gfmWorkData.flag_Error_State & 0x24) == 0) {
            if((gfmWorkData.modbusData_2B_0100_0Byte & 0x01) != 0) {
                if((gfmWorkData.modbusData_2B_0100_0Byte & 0x02) != 0){
                    tvBackCheck.setBackgroundColor(getColor(R.color.yellow));
                }else{
                    tvBackCheck.setBackgroundColor(getColor(R.color.white));
                    tvBCPLCheck.setBackgroundColor(getColor(R.color.white));
                }

                tvBackCheck.setText(String.format("%1$.2f", gfmWorkData.concentrationCH4_2BDouble));
                tvBackUnitsCheck.setText(getString(R.string.percent));

                if(channelId == 1){
                    double max_value = Math.max(gasConcentrationValue, gfmWorkData.concentrationCH4_2BDouble);
                    double min_value = Math.min(gasConcentrationValue, gfmWorkData.concentrationCH4_2BDouble);

                    double difference = Math.abs((min_value / max_value * 100) - 100);
                    tvDifferenceBackCheck.setText(String.format("%1$.2f", difference));
                    tvDifferenceBackUnitsCheck.setText(getString(R.string.percent));
                }else{
                    tvDifferenceBackCheck.setText("---");
                    tvDifferenceBackUnitsCheck.setText("");
                }
            }else{
                tvBackCheck.setText(getString(R.string.initialization_str));
                tvBackCheck.setBackgroundColor(getColor(R.color.white));
                tvBackUnitsCheck.setText("");
                tvDifferenceBackCheck.setText("---");
                tvDifferenceBackUnitsCheck.setText("");
            }

            if((gfmWorkData.modbusData_2B_0300_0Byte & 0x01) != 0){
                tvBCPLCheck.setBackgroundColor(getColor(R.color.white));
                tvBCPLCheck.setText(String.valueOf(Math.round((gfmWorkData.backPump / 2.55))));
                tvBCPLUnitsCheck.setText(getString(R.string.percent));
            }else{
                tvBCPLCheck.setBackgroundColor(getColor(R.color.white));
                tvBCPLCheck.setText(getString(R.string.OFF_str));
                tvBCPLUnitsCheck.setText("");
            }
        }else{
            tvBackCheck.setText(getString(R.string.error_str));
            tvBackCheck.setBackgroundColor(getColor(R.color.red));
            tvBCPLCheck.setText(getString(R.string.error_str));
            tvBCPLCheck.setBackgroundColor(getColor(R.color.red));
            tvBackUnitsCheck.setText("");
            tvBCPLUnitsCheck.setText("");

            soundCounterBack += 1;
            if(soundCounterBack == 5){
                playErrorMusic();
                soundCounterBack = 0;
            }
        }
    }

    public void playErrorMusic(){
        // Each call starts the shared mediaPlayer from a new short-lived thread.
        new Thread(() -> mediaPlayer.start()).start();
    }

    /**
     * The arrays must be shifted first, because the axis range is computed from the updated
     * windows.
     */
    public void setTestGraph() {
        flagCheckMethod();
        setGraphBackLeakYAxisCheckMethod();
    }

    /**
     * Drops the oldest sample at index 0, moves the rest down one slot and writes the newest
     * reading at 149. After three packets the last three entries hold them in arrival order, and
     * the earlier 147 are still zero.
     */
    public void flagCheckMethod() {
        System.arraycopy(yArrBackCheck, 1, yArrBackCheck, 0, yArrBackCheck.length - 1);
        yArrBackCheck[yArrBackCheck.length - 1] = gfmWorkData.concentrationCH4_2BDouble;

        for (int x = 0; x < xArrBackCheck.length; x++) {
            // DataPoint objects are rebuilt rather than edited, and resetData replaces the series'
            // points with the new array.
            valuesBackCheck[x] = new DataPoint(x, yArrBackCheck[x]);
        }
        seriesBackCheck.resetData(valuesBackCheck);

        System.arraycopy(yArrLeakCheck, 1, yArrLeakCheck, 0, yArrLeakCheck.length - 1);
        yArrLeakCheck[yArrLeakCheck.length - 1] = gfmWorkData.concentrationCH4_0BDouble;

        for (int x = 0; x < xArrLeakCheck.length; x++) {
            valuesLeakCheck[x] = new DataPoint(x, yArrLeakCheck[x]);
        }
        seriesLeakCheck.resetData(valuesLeakCheck);
    }

    public void setGraphBackLeakYAxisCheckMethod() {
        // The -100 and 10000 starting values are always replaced, because the loop visits all 150
        // samples.
        double maxBack = -100, minBack = 10000;
        for (double i : yArrBackCheck) {
            if (maxBack < i) maxBack = i;
            if (minBack > i) minBack = i;
        }

        // While the window maximum is exactly 0, as it is before any nonzero reading, the default
        // 0..100 range is kept. Otherwise the axis hugs the data, so a minimum of 0.4 and a
        // maximum of 2.3 give 0..3. Unfilled slots stay 0, so the minimum stays 0 until 150
        // readings have arrived.
        if(maxBack == 0){
            graphBackCheck.getViewport().setMinY(0);
            graphBackCheck.getViewport().setMaxY(100);
        }else {
            graphBackCheck.getViewport().setMinY(Math.floor(minBack));
            graphBackCheck.getViewport().setMaxY(Math.ceil(maxBack));
        }

        double maxLeak = -100, minLeak = 10000;
        for (double i : yArrLeakCheck) {
            if (maxLeak < i) maxLeak = i;
            if (minLeak > i) minLeak = i;
        }

        if(maxLeak == 0){
            graphLeakCheck.getViewport().setMinY(0);
            graphLeakCheck.getViewport().setMaxY(100);
        }else {
            graphLeakCheck.getViewport().setMinY(Math.floor(minLeak));
            graphLeakCheck.getViewport().setMaxY(Math.ceil(maxLeak));
        }
    }

    /**
     * Starts the dialog chain: channel, then range, then concentration, then startDimension.
     */
    public void onClickBtnStartCheck(View view) {
        buildAlertSetChannel();
    }

    /**
     * Third dialog of the start chain. It shows the allowed range for highLowConcentration and
     * prefills the stored value; on Start it validates the input, stores it and starts the check.
     */
    public void buildAlertSetGazConcentration(){
        // Создание диалогового окна
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_gaz_concentration_str);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 20, 50, 20);

        EditText editText = new EditText(this);
        TextView textView = new TextView(this);
        TextView tvErrorHint = new TextView(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        editText.setPadding(0, 10, 0, 10);
        textView.setTextSize(16);
        textView.setTextColor(Color.BLACK);
        textView.setPadding(0, 10, 0, 10);
        tvErrorHint.setText("");
        tvErrorHint.setTextSize(16);
        tvErrorHint.setTextColor(Color.BLACK);
        tvErrorHint.setPadding(0, 0, 0, 10);
        tvErrorHint.setVisibility(View.GONE);

        // With any other value no hint is shown and the field stays empty, and Start rejects every
        // entry because neither range check can pass.
        if (highLowConcentration == 1) {
            textView.setText("The gas concentration should be between 1.5% and 3.0% inclusive.");
            editText.setText(wordsConfigGasConcentration[0]);
        } else if (highLowConcentration == 2) {
            textView.setText("The gas concentration should be between 40.0% and 100.0% inclusive.");
            editText.setText(wordsConfigGasConcentration[1]);
        }

        // Добавляем слушатель для EditText
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This live check only updates the hint and cannot block Start, which repeats the
                // checks itself.
                String input = s.toString();

                if (input.isEmpty()) {
                    // Пустое поле: показываем ошибку
                    tvErrorHint.setText("Error: Please enter a value");
                    tvErrorHint.setTextColor(Color.RED);
                    tvErrorHint.setVisibility(View.VISIBLE);
                    return;
                }

                try {
                    float value = Float.parseFloat(input);

                    if (highLowConcentration == 1) {
                        if (value < 1.5 || value > 3.0) {
                            tvErrorHint.setText("Error: Value should be between 1.5% and 3.0% inclusive.");
                            tvErrorHint.setTextColor(Color.RED);
                            tvErrorHint.setVisibility(View.VISIBLE);
                        } else {
                            tvErrorHint.setVisibility(View.GONE);
                        }
                    } else if (highLowConcentration == 2) {
                        if (value < 40.0 || value > 100.0) {
                            tvErrorHint.setText("Error: Value should be between 40.0% and 100.0% inclusive.");
                            tvErrorHint.setTextColor(Color.RED);
                            tvErrorHint.setVisibility(View.VISIBLE);
                        } else {
                            tvErrorHint.setVisibility(View.GONE);
                        }
                    }
                } catch (NumberFormatException e) {
                    // Ошибка парсинга, если введено не число
                    tvErrorHint.setText("Error: Invalid number format");
                    tvErrorHint.setTextColor(Color.RED);
                    tvErrorHint.setVisibility(View.VISIBLE);
                }
            }
        });

        layout.addView(textView);
        layout.addView(editText);
        layout.addView(tvErrorHint);

        builder.setView(layout);

        // Кнопки
        builder.setPositiveButton("Start", (dialog, which) -> {
            // Проверка ввода при нажатии на кнопку
            String input = editText.getText().toString();
            // The dialog closes on Start whatever the input, so an invalid value only leaves a
            // toast, and the user must begin again from the channel dialog.
            float value = 0;
            boolean isValid = false;

            try {
                value = Float.parseFloat(input);

                // Bounds are inclusive: 1.5 and 3.0 pass for range 1, and 40.0 and 100.0 pass for
                // range 2.
                if (highLowConcentration == 1 && value >= 1.5 && value <= 3.0) {
                    isValid = true;
                } else if (highLowConcentration == 2 && value >= 40.0 && value <= 100.0) {
                    isValid = true;
                } else {
                    Toast.makeText(this, "Invalid concentration value!", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "Please enter a valid number!", Toast.LENGTH_SHORT).show();
            }

            if (isValid) {
                gasConcentrationValue = value;
                // The accepted value goes into the config slot for this range and is read back, so
                // the next dialog prefills it.
                config_gas_concentration.writeConfigFile(highLowConcentration, String.valueOf(value));
                wordsConfigGasConcentration = config_gas_concentration.readConfigFile();
                config_gas_concentration.setWordsConfig(wordsConfigGasConcentration);

                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setTextColor(Color.RED);
                String infoText = "";
                // For a channel other than 1 or 2 the info text is empty but the view stays
                // visible.
                if (channelId == 1) {
                    infoText = "BACK - " + gasConcentrationValue + " %";
                } else if (channelId == 2) {
                    infoText = "LEAK - " + gasConcentrationValue + " %";
                }
                tvInfo.setText(infoText);

                startDimension(); // Запуск измерений
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> {});

        builder.show();
    }

    /**
     * Second dialog: the checked row index plus one becomes highLowConcentration, so the first row
     * gives 1 and the second gives 2.
     */
    public void buildAlertSetHighLowConcentration() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_high_low_str);

        String[] options = getResources().getStringArray(R.array.concentration_channel_str);
        // Row 0 is preselected and has no click listener, so the positive button reads the checked
        // position from the dialog's list view.
        builder.setSingleChoiceItems(options, 0, null);

        builder.setPositiveButton("Continue", (dialog, which) -> {
            AlertDialog alertDialog = (AlertDialog) dialog;
            int selectedPosition = alertDialog.getListView().getCheckedItemPosition();
            highLowConcentration = selectedPosition + 1;

            Log.d("SPINNER", String.valueOf(highLowConcentration));

            // Показываем следующий диалог
            buildAlertSetGazConcentration();
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> {
            // Ничего не делаем
        });

        builder.show();
    }

    /**
     * First dialog: the checked row index plus one becomes channelId, so the first row gives 1 and
     * the second gives 2.
     */
    public void buildAlertSetChannel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_channel_str);

        String[] options = getResources().getStringArray(R.array.config_channel_str);
        builder.setSingleChoiceItems(options, 0, null);

        builder.setPositiveButton("Continue", (dialog, which) -> {
            AlertDialog alertDialog = (AlertDialog) dialog;
            int selectedPosition = alertDialog.getListView().getCheckedItemPosition();
            channelId = selectedPosition + 1;

            Log.d("SPINNER", String.valueOf(channelId));

            // Показываем второй диалог
            buildAlertSetHighLowConcentration();
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> {
            // Ничего не делаем
        });

        builder.show();
    }

    public void startDimension() {
        // Runs only when no timer exists, so a second Start while a check runs only updates the
        // reference value, its config slot and the info text.
        if(timer == null) {
            btnSaveCheck.setEnabled(true);
            vibrator.vibrate(VibrationEffect.createOneShot(200, 5));

            // Bytes 10 to 13 are never set and stay zero. The value from gfmWorkData.XOR is taken
            // after bytes 0 to 9 are filled and before index 15 is written.
            byte[] command = new byte[16];

            // With automatic purge, the 0x32 command goes out before the 0x33 command on the same
            // local broadcast action.
            if(flagAutomaticPurge) {
                command[0] = (byte) 0xBB;
                command[1] = (byte) 0x75;
                command[2] = (byte) 0x01;
                command[3] = (byte) 0x32;
                command[4] = (byte) 0x00;
                command[5] = (byte) 0;
                command[6] = (byte) 0;
                command[7] = (byte) 0;
                command[8] = (byte) 0;
                command[9] = (byte) 0;
                command[14] = gfmWorkData.XOR(command);
                command[15] = (byte) 0xEE;

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", command);

                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

            // A new array keeps index 14 at zero while gfmWorkData.XOR runs; reusing the first
            // array would present it with the previous result at that index.
            command = new byte[16];

            command[0] = (byte) 0xBB;
            command[1] = (byte) 0x75;
            command[2] = (byte) 0x01;
            command[3] = (byte) 0x33;
            command[4] = (byte) 0x00;
            command[5] = (byte) 0;
            command[6] = (byte) 0;
            command[7] = (byte) 0;
            command[8] = (byte) 0;
            command[9] = (byte) 0;
            command[14] = gfmWorkData.XOR(command);
            command[15] = (byte) 0xEE;

            Intent intent = new Intent("send-on-click-data-event");
            intent.putExtra("command", command);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // Marks the service RUNNING right after the start command is broadcast.
            gfmWriteSdFullService.setActive("RUNNING");

            // 8640000 * 100 is computed in int as 864,000,000, which still fits below
            // Integer.MAX_VALUE.
            timer = new CountUpTimer(8640000 * 100) {
                @Override
                public void onTick(int second) {
                    NumberFormat f = new DecimalFormat("00");
                    // onTick's count is split into hours, minutes and seconds, each padded to two
                    // digits. 3725 gives 01:02:05, and hours above 99 print in full.
                    long hour = second / 3600;
                    long min = (second / 60) % 60;
                    long sec = second % 60;
                    String time = f.format(hour) + ":" + f.format(min) + ":" + f.format(sec);
                    tvTimePassedTest.setText(time);
                }
            };
            timer.start();

            tvTimePassedTest.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the 0x34 command and then, with automatic purge, the 0x31 command with byte 8 set to
     * 0x78. It then marks the service STOPPED and clears the timer, so a later Start can run
     * startDimension again.
     */
    public void onClickBtnStopCheck(View view) {
        btnSaveCheck.setEnabled(false);
        // Clearing channelId makes the next packets show "---" in both difference rows.
        channelId = 0;
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));

        byte[] command = new byte[16];

        command[0] = (byte) 0xBB;
        command[1] = (byte) 0x75;
        command[2] = (byte) 0x01;
        command[3] = (byte) 0x34;
        command[4] = (byte) 0x00;
        command[5] = (byte) 0;
        command[6] = (byte) 0;
        command[7] = (byte) 0;
        command[8] = (byte) 0;
        command[9] = (byte) 0;
        command[14] = gfmWorkData.XOR(command);
        command[15] = (byte) 0xEE;

        Intent intent = new Intent("send-on-click-data-event");
        intent.putExtra("command", command);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if(flagAutomaticPurge) {
            command = new byte[16];

            command[0] = (byte) 0xBB;
            command[1] = (byte) 0x75;
            command[2] = (byte) 0x01;
            command[3] = (byte) 0x31;
            command[4] = (byte) 0x00;
            command[5] = (byte) 0;
            command[6] = (byte) 0;
            command[7] = (byte) 0;
            command[8] = (byte) 0x78;
            command[9] = (byte) 0;
            command[14] = gfmWorkData.XOR(command);
            command[15] = (byte) 0xEE;

            intent = new Intent("send-on-click-data-event");
            intent.putExtra("command", command);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        gfmWriteSdFullService.setActive("STOPPED");

        tvInfo.setVisibility(View.GONE);

        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * startDimension enables btnSaveCheck and stop disables it.
     */
    public void onClickSaveCheck(View view) {
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));

        SharedPreferences prefs = getSharedPreferences(
                "app_data", Context.MODE_PRIVATE);
        String uriString = prefs.getString("selected_folder_uri", null);
        // A missing folder setting closes the activity, while a folder that no longer resolves
        // just returns without saving.
        if (uriString == null) {
            finish();
            return;
        }
        Uri uri = Uri.parse(uriString);
        DocumentFile rootDir = DocumentFile.fromTreeUri(this, uri);

        if (rootDir == null || !rootDir.exists()) return;

        WorkWithFiles workWithFiles = new WorkWithFiles();

        // Tests are kept per device under the serial-number folder in tests/tests.txt.
        DocumentFile directoryTests = workWithFiles.createDirectories(rootDir, "GFM 2.0", "files", deviceSerialNumber, "tests");
        DocumentFile fileTests = workWithFiles.findChildDocument(directoryTests, "tests.txt");

        ContentResolver resolver = this.getContentResolver();

        if (fileTests == null) {
            DocumentFile fileCreate = directoryTests.createFile("text/plain", "tests.txt");
            try {
                Toast.makeText(this, (int) fileCreate.length(), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                ConfigFile_2 configFile_2 = new ConfigFile_2(fileCreate, tvBackCheck, tvLeakCheck, tvDifferenceBackCheck, tvDifferenceLeakCheck, channelId, String.valueOf(gasConcentrationValue), datePattern, timePattern, resolver);
                configFile_2.writeConfigFile();
                Toast.makeText(this, getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
            }
        }else {
            // ConfigFile_2 receives the live text views themselves, together with channelId, the
            // reference value as a string and the date and time patterns.
            ConfigFile_2 configFile_2 = new ConfigFile_2(fileTests, tvBackCheck, tvLeakCheck, tvDifferenceBackCheck, tvDifferenceLeakCheck, channelId, String.valueOf(gasConcentrationValue), datePattern, timePattern, resolver);
            configFile_2.writeConfigFile();
            Toast.makeText(this, getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, so the stop commands below are broadcast while the
        // activity is already finishing. The sequence matches onClickBtnStopCheck, except that
        // btnSaveCheck, channelId, the vibration and tvInfo are left alone.
        super.onBackPressed();

        byte[] command = new byte[16];

        command[0] = (byte) 0xBB;
        command[1] = (byte) 0x75;
        command[2] = (byte) 0x01;
        command[3] = (byte) 0x34;
        command[4] = (byte) 0x00;
        command[5] = (byte) 0;
        command[6] = (byte) 0;
        command[7] = (byte) 0;
        command[8] = (byte) 0;
        command[9] = (byte) 0;
        command[14] = gfmWorkData.XOR(command);
        command[15] = (byte) 0xEE;

        Intent intent = new Intent("send-on-click-data-event");
        intent.putExtra("command", command);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if(flagAutomaticPurge) {
            command = new byte[16];

            command[0] = (byte) 0xBB;
            command[1] = (byte) 0x75;
            command[2] = (byte) 0x01;
            command[3] = (byte) 0x31;
            command[4] = (byte) 0x00;
            command[5] = (byte) 0;
            command[6] = (byte) 0;
            command[7] = (byte) 0;
            command[8] = (byte) 0x78;
            command[9] = (byte) 0;
            command[14] = gfmWorkData.XOR(command);
            command[15] = (byte) 0xEE;

            intent = new Intent("send-on-click-data-event");
            intent.putExtra("command", command);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        // The flag-0 bind connects only to a running service, so the field may still be null.
        if (gfmWriteSdFullService != null) {
            gfmWriteSdFullService.setActive("STOPPED");
        }

        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }
}
