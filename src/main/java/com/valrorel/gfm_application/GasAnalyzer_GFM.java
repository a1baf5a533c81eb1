/*
 * Displays a live CH4 reading from the GFM device and lets the user start and stop it. onCreate
 * loads two config files from the user-picked folder and builds a GFM_workData from the main
 * config. It also subscribes to two local broadcasts and binds the SD-writing service. Each
 * "send-data-event" broadcast feeds the raw value into gfmWorkData and repaints through setData.
 * The On and Off handlers send command frames as "send-on-click-data-event" broadcasts and switch
 * the service between RUNNING and STOPPED, with the timer field serving as the on/off state shared
 * by the click handlers, the back key and onDestroy.
 */
package com.valrorel.gfm_application;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Gas analyzer: On starts the concentration reading with the frame Test_GFM starts its check with
 * (byte 3 = 0x33), Off and back stop it with 0x34. Each frame shows the battery and the CH4
 * concentration of the leak channel.
 */
public class GasAnalyzer_GFM extends AppCompatActivity {

    private static final String TAG = "DEBUG_LIST_VIEW";

    TextView tvBatteryGasAnalyzer, tvDataGasConcentrationGasAnalyzer, tvPercentGasAnalyzer, tvTimePassedGasAnalyzer;

    GFM_workData gfmWorkData;
    ConfigFile_1 configFile_1;
    /**
     * Entries 3, 4 and 5 of the main config feed GFM_workData's constructor.
     */
    String[] wordsConfig;
    GlobalConfigFileGFM globalConfigFileGFM;
    String[] globalConfigArr;
    /**
     * Taken from entry 4 of the global config; Boolean.parseBoolean yields true only for "true" in
     * any letter case, anything else leaves purge off.
     */
    boolean flagAutomaticPurge = false;

    /**
     * Non-null exactly while the reading is on.
     */
    CountUpTimer timer;

    /**
     * Stays null until onServiceConnected runs, so every use below checks for null first.
     */
    GFMWriteSdFullService gfmWriteSdFullService;
    ServiceConnection serviceConnectionWriteSd;

    String deviceSerialNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gas_analyzer_gfm);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // getStringExtra returns null when the caller put no serial number.
        deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
        // Replaces the default handler for uncaught exceptions on all threads of the process.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, deviceSerialNumber));

        WorkWithFiles workWithFiles = new WorkWithFiles();
        SharedPreferences prefs = getSharedPreferences("app_data", Context.MODE_PRIVATE);
        // Requires a tree URI already stored under selected_folder_uri; both config paths below
        // are searched inside that tree.
        DocumentFile rootDir = DocumentFile.fromTreeUri(this, Uri.parse(prefs.getString("selected_folder_uri", null)));
        ContentResolver resolver = getContentResolver();

        DocumentFile fileConfig = workWithFiles.findFile(rootDir, "GFM 2.0", "files", "configs", "configMainGFM", "config.txt");
        DocumentFile fileGlobalConfigGFM = workWithFiles.findFile(rootDir, "GFM 2.0", "files", "configs", "globalConfigGFM", "config.txt");
        // Either file missing ends the activity before any view, receiver or binding is set up.
        if (fileConfig == null || !fileConfig.exists() || fileGlobalConfigGFM == null || !fileGlobalConfigGFM.exists()) {
            finish();
            return;
        }
        configFile_1 = new ConfigFile_1(fileConfig, resolver);
        wordsConfig = configFile_1.readConfigFile();
        globalConfigFileGFM = new GlobalConfigFileGFM(fileGlobalConfigGFM, resolver);
        globalConfigArr = globalConfigFileGFM.readConfigFile();
        flagAutomaticPurge = Boolean.parseBoolean(globalConfigArr[4]);

        tvBatteryGasAnalyzer = findViewById(R.id.textViewBatteryGasAnalyzer);
        tvDataGasConcentrationGasAnalyzer = findViewById(R.id.textViewDataGasConcentrationGasAnalyzer);
        tvPercentGasAnalyzer = findViewById(R.id.textViewPercentGasAnalyzer);
        tvTimePassedGasAnalyzer = findViewById(R.id.textViewTimePassedGasAnalyzer);

        // Config entries are parsed as int, double and boolean in that order; a non-numeric entry
        // 3 or 4 throws NumberFormatException.
        gfmWorkData = new GFM_workData(Integer.parseInt(wordsConfig[3]), Double.parseDouble(wordsConfig[4]), Boolean.parseBoolean(wordsConfig[5]));

        // Both receivers are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverCloseActivity, new IntentFilter("event-close-activity"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGFMData, new IntentFilter("send-data-event"));

        serviceConnectionWriteSd = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                Log.d(TAG, "GasAnalyzer onServiceWriteSdConnected");
                // The cast requires the service's onBind to return its MyBinder3.
                gfmWriteSdFullService = ((GFMWriteSdFullService.MyBinder3) binder).getService();
                // The reading starts off, so each new connection tags the session and marks it
                // stopped.
                gfmWriteSdFullService.setTypeMesuaring("GAS ANALYZER");
                gfmWriteSdFullService.setActive("STOPPED");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                Log.d(TAG, "GasAnalyzer onServiceWriteSdDisconnected");
            }
        };
        // Flags 0: the binding connects only while Menu_GFM keeps the service running.
        bindService(new Intent(this, GFMWriteSdFullService.class), serviceConnectionWriteSd, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding is asynchronous, so the service may not be connected yet on the first resume.
        if (gfmWriteSdFullService != null) {
            gfmWriteSdFullService.setTypeMesuaring("GAS ANALYZER");
            gfmWriteSdFullService.setActive("STOPPED");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate returns early, before registering anything, when a config file is missing.
        if (serviceConnectionWriteSd == null) return;
        unbindService(serviceConnectionWriteSd);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCloseActivity);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGFMData);
        if (timer != null) {
            timer.cancel();
        }
    }

    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts on this action without the matching extra are ignored.
            if ("FINISH".equals(intent.getStringExtra("FINISH"))) {
                finish();
            }
        }
    };

    private final BroadcastReceiver mMessageReceiverGFMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // setData reads gfmWorkData's fields after setValue has taken in the new raw value.
            GFM_data gfmData = intent.getParcelableExtra("GFM_data");
            gfmWorkData.setValue(gfmData.value);
            setData();
        }
    };

    /**
     * Shows the leak channel as Test_GFM does: error on red for any bit of 0x48, the reading when
     * bit 0x01 of the status byte is set (yellow for bit 0x02), the initialization text otherwise.
     */
    public void setData() {
        tvBatteryGasAnalyzer.setText(String.valueOf(gfmWorkData.SOC_battery));

        // Example: flag_Error_State 0x08 shares a bit with 0x48 and shows the error; 0x04 does not
        // and falls through to the status byte.
        if ((gfmWorkData.flag_Error_State & 0x48) == 0) {
            if ((gfmWorkData.modbusData_0B_0100_0Byte & 0x01) != 0) {
                if ((gfmWorkData.modbusData_0B_0100_0Byte & 0x02) != 0) {
                    tvDataGasConcentrationGasAnalyzer.setBackgroundColor(getColor(R.color.yellow));
                } else {
                    tvDataGasConcentrationGasAnalyzer.setBackgroundColor(getColor(R.color.white));
                }
                // Two decimals, so 1.5 shows as "1.50"; String.format uses the default locale,
                // which may print a comma separator.
                tvDataGasConcentrationGasAnalyzer.setText(String.format("%1$.2f", gfmWorkData.concentrationCH4_0BDouble));
                tvPercentGasAnalyzer.setText(getString(R.string.percent));
            } else {
                tvDataGasConcentrationGasAnalyzer.setText(getString(R.string.initialization_str));
                tvDataGasConcentrationGasAnalyzer.setBackgroundColor(getColor(R.color.white));
                tvPercentGasAnalyzer.setText("");
            }
        } else {
            tvDataGasConcentrationGasAnalyzer.setText(getString(R.string.error_str));
            tvDataGasConcentrationGasAnalyzer.setBackgroundColor(getColor(R.color.red));
            tvPercentGasAnalyzer.setText("");
        }
    }

    public void onClickOnGasAnalyzer(View view) {
        // A press while a timer exists does nothing, so On cannot send a second start frame.
        if (timer == null) {
            sendCommand(0x33, 0);

            if (gfmWriteSdFullService != null) {
                gfmWriteSdFullService.setActive("RUNNING");
            }

            // 8640000 * 100 = 864000000, below Integer.MAX_VALUE, so the int product does not
            // overflow.
            timer = new CountUpTimer(8640000 * 100) {
                @Override
                public void onTick(int second) {
                    NumberFormat f = new DecimalFormat("00");
                    // Hours are not wrapped: 3725 shows as 01:02:05, and 360000 as 100:00:00.
                    tvTimePassedGasAnalyzer.setText(f.format(second / 3600) + ":" + f.format(second / 60 % 60) + ":" + f.format(second % 60));
                }
            };
            timer.start();

            // Once shown the view stays visible after stop, keeping the last elapsed time.
            tvTimePassedGasAnalyzer.setVisibility(View.VISIBLE);
        }
    }

    public void onClickOffGasAnalyzer(View view) {
        stopGasAnalyzer();
    }

    @Override
    public void onBackPressed() {
        // The stop frame is still sent after the activity starts finishing, even if the reading
        // was never on.
        super.onBackPressed();
        stopGasAnalyzer();
    }

    /**
     * The stop frame of Test_GFM (byte 3 = 0x34), then the purge frame (0x31, byte 8 = 0x78) when
     * automatic purge is on.
     */
    private void stopGasAnalyzer() {
        // Sent without checking the timer, so Off while stopped repeats the stop frame.
        sendCommand(0x34, 0);
        if (flagAutomaticPurge) {
            // The purge frame follows the stop frame in the same call.
            sendCommand(0x31, 0x78);
        }

        if (gfmWriteSdFullService != null) {
            gfmWriteSdFullService.setActive("STOPPED");
        }

        if (timer != null) {
            timer.cancel();
            // Clearing the field lets the next On press start a fresh timer.
            timer = null;
        }
    }

    /**
     * 16-byte frame BB 75 01 command 0 0 0 0 value8 0 ... XOR EE, sent through BluetoothService.
     */
    private void sendCommand(int command, int value8) {
        // Java zeroes a new array, so bytes 4 to 7 and 9 to 13 stay 0.
        byte[] bytes = new byte[16];
        bytes[0] = (byte) 0xBB;
        bytes[1] = (byte) 0x75;
        bytes[2] = (byte) 0x01;
        bytes[3] = (byte) command;
        bytes[8] = (byte) value8;
        // The checksum is computed while bytes 14 and 15 are still 0; the end marker is written
        // after it.
        bytes[14] = gfmWorkData.XOR(bytes);
        bytes[15] = (byte) 0xEE;

        // Whatever registers for this action does the actual sending; nothing here waits for a
        // reply.
        Intent intent = new Intent("send-on-click-data-event");
        intent.putExtra("command", bytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
