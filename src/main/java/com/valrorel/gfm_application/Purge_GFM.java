/*
 * Runs the purge screen for a gas-flow device. It loads two config files from a user-chosen
 * document tree, then redraws the flow, leak and back readings each time a "send-data-event"
 * broadcast delivers a new data frame. Button handlers build 16-byte command frames and send them
 * as "send-on-click-data-event" local broadcasts; each frame has fixed bytes 0 to 2, a command
 * byte at index 3, an XOR value at index 14 and a fixed byte 15. A bound write service is set to
 * "RUNNING" or "STOPPED" as a purge starts and stops. Progress of a reset to zero comes back as
 * "counter" values on "reset-update-event", and a count of 100 ends the reset.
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
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Timer;

/**
 * All views and run state live in package-private fields. Every method after onCreate reads
 * wordsConfig and gfmWorkData directly, so those methods rely on onCreate having passed both
 * config checks.
 */
public class Purge_GFM extends AppCompatActivity {

    /**
     * Holds the parsed state of the latest frame. It is built in onCreate from main-config entries
     * 3, 4 and 5 and is overwritten by setValue on every data broadcast. setData, setPurgeGraph
     * and the CH4 button read its fields, and every outgoing frame gets its byte 14 from its XOR
     * method.
     */
    GFM_workData gfmWorkData;
    ConfigFile_1 configFile_1;
    GlobalConfigFileGFM globalConfigFileGFM;
    /**
     * Entry 0 is the flow unit name. It is compared against the cfm, lpm and gph string resources
     * to choose the labels, the scaling and the graph bounds. If it matches none of them, the flow
     * value, the flow label and the graph are never updated.
     */
    String[] wordsConfig;
    /**
     * Only entry 4 is read from this array, and it sets flagAutomaticPurge.
     */
    String[] globalConfigArr;
    ProgressBar progressBar2;
    Button CH4_0_Btn, O2_21_Btn;
    TextView tvTimePassedBlowdown, tvBatteryBlowdown, tvSpeedOfFlowBlowdown;
    TextView tvBackBlowdown, tvCH4BackBlowdown, tvO2BackBlowdown;
    TextView tvLeakBlowdown, tvCH4LeakBlowdown, tvO2LeakBlowdown;
    TextView tvBCPLBlowdown, tvMCPLBlowdown;
    TextView tvFlowUnitsBlowdown;
    TextView tvBackUnitsBlowdown, tvCH4BackUnitsBlowdown, tvO2BackUnitsBlowdown;
    TextView tvLeakUnitsBlowdown, tvCH4LeakUnitsBlowdown, tvO2LeakUnitsBlowdown;
    TextView tvBCPLUnitsBlowdown, tvMCPLUnitsBlowdown;
    /**
     * Null exactly when no purge is being timed. The start handler runs only while this is null,
     * so the stop and back handlers reset it to null to let a later start run.
     */
    CountUpTimer timer;
    GFMWriteSdFullService gfmWriteSdFullService;
    ServiceConnection serviceConnectionWriteSd;
    GraphView graphSpeedOfFlowBlowdown;
    LineGraphSeries<DataPoint> seriesSpeedOfFlowBlowdown;
    /**
     * The X positions 0 to 149 never change. The Y array holds the last 150 flow samples, with the
     * oldest at index 0 and the newest at index 149.
     */
    double[] xArrFlowBlowdown = new double[150];
    double[] yArrFlowBlowdown = new double[150];
    /**
     * The same array object is filled with new DataPoint objects on every sample and passed to
     * resetData.
     */
    DataPoint[] valuesSpeedOfFlowBlowdown;
    MediaPlayer mediaPlayer;
    /**
     * Each counter counts error frames for one display block, and every fifth error frame plays
     * the sound and resets that counter. Good frames do not clear the counter, so the errors need
     * not be consecutive: error, good, error, error, error, error plays the sound on the fifth
     * error.
     */
    int soundCounterFlow = 0, soundCounterLeak = 0, soundCounterBack = 0;
    /**
     * Boolean.parseBoolean gives true only for the text "true" in any case, so any other value
     * leaves this false. When true, start and reset send an extra 0x32 frame before 0x31, and stop
     * and back send an extra 0x31 frame after 0x32.
     */
    boolean flagAutomaticPurge = false;

    /**
     * Runs the periodic reset task. A new Timer is made for each reset, and a finished or stopped
     * reset cancels it without clearing the field.
     */
    Timer mTimer;
    MyTimerTaskPurgeReset mMyTimerTaskPurgeReset;

    Vibrator vibrator;
    /**
     * Passed to CustomExceptionHandler, and stays null if the starting intent has no such extra.
     */
    String deviceSerialNumber = "";

    private static final String TAG = "DEBUG_LIST_VIEW";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purge_gfm);
        // FLAG_KEEP_SCREEN_ON stops the display from sleeping while this window is visible during
        // a purge.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
        // setDefaultUncaughtExceptionHandler applies to every thread in the process, not just this
        // activity, and replaces any handler installed before it.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, deviceSerialNumber));
        WorkWithFiles workWithFiles = new WorkWithFiles();
        // The root folder is the tree URI saved under "selected_folder_uri" in the private
        // "app_data" preferences.
        DocumentFile rootDir = DocumentFile.fromTreeUri(this, Uri.parse(getSharedPreferences("app_data", MODE_PRIVATE).getString("selected_folder_uri", null)));
        ContentResolver contentResolver = getContentResolver();
        // The main config is found at GFM 2.0/files/configs/configMainGFM/config.txt under the
        // chosen root.
        DocumentFile configFileDF = workWithFiles.findFile(rootDir, "GFM 2.0", "files", "configs", "configMainGFM", "config.txt");
        if (configFileDF != null) {
            if (configFileDF.exists()) {
                configFile_1 = new ConfigFile_1(configFileDF, contentResolver);
                wordsConfig = configFile_1.readConfigFile();
            }
        }
        // If the file is absent or reading returns null, the activity closes before any view
        // lookup, receiver registration or service bind happens.
        if (wordsConfig == null) {
            finish();
            return;
        }
        // The global config sits at the sibling path globalConfigGFM/config.txt, and without it
        // the screen also closes.
        DocumentFile globalConfig = workWithFiles.findFile(rootDir, "GFM 2.0", "files", "configs", "globalConfigGFM", "config.txt");
        if (globalConfig != null && globalConfig.exists()) {
            globalConfigFileGFM = new GlobalConfigFileGFM(globalConfig, contentResolver);
            globalConfigArr = globalConfigFileGFM.readConfigFile();
            // Entry 4 is indexed directly, so a global config with fewer than five entries throws
            // here.
            flagAutomaticPurge = Boolean.parseBoolean(globalConfigArr[4]);
        } else {
            finish();
            return;
        }
        // Created once and shared by every playErrorMusic call, then released in onDestroy.
        mediaPlayer = MediaPlayer.create(this, R.raw.sound2);
        progressBar2 = findViewById(R.id.progressBar2);
        tvTimePassedBlowdown = findViewById(R.id.textViewTimePassedBlowdown);
        tvBatteryBlowdown = findViewById(R.id.textViewBatteryBlowdown);
        tvSpeedOfFlowBlowdown = findViewById(R.id.textViewSpeedOfFlowBlowdown);
        tvBackBlowdown = findViewById(R.id.textViewBackBlowdown);
        tvCH4BackBlowdown = findViewById(R.id.textViewCH4BackBlowdown);
        tvO2BackBlowdown = findViewById(R.id.textViewO2BackBlowdown);
        tvLeakBlowdown = findViewById(R.id.textViewLeakBlowdown);
        tvCH4LeakBlowdown = findViewById(R.id.textViewCH4LeakBlowdown);
        tvO2LeakBlowdown = findViewById(R.id.textViewO2LeakBlowdown);
        tvBCPLBlowdown = findViewById(R.id.textViewBCPLBlowdown);
        tvMCPLBlowdown = findViewById(R.id.textViewMCPLBlowdown);
        tvFlowUnitsBlowdown = findViewById(R.id.textViewFlowUnitsBlowdown);
        tvBackUnitsBlowdown = findViewById(R.id.textViewBackUnitsBlowdown);
        tvCH4BackUnitsBlowdown = findViewById(R.id.textViewCH4BackUnitsBlowdown);
        tvO2BackUnitsBlowdown = findViewById(R.id.textViewO2BackUnitsBlowdown);
        tvLeakUnitsBlowdown = findViewById(R.id.textViewLeakUnitsBlowdown);
        tvCH4LeakUnitsBlowdown = findViewById(R.id.textViewCH4LeakUnitsBlowdown);
        tvO2LeakUnitsBlowdown = findViewById(R.id.textViewO2LeakUnitsBlowdown);
        tvBCPLUnitsBlowdown = findViewById(R.id.textViewBCPLUnitsBlowdown);
        tvMCPLUnitsBlowdown = findViewById(R.id.textViewMCPLUnitsBlowdown);
        CH4_0_Btn = findViewById(R.id.button0CH4Blowdown);
        O2_21_Btn = findViewById(R.id.button21O2Blowdown);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        graphSpeedOfFlowBlowdown = findViewById(R.id.graphSpeedOfFlowBlowdown) ;
        // Each X value equals its index, so the 150 points sit at 0 to 149, the same range as the
        // fixed viewport set below.
        for (int i = 0; i < xArrFlowBlowdown.length; i++) {
            xArrFlowBlowdown[i] = i;
        }
        // The graph starts as a flat line at zero, and real samples scroll in from the right.
        Arrays.fill(yArrFlowBlowdown, 0.0d);
        valuesSpeedOfFlowBlowdown = new DataPoint[xArrFlowBlowdown.length];
        for (int i = 0; i < xArrFlowBlowdown.length; i++) {
            valuesSpeedOfFlowBlowdown[i] = new DataPoint(i, yArrFlowBlowdown[i]);
        }
        seriesSpeedOfFlowBlowdown = new LineGraphSeries<>(valuesSpeedOfFlowBlowdown);
        graphSpeedOfFlowBlowdown.addSeries(seriesSpeedOfFlowBlowdown);
        // Fixed bounds keep the viewport from rescaling on its own. Only setPurgeGraph and
        // configUI change the Y maximum, while the X range 0 to 149 always shows the whole
        // 150-sample window.
        graphSpeedOfFlowBlowdown.getViewport().setYAxisBoundsManual(true);
        graphSpeedOfFlowBlowdown.getViewport().setMinY(0.0);
        graphSpeedOfFlowBlowdown.getViewport().setMaxY(250.0);
        graphSpeedOfFlowBlowdown.getViewport().setXAxisBoundsManual(true);
        graphSpeedOfFlowBlowdown.getViewport().setMinX(0.0);
        graphSpeedOfFlowBlowdown.getViewport().setMaxX(149.0);
        graphSpeedOfFlowBlowdown.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        // Entries 3, 4 and 5 are parsed as int, double and boolean. A non-numeric entry 3 or 4
        // throws NumberFormatException here, after both config checks have already passed.
        gfmWorkData = new GFM_workData(Integer.parseInt(wordsConfig[3]), Double.parseDouble(wordsConfig[4]), Boolean.parseBoolean(wordsConfig[5]));
        // configUI must run after the graph is set up, because it overrides the viewport's Y
        // maximum just set above.
        configUI();
        // Registers three local receivers for closing the screen, new data frames and reset
        // progress; onDestroy unregisters all three.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverCloseActivity, new IntentFilter("event-close-activity"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGFMData, new IntentFilter("send-data-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverPurgeReset, new IntentFilter("reset-update-event"));
        // When the connection arrives, the service is set to type "PURGE" and "STOPPED", so this
        // screen starts with the service stopped until start or reset sets it to "RUNNING".
        serviceConnectionWriteSd = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.d(TAG, "MainActivity onServiceGeoConnected");
                GFMWriteSdFullService.MyBinder3 b = (GFMWriteSdFullService.MyBinder3) iBinder;
                gfmWriteSdFullService = b.getService();
                gfmWriteSdFullService.setTypeMesuaring("PURGE");
                gfmWriteSdFullService.setActive("STOPPED");
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(TAG, "MainActivity onServiceGeoDisconnected");
            }
        };
        Intent intentBindWriteSd = new Intent(this, GFMWriteSdFullService.class);
        bindService(intentBindWriteSd, serviceConnectionWriteSd, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns to the front, the same type and state as onServiceConnected
        // are applied again. If the connection has not arrived yet, the null check skips this and
        // onServiceConnected applies them later.
        if (gfmWriteSdFullService != null) {
            gfmWriteSdFullService.setTypeMesuaring("PURGE");
            gfmWriteSdFullService.setActive("STOPPED");
        }
    }

    /**
     * Unbinds and removes all three local receivers registered in onCreate, which returns before
     * them when a config file is missing. Releases the player and stops both timers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceConnectionWriteSd != null) {
            unbindService(serviceConnectionWriteSd);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCloseActivity);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGFMData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverPurgeReset);
    }

    /**
     * Closes the screen only when the "FINISH" extra equals "FINISH"; any other value is ignored.
     */
    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("FINISH");
            assert message != null;
            if (message.equals("FINISH")) {
                finish();
            }
        }
    };

    /**
     * Each frame is logged, loaded into gfmWorkData and then drawn by setData.
     * LocalBroadcastManager delivers on the main thread, so the view updates here run on the UI
     * thread.
     */
    private final BroadcastReceiver mMessageReceiverGFMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GFM_data gfm_data = intent.getParcelableExtra("GFM_data");
            Log.d("GFM_data", Arrays.toString(gfm_data.value));
            gfmWorkData.setValue(gfm_data.value);
            setData();
        }
    };

    /**
     * Draws three independent blocks, each controlled by its own bits of flag_Error_State: mask
     * 0x90 for flow, 0x48 for leak and 0x24 for back. The battery value is always written first. A
     * block with any of its mask bits set shows red error text and adds to its sound counter,
     * while the other blocks still draw normally.
     */
    public void setData() {
        tvBatteryBlowdown.setText(String.valueOf(gfmWorkData.SOC_battery));
        // For example, flag_Error_State 0x10 gives 0x10 & 0x90 = 0x10, so the flow block shows an
        // error, while 0x10 & 0x48 = 0 and 0x10 & 0x24 = 0 leave leak and back normal.
        if ((gfmWorkData.flag_Error_State & 0x90) == 0) {
            if ((gfmWorkData.flags01 & 0x01) != 0) {
                setPurgeGraph();
                if (wordsConfig[0].equals(getString(R.string.cfm_str))) {
                    tvFlowUnitsBlowdown.setText(getString(R.string.cfm_short_str));
                } else if (wordsConfig[0].equals(getString(R.string.lpm_str))) {
                    tvFlowUnitsBlowdown.setText(getString(R.string.lpm_short_str));
                } else if (wordsConfig[0].equals(getString(R.string.gph_str))) {
                    tvFlowUnitsBlowdown.setText(getString(R.string.gph_short_str));
                }
            } else {
                // setPurgeGraph runs first because it writes the flow value into the same text
                // view; writing OFF afterwards replaces it. The graph keeps scrolling while the
                // flow is off.
                setPurgeGraph();
                tvSpeedOfFlowBlowdown.setText(getString(R.string.OFF_str));
                tvFlowUnitsBlowdown.setText("");
            }
        } else {
            // In error, setPurgeGraph is not called, so the graph stops scrolling and this red
            // background stays until a later good frame, where setPurgeGraph sets it back to
            // white.
            tvSpeedOfFlowBlowdown.setText(getString(R.string.error_str));
            tvSpeedOfFlowBlowdown.setBackgroundColor(getColor(R.color.red));
            tvFlowUnitsBlowdown.setText("");
            soundCounterFlow++;
            if (soundCounterFlow == 5) {
                playErrorMusic();
                soundCounterFlow = 0;
            }
        }
        if ((gfmWorkData.flag_Error_State & 0x48) == 0) {
            // Bit 0 of modbusData_0B_0100_0Byte selects between the reading and the initialization
            // text. Within the reading, bit 1 chooses a yellow highlight instead of white.
            if ((gfmWorkData.modbusData_0B_0100_0Byte & 0x01) != 0) {
                if ((gfmWorkData.modbusData_0B_0100_0Byte & 0x02) != 0) {
                    tvLeakBlowdown.setBackgroundColor(getColor(R.color.yellow));
                    tvCH4LeakBlowdown.setBackgroundColor(getColor(R.color.yellow));
                } else {
                    tvLeakBlowdown.setBackgroundColor(getColor(R.color.white));
                    tvMCPLBlowdown.setBackgroundColor(getColor(R.color.white));
                    tvCH4LeakBlowdown.setBackgroundColor(getColor(R.color.white));
                }
                tvLeakBlowdown.setText("---");
                // String.format uses the default locale, so 1.234 shows as "1.23" with that
                // locale's decimal separator.
                tvCH4LeakBlowdown.setText(String.format("%1$.2f", gfmWorkData.concentrationCH4_0BDouble));
                tvCH4LeakUnitsBlowdown.setText(getString(R.string.percent));
            } else {
                tvLeakBlowdown.setText(getString(R.string.initialization_str));
                tvLeakBlowdown.setBackgroundColor(getColor(R.color.white));
                tvCH4LeakBlowdown.setText(getString(R.string.initialization_str));
                tvCH4LeakBlowdown.setBackgroundColor(getColor(R.color.white));
                tvLeakUnitsBlowdown.setText("");
                tvCH4LeakUnitsBlowdown.setText("");
            }
            if ((gfmWorkData.modbusData_0B_0200_0Byte & 0x01) != 0) {
                tvO2LeakBlowdown.setText(String.format("%1$.2f", gfmWorkData.concentrationO2_0BDouble));
                tvO2LeakBlowdown.setBackgroundColor(getColor(R.color.white));
                tvO2LeakUnitsBlowdown.setText(getString(R.string.percent));
            } else {
                tvO2LeakBlowdown.setText(getString(R.string.initialization_str));
                tvO2LeakBlowdown.setBackgroundColor(getColor(R.color.white));
                tvO2LeakUnitsBlowdown.setText("");
            }
            if ((gfmWorkData.modbusData_0B_0300_0Byte & 0x01) != 0) {
                tvMCPLBlowdown.setBackgroundColor(getColor(R.color.white));
                // The pump value is divided by 2.55 and rounded: 255 gives 100, and 128 gives
                // 50.196, which rounds to 50.
                tvMCPLBlowdown.setText(String.valueOf(Math.round(gfmWorkData.leakPump / 2.55)));
                tvMCPLUnitsBlowdown.setText(getString(R.string.percent));
            } else {
                tvMCPLBlowdown.setBackgroundColor(getColor(R.color.white));
                tvMCPLBlowdown.setText(getString(R.string.OFF_str));
                tvMCPLUnitsBlowdown.setText("");
            }
        } else {
            tvLeakBlowdown.setText(getString(R.string.error_str));
            tvLeakBlowdown.setBackgroundColor(getColor(R.color.red));
            tvMCPLBlowdown.setText(getString(R.string.error_str));
            tvMCPLBlowdown.setBackgroundColor(getColor(R.color.red));
            tvO2LeakBlowdown.setText(getString(R.string.error_str));
            tvO2LeakBlowdown.setBackgroundColor(getColor(R.color.red));
            tvCH4LeakBlowdown.setText(getString(R.string.error_str));
            tvCH4LeakBlowdown.setBackgroundColor(getColor(R.color.red));
            tvLeakUnitsBlowdown.setText("");
            tvMCPLUnitsBlowdown.setText("");
            tvO2LeakUnitsBlowdown.setText("");
            tvCH4LeakUnitsBlowdown.setText("");
            soundCounterLeak++;
            if (soundCounterLeak == 5) {
                playErrorMusic();
                soundCounterLeak = 0;
            }
        }
        // The back block mirrors the leak block, using the 2B fields, backPump and error mask
        // 0x24.
        if ((gfmWorkData.flag_Error_State & 0x24) == 0) {
            if ((gfmWorkData.modbusData_2B_0100_0Byte & 0x01) != 0) {
                if ((gfmWorkData.modbusData_2B_0100_0Byte & 0x02) != 0) {
                    tvBackBlowdown.setBackgroundColor(getColor(R.color.yellow));
                    tvCH4BackBlowdown.setBackgroundColor(getColor(R.color.yellow));
                } else {
                    tvBackBlowdown.setBackgroundColor(getColor(R.color.white));
                    tvBCPLBlowdown.setBackgroundColor(getColor(R.color.white));
                    tvCH4BackBlowdown.setBackgroundColor(getColor(R.color.white));
                }
                tvBackBlowdown.setText("---");
                tvCH4BackBlowdown.setText(String.format("%1$.2f", gfmWorkData.concentrationCH4_2BDouble));
                tvCH4BackUnitsBlowdown.setText(getString(R.string.percent));
            } else {
                tvBackBlowdown.setText(getString(R.string.initialization_str));
                tvBackBlowdown.setBackgroundColor(getColor(R.color.white));
                tvCH4BackBlowdown.setText(getString(R.string.initialization_str));
                tvCH4BackBlowdown.setBackgroundColor(getColor(R.color.white));
                tvBackUnitsBlowdown.setText("");
                tvCH4BackUnitsBlowdown.setText("");
            }
            if ((gfmWorkData.modbusData_2B_0200_0Byte & 0x01) != 0) {
                tvO2BackBlowdown.setText(String.format("%1$.2f", gfmWorkData.concentrationO2_2BDouble));
                tvO2BackBlowdown.setBackgroundColor(getColor(R.color.white));
                tvO2BackUnitsBlowdown.setText(getString(R.string.percent));
            } else {
                tvO2BackBlowdown.setText(getString(R.string.initialization_str));
                tvO2BackBlowdown.setBackgroundColor(getColor(R.color.white));
                tvO2BackUnitsBlowdown.setText("");
            }
            if ((gfmWorkData.modbusData_2B_0300_0Byte & 0x01) != 0) {
                tvBCPLBlowdown.setBackgroundColor(getColor(R.color.white));
                // Uses the same 2.55 scaling as the leak pump, so a backPump of 51 shows as 20.
                tvBCPLBlowdown.setText(String.valueOf(Math.round(gfmWorkData.backPump / 2.55)));
                tvBCPLUnitsBlowdown.setText(getString(R.string.percent));
            } else {
                tvBCPLBlowdown.setBackgroundColor(getColor(R.color.white));
                tvBCPLBlowdown.setText(getString(R.string.OFF_str));
                tvBCPLUnitsBlowdown.setText("");
            }
        } else {
            tvBackBlowdown.setText(getString(R.string.error_str));
            tvBackBlowdown.setBackgroundColor(getColor(R.color.red));
            tvBCPLBlowdown.setText(getString(R.string.error_str));
            tvBCPLBlowdown.setBackgroundColor(getColor(R.color.red));
            tvO2BackBlowdown.setText(getString(R.string.error_str));
            tvO2BackBlowdown.setBackgroundColor(getColor(R.color.red));
            tvCH4BackBlowdown.setText(getString(R.string.error_str));
            tvCH4BackBlowdown.setBackgroundColor(getColor(R.color.red));
            tvBackUnitsBlowdown.setText("");
            tvBCPLUnitsBlowdown.setText("");
            tvO2BackUnitsBlowdown.setText("");
            tvCH4BackUnitsBlowdown.setText("");
            soundCounterBack++;
            if (soundCounterBack == 5) {
                playErrorMusic();
                soundCounterBack = 0;
            }
        }
    }

    /**
     * Every branch takes the same steps: shift the window left by one, append the new sample,
     * rebuild the points, reset the series, and then choose the Y maximum from the highest value
     * in the window. Only the cfm branch scales the value.
     */
    public void setPurgeGraph () {
        tvSpeedOfFlowBlowdown.setBackgroundColor(getColor(R.color.white));
        if (wordsConfig[0].equals(getString(R.string.lpm_str))) {
            tvSpeedOfFlowBlowdown.setText(String.valueOf(gfmWorkData.speedOfFlow));
            // System.arraycopy handles the overlapping source and target as if through a temporary
            // copy, so [a, b, …, z] becomes [b, …, z, z] before the last slot is overwritten with
            // the new sample.
            System.arraycopy(yArrFlowBlowdown, 1, yArrFlowBlowdown, 0, yArrFlowBlowdown.length - 1);
            yArrFlowBlowdown[yArrFlowBlowdown.length - 1] = gfmWorkData.speedOfFlow;
            for (int i = 0; i < xArrFlowBlowdown.length; i++) {
                valuesSpeedOfFlowBlowdown[i] = new DataPoint(i, yArrFlowBlowdown[i]);
            }
            seriesSpeedOfFlowBlowdown.resetData(valuesSpeedOfFlowBlowdown);
            // The maximum is an int, and each higher sample is cut toward zero. Starting at -100
            // means an all-zero window gives 0 and a bound of 250. A sample of 260.7 counts as
            // 260, which is above 250 and gives a bound of 300. The bound drops back to 250 once
            // that sample leaves the 150-sample window.
            Integer max = -100;
            for (double res: yArrFlowBlowdown) {
                if (max < res) {
                    max = (int) res;
                }
            }
            if (max > 250) {
                graphSpeedOfFlowBlowdown.getViewport().setMaxY(300.0);
            } else {
                graphSpeedOfFlowBlowdown.getViewport().setMaxY(250.0);
            }
        } else if (wordsConfig[0].equals(getString(R.string.cfm_str))) {
            // The cfm value is speedOfFlow times 0.035315; for example, 100 gives 3.5315, shown as
            // "3.53". The same scaled value is plotted.
            double speedOfFlowDoubl = gfmWorkData.speedOfFlow * 0.035315;
            Log.d("speedOfFlow: ", String.valueOf(gfmWorkData.speedOfFlow));
            Log.d("speedOfFlowDoubl: ", String.valueOf(speedOfFlowDoubl));
            tvSpeedOfFlowBlowdown.setText(String.format("%1$.2f", speedOfFlowDoubl));
            System.arraycopy(yArrFlowBlowdown, 1, yArrFlowBlowdown, 0, yArrFlowBlowdown.length - 1);
            yArrFlowBlowdown[yArrFlowBlowdown.length - 1] = gfmWorkData.speedOfFlow * 0.035315;
            for (int i = 0; i < xArrFlowBlowdown.length; i++) {
                valuesSpeedOfFlowBlowdown[i] = new DataPoint(i, yArrFlowBlowdown[i]);
            }
            seriesSpeedOfFlowBlowdown.resetData(valuesSpeedOfFlowBlowdown);
            Integer max = -100;
            for (double res: yArrFlowBlowdown) {
                if (max < res) {
                    max = (int) res;
                }
            }
            // Because the maximum is truncated to an int, a window high of 8.9 counts as 8 and
            // keeps the 8.9 bound. The bound switches to 10.7 only once a sample of 9.0 or more is
            // in the window.
            if (max > 8.5) {
                graphSpeedOfFlowBlowdown.getViewport().setMaxY(10.7);
            } else {
                graphSpeedOfFlowBlowdown.getViewport().setMaxY(8.9);
            }
        } else if (wordsConfig[0].equals(getString(R.string.gph_str))) {
            // The gph branch shows and plots the raw value and uses the same 250 and 300 bounds as
            // lpm.
            tvSpeedOfFlowBlowdown.setText(String.valueOf(gfmWorkData.speedOfFlow));
            System.arraycopy(yArrFlowBlowdown, 1, yArrFlowBlowdown, 0, yArrFlowBlowdown.length - 1);
            yArrFlowBlowdown[yArrFlowBlowdown.length - 1] = gfmWorkData.speedOfFlow;
            for (int i = 0; i < xArrFlowBlowdown.length; i++) {
                valuesSpeedOfFlowBlowdown[i] = new DataPoint(i, yArrFlowBlowdown[i]);
            }
            seriesSpeedOfFlowBlowdown.resetData(valuesSpeedOfFlowBlowdown);
            Integer max = -100;
            for (double res: yArrFlowBlowdown) {
                if (max < res) {
                    max = (int) res;
                }
            }
            if (max > 250) {
                graphSpeedOfFlowBlowdown.getViewport().setMaxY(300.0);
            } else {
                graphSpeedOfFlowBlowdown.getViewport().setMaxY(250.0);
            }
        }
    }

    /**
     * Both correction buttons start disabled; the start handler enables them. This sets the unit
     * label and a starting Y maximum for each unit, which the first setPurgeGraph call then
     * replaces.
     */
    public void configUI() {
        CH4_0_Btn.setEnabled(false);
        O2_21_Btn.setEnabled(false);
        if (wordsConfig[0].equals(getString(R.string.cfm_str))) {
            tvFlowUnitsBlowdown.setText(getString(R.string.cfm_short_str));
            graphSpeedOfFlowBlowdown.getViewport().setMaxY(8.5);
        } else if (wordsConfig[0].equals(getString(R.string.lpm_str))) {
            tvFlowUnitsBlowdown.setText(getString(R.string.lpm_short_str));
            graphSpeedOfFlowBlowdown.getViewport().setMaxY(250.0);
        } else if (wordsConfig[0].equals(getString(R.string.gph_str))) {
            tvFlowUnitsBlowdown.setText(getString(R.string.gph_short_str));
            graphSpeedOfFlowBlowdown.getViewport().setMaxY(10.7);
        }
    }

    public void playErrorMusic() {
        // Each call starts a new thread that calls start on the one shared player created in
        // onCreate.
        Thread mediaPlayerThread = new Thread(() -> mediaPlayer.start());
        mediaPlayerThread.start();
    }

    public void onClickBtnStartBlowdown(View view) {
        // A start while the count-up timer is running does nothing, so repeated taps cannot send a
        // second start sequence.
        if (timer == null) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, 5));
            CH4_0_Btn.setEnabled(true);
            O2_21_Btn.setEnabled(true);
            // In automatic mode, a 0x32 frame with bytes 4 to 9 zero goes out before the 0x31
            // start frame.
            if (flagAutomaticPurge) {
                byte[] blowdownSetParam = new byte[16];
                blowdownSetParam[0] = (byte) 0xbb;
                blowdownSetParam[1] = (byte) 0x75;
                blowdownSetParam[2] = (byte) 0x01;
                blowdownSetParam[3] = (byte) 0x32;
                blowdownSetParam[4] = 0x00;
                blowdownSetParam[5] = 0x00;
                blowdownSetParam[6] = 0x00;
                blowdownSetParam[7] = 0x00;
                blowdownSetParam[8] = 0x00;
                blowdownSetParam[9] = 0x00;
                // XOR is called while bytes 14 and 15 still hold the zero from array creation.
                // Bytes 10 to 13 are never written, so they also stay zero.
                blowdownSetParam[14] = gfmWorkData.XOR(blowdownSetParam);
                blowdownSetParam[15] = (byte) 0xee;
                Intent intentSetBlowdownParam = new Intent("send-on-click-data-event");
                intentSetBlowdownParam.putExtra("command", blowdownSetParam);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentSetBlowdownParam);
            }
            // The start frame is command 0x31 with bytes 8 and 9 set to 0xD0 and 0x07; the reset
            // handler sends the same frame.
            byte[] startBlowdown = new byte[16];
            startBlowdown[0] = (byte) 0xbb;
            startBlowdown[1] = (byte) 0x75;
            startBlowdown[2] = (byte) 0x01;
            startBlowdown[3] = (byte) 0x31;
            startBlowdown[4] = 0x00;
            startBlowdown[5] = 0x00;
            startBlowdown[6] = 0x00;
            startBlowdown[7] = 0x00;
            startBlowdown[8] = (byte) 0xD0;
            startBlowdown[9] = 0x07;
            startBlowdown[14] = gfmWorkData.XOR(startBlowdown);
            startBlowdown[15] = (byte) 0xee;
            Intent intentStartBlowdown = new Intent("send-on-click-data-event");
            intentStartBlowdown.putExtra("command", startBlowdown);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentStartBlowdown);
            // onTick splits the seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5,
            // shown as "01:02:05". The "00" pattern sets only a minimum width, so 100 hours shows
            // as "100".
            timer = new CountUpTimer(864000000L) {
                @Override
                public void onTick(int second) {
                    NumberFormat f = new DecimalFormat("00");
                    long hour = second / 3600;
                    long min = (second % 3600) / 60;
                    long sec = second % 60;
                    String value = f.format(hour) + ":" + f.format(min) + ":" + f.format(sec);
                    tvTimePassedBlowdown.setText(value);
                }
            };
            timer.start();
            tvTimePassedBlowdown.setVisibility(View.VISIBLE);
            // The service is set to "RUNNING" only after the frames are sent and the timer has
            // started.
            gfmWriteSdFullService.setActive("RUNNING");
        }
    }

    /**
     * stopBlowdown sends the stop frames. The count-up timer is then cleared so start can run
     * again, and any reset task in progress is cancelled.
     */
    public void onClickBtnStopBlowdown(View view) {
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));
        CH4_0_Btn.setEnabled(false);
        O2_21_Btn.setEnabled(false);
        stopBlowdown();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mMyTimerTaskPurgeReset.cancel();
        }
    }

    /**
     * Used by the stop button and by the reset receiver when progress reaches 100. The frame order
     * is the reverse of start: a 0x32 frame with bytes 4 to 9 zero is always sent, then, only in
     * automatic mode, a 0x31 frame whose bytes 8 and 9 are 0x78 and 0x00 instead of the start
     * values 0xD0 and 0x07.
     */
    public void stopBlowdown() {
        progressBar2.setVisibility(View.GONE);
        byte[] setParamBlowdownForStop = new byte[16];
        setParamBlowdownForStop[0] = (byte) 0xbb;
        setParamBlowdownForStop[1] = (byte) 0x75;
        setParamBlowdownForStop[2] = (byte) 0x01;
        setParamBlowdownForStop[3] = (byte) 0x32;
        setParamBlowdownForStop[4] = 0x00;
        setParamBlowdownForStop[5] = 0x00;
        setParamBlowdownForStop[6] = 0x00;
        setParamBlowdownForStop[7] = 0x00;
        setParamBlowdownForStop[8] = 0x00;
        setParamBlowdownForStop[9] = 0x00;
        setParamBlowdownForStop[14] = gfmWorkData.XOR(setParamBlowdownForStop);
        setParamBlowdownForStop[15] = (byte) 0xee;
        Intent intentSetParamBlowdownForStop = new Intent("send-on-click-data-event");
        intentSetParamBlowdownForStop.putExtra("command", setParamBlowdownForStop);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentSetParamBlowdownForStop);
        if (flagAutomaticPurge) {
            byte[] blowdownSetParamOff = new byte[16];
            blowdownSetParamOff[0] = (byte) 0xbb;
            blowdownSetParamOff[1] = (byte) 0x75;
            blowdownSetParamOff[2] = (byte) 0x01;
            blowdownSetParamOff[3] = (byte) 0x31;
            blowdownSetParamOff[4] = 0x00;
            blowdownSetParamOff[5] = 0x00;
            blowdownSetParamOff[6] = 0x00;
            blowdownSetParamOff[7] = 0x00;
            blowdownSetParamOff[8] = (byte) 0x78;
            blowdownSetParamOff[9] = (byte) 0x00;
            blowdownSetParamOff[14] = gfmWorkData.XOR(blowdownSetParamOff);
            blowdownSetParamOff[15] = (byte) 0xee;
            Intent intentSetBlowdownParamOff = new Intent("send-on-click-data-event");
            intentSetBlowdownParamOff.putExtra("command", blowdownSetParamOff);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentSetBlowdownParamOff);
        }
        gfmWriteSdFullService.setActive("STOPPED");
    }

    /**
     * Sends the same optional 0x32 frame and 0x31 start frame as the start handler, then two 0x36
     * frames that differ only in byte 4 (0x0b, then 0x2b), each with byte 8 set to 0x01. After
     * that, it sets the service to "RUNNING" and starts the periodic task. The count-up timer is
     * left alone, so the start button still works afterwards.
     */
    public void onClickResetToZero(View view) {
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));
        CH4_0_Btn.setEnabled(false);
        O2_21_Btn.setEnabled(false);
        progressBar2.setVisibility(View.VISIBLE);
        tvTimePassedBlowdown.setVisibility(View.VISIBLE);
        float percentageProgress = 0.0f;
        // Math.round(0.0f) is 0, so the text starts at the progress label followed by " 0 %".
        String percentDoneStr = getString(R.string.percent_done_str) + " " + Math.round(percentageProgress) + " %";
        tvTimePassedBlowdown.setText(percentDoneStr);
        if (flagAutomaticPurge) {
            byte[] setParamBlowdownForStart = new byte[16];
            setParamBlowdownForStart[0] = (byte) 0xbb;
            setParamBlowdownForStart[1] = (byte) 0x75;
            setParamBlowdownForStart[2] = (byte) 0x01;
            setParamBlowdownForStart[3] = (byte) 0x32;
            setParamBlowdownForStart[4] = 0x00;
            setParamBlowdownForStart[5] = 0x00;
            setParamBlowdownForStart[6] = 0x00;
            setParamBlowdownForStart[7] = 0x00;
            setParamBlowdownForStart[8] = 0x00;
            setParamBlowdownForStart[9] = 0x00;
            setParamBlowdownForStart[14] = gfmWorkData.XOR(setParamBlowdownForStart);
            setParamBlowdownForStart[15] = (byte) 0xee;
            Intent intentSetParamBlowdownForStart = new Intent("send-on-click-data-event");
            intentSetParamBlowdownForStart.putExtra("command", setParamBlowdownForStart);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentSetParamBlowdownForStart);
        }
        byte[] startBlowdown = new byte[16];
        startBlowdown[0] = (byte) 0xbb;
        startBlowdown[1] = (byte) 0x75;
        startBlowdown[2] = (byte) 0x01;
        startBlowdown[3] = (byte) 0x31;
        startBlowdown[4] = 0x00;
        startBlowdown[5] = 0x00;
        startBlowdown[6] = 0x00;
        startBlowdown[7] = 0x00;
        startBlowdown[8] = (byte) 0xD0;
        startBlowdown[9] = 0x07;
        startBlowdown[14] = gfmWorkData.XOR(startBlowdown);
        startBlowdown[15] = (byte) 0xee;
        Intent intentStartBlowdown = new Intent("send-on-click-data-event");
        intentStartBlowdown.putExtra("command", startBlowdown);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentStartBlowdown);
        byte[] paramSetZeroLeak = new byte[16];
        paramSetZeroLeak[0] = (byte) 0xbb;
        paramSetZeroLeak[1] = (byte) 0x75;
        paramSetZeroLeak[2] = (byte) 0x01;
        paramSetZeroLeak[3] = (byte) 0x36;
        paramSetZeroLeak[4] = (byte) 0x0b;
        paramSetZeroLeak[5] = 0x00;
        paramSetZeroLeak[6] = 0x07;
        paramSetZeroLeak[7] = 0x00;
        paramSetZeroLeak[8] = 0x01;
        paramSetZeroLeak[9] = 0x00;
        paramSetZeroLeak[10] = 0x00;
        paramSetZeroLeak[11] = 0x00;
        paramSetZeroLeak[14] = gfmWorkData.XOR(paramSetZeroLeak);
        paramSetZeroLeak[15] = (byte) 0xee;
        Intent intentParamSetZeroLeak = new Intent("send-on-click-data-event");
        intentParamSetZeroLeak.putExtra("command", paramSetZeroLeak);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentParamSetZeroLeak);
        byte[] paramSetZeroBack = new byte[16];
        paramSetZeroBack[0] = (byte) 0xbb;
        paramSetZeroBack[1] = (byte) 0x75;
        paramSetZeroBack[2] = (byte) 0x01;
        paramSetZeroBack[3] = (byte) 0x36;
        paramSetZeroBack[4] = (byte) 0x2b;
        paramSetZeroBack[5] = 0x00;
        paramSetZeroBack[6] = 0x07;
        paramSetZeroBack[7] = 0x00;
        paramSetZeroBack[8] = 0x01;
        paramSetZeroBack[9] = 0x00;
        paramSetZeroBack[10] = 0x00;
        paramSetZeroBack[11] = 0x00;
        paramSetZeroBack[14] = gfmWorkData.XOR(paramSetZeroBack);
        paramSetZeroBack[15] = (byte) 0xee;
        Intent intentParamSetZeroBack = new Intent("send-on-click-data-event");
        intentParamSetZeroBack.putExtra("command", paramSetZeroBack);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentParamSetZeroBack);
        gfmWriteSdFullService.setActive("RUNNING");
        // A new Timer is created for each reset because a cancelled java.util.Timer cannot
        // schedule again; the one of an earlier reset is cancelled first. The first run is after
        // 100 ms, then every 1000 ms.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mMyTimerTaskPurgeReset = new MyTimerTaskPurgeReset(getApplicationContext());
        mTimer.schedule(mMyTimerTaskPurgeReset, 100, 1000);
    }

    /**
     * A broadcast without a "counter" extra defaults to 100 and so ends the reset. At 100, the
     * stop frames go out through stopBlowdown and the Timer and task are cancelled. Any other
     * value only updates the percentage text, for example 40 shows the label followed by " 40 %".
     */
    private final BroadcastReceiver mMessageReceiverPurgeReset = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int counter = intent.getIntExtra("counter", 100);
            String percentDoneStr;
            if (counter == 100) {
                percentDoneStr = getString(R.string.percent_done_str) + " " + counter + " %";
                tvTimePassedBlowdown.setText(percentDoneStr);
                stopBlowdown();
                mTimer.cancel();
                mMyTimerTaskPurgeReset.cancel();
            } else {
                percentDoneStr = getString(R.string.percent_done_str) + " " + counter + " %";
                tvTimePassedBlowdown.setText(percentDoneStr);
            }
        }
    };

    /**
     * Checks each channel on its own, and a reading of exactly 0.2 still passes. A channel at or
     * below 0.2 has its current reading stored as its correction. If either channel is above 0.2,
     * the error dialog appears. For example, leak 0.15 and back 0.3 stores 0.15 for leak, leaves
     * back unchanged and shows the dialog.
     */
    public void onClickBtnCH4_0(View view) {
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));
        boolean flagFailed = false;
        if (gfmWorkData.concentrationCH4_0BDouble > 0.2) {
            flagFailed = true;
        } else {
            gfmWorkData.setCorrectionLeakCH4(gfmWorkData.concentrationCH4_0BDouble);
        }
        if (gfmWorkData.concentrationCH4_2BDouble > 0.2) {
            flagFailed = true;
        } else {
            gfmWorkData.setCorrectionBackCH4(gfmWorkData.concentrationCH4_2BDouble);
        }
        if (flagFailed) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Error");
            dialog.setMessage("You cannot perform a software correction. Please calibrate");
            dialog.setPositiveButton("OK", (dialog1, which) -> dialog1.dismiss());
            dialog.create().show();
        }
    }

    /**
     * Sends two 0x36 frames laid out like the reset frames but with byte 8 set to 0x00 and byte 9
     * to 0x85; byte 4 is 0x0b in the first and 0x2b in the second. Nothing local changes, and the
     * service state is not touched.
     */
    public void onClickBtnO2_21(View view) {
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));
        byte[] paramSetZeroO2Leak = new byte[16];
        paramSetZeroO2Leak[0] = (byte) 0xbb;
        paramSetZeroO2Leak[1] = (byte) 0x75;
        paramSetZeroO2Leak[2] = (byte) 0x01;
        paramSetZeroO2Leak[3] = (byte) 0x36;
        paramSetZeroO2Leak[4] = (byte) 0x0b;
        paramSetZeroO2Leak[5] = 0x00;
        paramSetZeroO2Leak[6] = 0x07;
        paramSetZeroO2Leak[7] = 0x00;
        paramSetZeroO2Leak[8] = 0x00;
        paramSetZeroO2Leak[9] = (byte) 0x85;
        paramSetZeroO2Leak[10] = 0x00;
        paramSetZeroO2Leak[11] = 0x00;
        paramSetZeroO2Leak[14] = gfmWorkData.XOR(paramSetZeroO2Leak);
        paramSetZeroO2Leak[15] = (byte) 0xee;
        Intent intentParamSetZeroO2Leak = new Intent("send-on-click-data-event");
        intentParamSetZeroO2Leak.putExtra("command", paramSetZeroO2Leak);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentParamSetZeroO2Leak);
        byte[] paramSetZeroO2Back = new byte[16];
        paramSetZeroO2Back[0] = (byte) 0xbb;
        paramSetZeroO2Back[1] = (byte) 0x75;
        paramSetZeroO2Back[2] = (byte) 0x01;
        paramSetZeroO2Back[3] = (byte) 0x36;
        paramSetZeroO2Back[4] = (byte) 0x2b;
        paramSetZeroO2Back[5] = 0x00;
        paramSetZeroO2Back[6] = 0x07;
        paramSetZeroO2Back[7] = 0x00;
        paramSetZeroO2Back[8] = 0x00;
        paramSetZeroO2Back[9] = (byte) 0x85;
        paramSetZeroO2Back[10] = 0x00;
        paramSetZeroO2Back[11] = 0x00;
        paramSetZeroO2Back[14] = gfmWorkData.XOR(paramSetZeroO2Back);
        paramSetZeroO2Back[15] = (byte) 0xee;
        Intent intentParamSetZeroO2Back = new Intent("send-on-click-data-event");
        intentParamSetZeroO2Back.putExtra("command", paramSetZeroO2Back);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentParamSetZeroO2Back);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed starts finishing the activity, but the rest of this method still
        // runs in the same call. It sends the same frame pair as stopBlowdown, with the 0x32 frame
        // always and the 0x31 frame only in automatic mode, but does not hide the progress bar.
        super.onBackPressed();
        byte[] blowdownSetParam = new byte[16];
        blowdownSetParam[0] = (byte) 0xbb;
        blowdownSetParam[1] = (byte) 0x75;
        blowdownSetParam[2] = (byte) 0x01;
        blowdownSetParam[3] = (byte) 0x32;
        blowdownSetParam[4] = 0x00;
        blowdownSetParam[5] = 0x00;
        blowdownSetParam[6] = 0x00;
        blowdownSetParam[7] = 0x00;
        blowdownSetParam[8] = 0x00;
        blowdownSetParam[9] = 0x00;
        blowdownSetParam[14] = gfmWorkData.XOR(blowdownSetParam);
        blowdownSetParam[15] = (byte) 0xee;
        Intent intentSetBlowdownParam = new Intent("send-on-click-data-event");
        intentSetBlowdownParam.putExtra("command", blowdownSetParam);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentSetBlowdownParam);
        if (flagAutomaticPurge) {
            byte[] blowdownSetParamOff = new byte[16];
            blowdownSetParamOff[0] = (byte) 0xbb;
            blowdownSetParamOff[1] = (byte) 0x75;
            blowdownSetParamOff[2] = (byte) 0x01;
            blowdownSetParamOff[3] = (byte) 0x31;
            blowdownSetParamOff[4] = 0x00;
            blowdownSetParamOff[5] = 0x00;
            blowdownSetParamOff[6] = 0x00;
            blowdownSetParamOff[7] = 0x00;
            blowdownSetParamOff[8] = (byte) 0x78;
            blowdownSetParamOff[9] = (byte) 0x00;
            blowdownSetParamOff[14] = gfmWorkData.XOR(blowdownSetParamOff);
            blowdownSetParamOff[15] = (byte) 0xee;
            Intent intentSetBlowdownParamOff = new Intent("send-on-click-data-event");
            intentSetBlowdownParamOff.putExtra("command", blowdownSetParamOff);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentSetBlowdownParamOff);
        }
        // The flag-0 bind connects only to a running service, so the field may still be null.
        if (gfmWriteSdFullService != null) {
            gfmWriteSdFullService.setActive("STOPPED");
        }
        // Both timers are stopped here so their ticks do not keep running after the screen is
        // left.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mMyTimerTaskPurgeReset.cancel();
        }
    }

}
