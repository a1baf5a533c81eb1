/*
 * Runs the laser-mode measurement screen. On creation it prepares every configuration file it
 * depends on, builds the GFM working data from the main GFM config, and starts and binds
 * LaserWriteSdFullService; a once-per-second MyTimerTaskWriteSdFullLaser is scheduled only after
 * the binding arrives. Data packets arriving as "send-data-event" local broadcasts are pushed into
 * gfmWorkData, and setData turns repeated error flags into an alarm sound. Device commands are
 * never written directly: 16-byte frames go out as "send-on-click-data-event" broadcasts, a purge
 * frame at start when the global config asks for it and a stop frame on back press. onDestroy then
 * releases the binding, timer, receivers and media player.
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
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;

public class Menu_GFM_Laser extends AppCompatActivity {

    private static final String TAG = "DEBUG_LIST_VIEW";

    ConfigFile_1 configFile_1;
    ConfigFile_3 configFile_3;
    Config_Laser config_laser;
    Config_Laser_2 config_laser_2;
    Config_Laser_3 config_laser_3;
    Config_Pressure config_pressure;

    GlobalConfigFileGFM globalConfigFileGFM;
    String[] globalConfigArr;

    //write sd vars
    LaserWriteSdFullService laserWriteSdFullService;
    ServiceConnection serviceConnectionWriteSd;

    MyTimerTaskWriteSdFullLaser myTimerTaskWriteSdFullLaser;
    Timer timerWriteSdFull;
    //write sd vars

    GFM_workData gfmWorkData;

    String[] wordsConfig;

    MediaPlayer mediaPlayer;

    /**
     * One counter for each error group in setData. Each counts flagged packets since the last
     * sound, and a packet without the flag leaves it unchanged rather than resetting it.
     */
    int soundCounterFlow = 0;
    int soundCounterLeak = 0;
    int soundCounterBack = 0;

    /**
     * Set from entry 4 of the global config. When true, onCreate broadcasts the purge frame once.
     */
    boolean flagAutomaticPurge = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu_gfm_laser);

        mediaPlayer = MediaPlayer.create(this, R.raw.sound2);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both receivers are registered before any early finish below, so the unconditional
        // unregistering in onDestroy always has a matching registration.
        LocalBroadcastManager.getInstance(Menu_GFM_Laser.this).registerReceiver(mMessageReceiverCloseActivity,
                new IntentFilter("event-close-activity"));

        LocalBroadcastManager.getInstance(Menu_GFM_Laser.this).registerReceiver(mMessageReceiverGFMData,
                new IntentFilter("send-data-event"));

        SharedPreferences sharedPreferences = getSharedPreferences("app_data", Context.MODE_PRIVATE);
        // The stored value is the storage-access tree the GFM files live under. Without one there
        // is nothing to load, so the screen closes at once.
        String selectedFolderUriString = sharedPreferences.getString("selected_folder_uri", null);

        if (selectedFolderUriString == null) {
            //exit
            finish();
            return;
        }

        Uri selectedFolderUri = Uri.parse(selectedFolderUriString);

        // config file from USB
        WorkWithFiles workWithFiles = new WorkWithFiles();

        // select file from USB
        DocumentFile root = DocumentFile.fromTreeUri(this, selectedFolderUri);

        if (root != null && root.exists()) {

            // create directories
            DocumentFile documentFile = workWithFiles.createDirectories(root, "GFM 2.0", "files",
                    "configs", "configMainGFM");

            DocumentFile selectedFile = workWithFiles.findChildDocument(documentFile, "config.txt");

            // base layer 1, config file configMainGFM: the saved one is kept, a missing one is
            // created with the defaults
            if (selectedFile != null) {
                // An existing config.txt is used as saved and is not rewritten here.
                configFile_1 = new ConfigFile_1(selectedFile, Menu_GFM_Laser.this.getContentResolver());
            } else {
                selectedFile = documentFile.createFile("text/plain", "config.txt");
                try {
                    Toast.makeText(this, (int) selectedFile.length(), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    ContentResolver contentResolver = Menu_GFM_Laser.this.getContentResolver();

                    configFile_1 = new ConfigFile_1(selectedFile, contentResolver);
                    configFile_1.writeConfigFile(0);
                }
            }

        }


         //base layer 1, config file configMainLaser
        File appSpecificExternalDir3 = getExternalFilesDir(null);
        // The laser configs live in the app-specific external directory, not in the chosen tree.
        // Each block below follows the same steps: make the folder, wrap its config.txt, and write
        // defaults only when the file is missing.
        File configs3 = new File(appSpecificExternalDir3.getAbsolutePath() + "/configs");
        File configMainLaser = new File(configs3.getAbsolutePath() + "/configMainLaser");

        if (!configMainLaser.exists()) {
            configMainLaser.mkdirs();
        }

        File configFile = new File(configMainLaser, "config.txt");
        configFile_3 = new ConfigFile_3(configFile);

        // Written only when absent, so an existing file keeps its values across restarts.
        if (!configFile.exists()) {
            configFile_3.writeConfigFile(0);
        }


        //layer 2, config file configMainLaser config_laser
        File appSpecificExternalDir4 = getExternalFilesDir(null);
        File configs4 = new File(appSpecificExternalDir4.getAbsolutePath() + "/configs");
        File config_laser4 = new File(configs4.getAbsolutePath() + "/config_laser");

        if (!config_laser4.exists()) {
            config_laser4.mkdirs();
        }

        File configFile_configMainLaser_4 = new File(config_laser4, "config.txt");
        config_laser = new Config_Laser(configFile_configMainLaser_4);

        // Defaults are written first so that the read on the next line always finds a file.
        if (!configFile_configMainLaser_4.exists()) {
            config_laser.writeConfigFile();
        }
        config_laser.readConfigFile();



        //layer 2, config file configMainLaser config_laser_2
        File appSpecificExternalDir5 = getExternalFilesDir(null);
        File configs5 = new File(appSpecificExternalDir5.getAbsolutePath() + "/configs");
        File config_laser_25 = new File(configs5.getAbsolutePath() + "/config_laser_2");

        if (!config_laser_25.exists()) {
            config_laser_25.mkdirs();
        }

        File configFile_configMainLaser_25 = new File(config_laser_25, "config.txt");
        config_laser_2 = new Config_Laser_2(configFile_configMainLaser_25);

        if (!configFile_configMainLaser_25.exists()) {
            config_laser_2.writeConfigFile();
        }
        config_laser_2.readConfigFile();

        //layer 2, config file configMainLaser config_laser_tmp
        File appSpecificExternalDir6 = getExternalFilesDir(null);
        File configs6 = new File(appSpecificExternalDir6.getAbsolutePath() + "/configs");
        File config_laser_tmp = new File(configs6.getAbsolutePath() + "/config_laser_tmp");

        if (!config_laser_tmp.exists()) {
            config_laser_tmp.mkdirs();
        }

        File configFile_configMainLaser_6 = new File(config_laser_tmp, "config.txt");
        config_laser_3 = new Config_Laser_3(configFile_configMainLaser_6);


        // config_laser_2 is read a second time for its values. Entries 0 to 2 must be integer
        // text, otherwise Integer.parseInt throws and onCreate fails.
        String[] getDataLaser = config_laser_2.readConfigFile();

        // The temporary laser config is overwritten on every start with those three values, so
        // each session begins with a copy of config_laser_2.
        config_laser_3.writeConfigFile(Integer.parseInt(getDataLaser[0]), Integer.parseInt(getDataLaser[1]),
                Integer.parseInt(getDataLaser[2]));
        config_laser_3.readConfigFile();

        //layer 2, config file configMainLaser config_pressure
        File appSpecificExternalDir8 = getExternalFilesDir(null);
        File configs8 = new File(appSpecificExternalDir8.getAbsolutePath() + "/configs");
        File config_pressure8 = new File(configs8.getAbsolutePath() + "/config_pressure");

        if (!config_pressure8.exists()) {
            config_pressure8.mkdirs();
        }

        File configFile_configMainLaser_8 = new File(config_pressure8, "config.txt");
        config_pressure = new Config_Pressure(configFile_configMainLaser_8);

        if (!configFile_configMainLaser_8.exists()) {
            config_pressure.writeConfigFile();
        }
        config_pressure.readConfigFile();



        //base layer, config file globalConfigGFM
        WorkWithFiles workWithFiles1 = new WorkWithFiles();
        ContentResolver contentResolver = Menu_GFM_Laser.this.getContentResolver();

        // findFile walks GFM 2.0/files/configs/globalConfigGFM/config.txt down from the chosen
        // tree root.
        DocumentFile documentFile1 = workWithFiles1.findFile(root, "GFM 2.0", "files",
                "configs", "globalConfigGFM", "config.txt");

        if (documentFile1 != null && documentFile1.exists()) {

            // config file globalConfigGFM
            globalConfigFileGFM = new GlobalConfigFileGFM(documentFile1, contentResolver);
            // read globalConfigFile
            globalConfigArr = globalConfigFileGFM.readConfigFile();

            // Boolean.parseBoolean yields true only for the text "true" in any letter case, so any
            // other entry leaves automatic purge off.
            flagAutomaticPurge = Boolean.parseBoolean(globalConfigArr[4]);
        } else {
            // path not exist (or the stored tree is gone), finish activity and return in main menu
            finish();
            return;
        }


        // read GFM config values
        wordsConfig = configFile_1.readConfigFile();
        // Entries 3, 4 and 5 of the main GFM config are parsed as int, double and boolean; text
        // that does not parse throws here.
        gfmWorkData = new GFM_workData(Integer.parseInt(wordsConfig[3]), Double.parseDouble(wordsConfig[4]),
                Boolean.parseBoolean(wordsConfig[5]));


        // The timer and its task are created inside the callback, so both stay null until the
        // binding arrives; onResume and onDestroy check for this.
        serviceConnectionWriteSd = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "MainActivity onServiceWriteSdConnected");

                laserWriteSdFullService = ((LaserWriteSdFullService.MyBinder4) service).getService();
                laserWriteSdFullService.setTypeMesuaring("NONE");
                timerWriteSdFull = new Timer();
                myTimerTaskWriteSdFullLaser = new MyTimerTaskWriteSdFullLaser(laserWriteSdFullService);
                timerWriteSdFull.schedule(myTimerTaskWriteSdFullLaser, 10, 1000); // delay 10 ms, period 1 sec
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "MainActivity onServiceWriteSdDisconnected");
            }
        };

        // Starting Service
        Intent intent2 = new Intent(this, LaserWriteSdFullService.class);

        // The service is started before it is bound because bindService is called with flags 0,
        // which without BIND_AUTO_CREATE does not create the service by itself.
        startForegroundService(intent2);
        bindService(intent2, serviceConnectionWriteSd, 0);


        // This frame layout is shared by every command on this screen. Bytes 0 and 15 hold the
        // same fixed values everywhere, and byte 3 selects the command: 49 here, 50 for stop in
        // onBackPressed. Bytes 8 and 9 form a low/high value, here 120 + 0 × 256 = 120. Bytes 10
        // to 13 stay zero from array creation, and byte 14 is filled last from gfmWorkData.XOR,
        // after every payload byte is set.
        if (flagAutomaticPurge) {
            // purge command
            byte[] myCommand = new byte[16];

            myCommand[0] = -69;
            myCommand[1] = 117;
            myCommand[2] = 1;
            myCommand[3] = 49;
            myCommand[4] = 0;

            myCommand[5] = 0;
            myCommand[6] = 0;
            myCommand[7] = 0;
            myCommand[8] = 120;
            myCommand[9] = 0;


            myCommand[14] = gfmWorkData.XOR(myCommand);
            myCommand[15] = -18;

            final Intent intent1_on_click_gfm = new Intent("send-on-click-data-event");
            intent1_on_click_gfm.putExtra("command", myCommand);
            // The frame is carried as the "command" byte-array extra; this activity does not write
            // to the device itself.
            LocalBroadcastManager.getInstance(Menu_GFM_Laser.this).sendBroadcast(intent1_on_click_gfm);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The service reference is null until onServiceConnected runs, so the first resume after
        // onCreate usually skips this. On return from the settings or manual screens it puts the
        // service back to no measurement type and the stopped state.
        if (laserWriteSdFullService!= null) {
            laserWriteSdFullService.setTypeMesuaring("NONE");
            laserWriteSdFullService.setActive("STOPPED");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stop service; after an early finish in onCreate nothing was bound
        if (serviceConnectionWriteSd != null) {
            unbindService(serviceConnectionWriteSd);
        }
        // stopService is still needed after unbinding, because the service was also started and
        // unbinding alone does not end a started service.
        stopService(new Intent(Menu_GFM_Laser.this, LaserWriteSdFullService.class));

        // The timer exists only once the service connection has arrived.
        if (timerWriteSdFull != null) {
            // The Timer is cancelled as well as the task, so its background thread ends.
            timerWriteSdFull.cancel();
            myTimerTaskWriteSdFullLaser.cancel();
        }


        LocalBroadcastManager.getInstance(Menu_GFM_Laser.this).unregisterReceiver(mMessageReceiverCloseActivity);
        LocalBroadcastManager.getInstance(Menu_GFM_Laser.this).unregisterReceiver(mMessageReceiverGFMData);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }



    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        // Our handler for received Intents. This will be called whenever an Intent
        // with the action "event-close-activity" is broadcast.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent

            String message1 = intent.getStringExtra("FINISH");

            // The activity closes only when the "FINISH" extra holds exactly the text "FINISH".
            if (message1.equals("FINISH")) {

                Menu_GFM_Laser.this.finish();
            }
        }
    };



    // from thread connected
    private final BroadcastReceiver mMessageReceiverGFMData = new BroadcastReceiver() {
        // Our handler for received Intents. This will be called whenever an Intent
        // with the action "send-data-event" is broadcast.
        @Override
        public void onReceive(Context context, Intent intent) {

            GFM_data gfmData = intent.getParcelableExtra("GFM_data");
            Log.d("GFM_data", Arrays.toString(gfmData.value));
            // A menu that finished early in onCreate has no working data.
            if (gfmWorkData == null) return;
            // The packet's value array is passed to gfmWorkData first, so setData then reads the
            // updated flag_Error_State.
            gfmWorkData.setValue(gfmData.value);
            setData();
        }
    };



    /**
     * Three independent bit groups of flag_Error_State are checked: 128|16 = 144 for flow, 64|8 =
     * 72 for leak and 32|4 = 36 for back, and any single bit of a group counts. Each group plays
     * the sound on its fifth counted packet and restarts from zero. For example, a value of 20
     * sets bits 16 and 4, so the flow and back counters both advance on that packet.
     */
    public void setData() {

        if ((gfmWorkData.flag_Error_State & (128 | 16)) != 0) {

            soundCounterFlow += 1;

            if (soundCounterFlow == 5) {
                // play sound
                playErrorMusic();
                soundCounterFlow = 0;
            }
        }



        if ((gfmWorkData.flag_Error_State & (64 | 8)) != 0) {

            soundCounterLeak += 1;

            if (soundCounterLeak == 5) {
                // play sound
                playErrorMusic();
                soundCounterLeak = 0;
            }
        }



        if ((gfmWorkData.flag_Error_State & (32 | 4)) != 0) {

            soundCounterBack += 1;

            if (soundCounterBack == 5) {
                // play sound
                playErrorMusic();
                soundCounterBack = 0;
            }
        }

    }


    public void playErrorMusic() {

        // Playback starts on a new thread, and the one MediaPlayer created in onCreate is reused
        // for every alarm.
        new Thread(() -> mediaPlayer.start()).start();
    }



    public void onClickGoToSettings(View view) {

        Intent intent = new Intent(Menu_GFM_Laser.this, Settings_Laser.class);
        startActivity(intent);
    }

    public void onClickGoToManual(View view) {

        Intent intent = new Intent(Menu_GFM_Laser.this, Manual_Laser.class);
        startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first. The stop frame is still built and
        // broadcast afterwards, with byte 3 set to 50 and bytes 4 to 13 all zero.
        super.onBackPressed();

        // stop measure command
        byte[] myCommand = new byte[16];

        myCommand[0] = -69;
        myCommand[1] = 117;
        myCommand[2] = 1;
        myCommand[3] = 50;
        myCommand[4] = 0;

        myCommand[5] = 0;
        myCommand[6] = 0;
        myCommand[7] = 0;
        myCommand[8] = 0;
        myCommand[9] = 0;


        myCommand[14] = gfmWorkData.XOR(myCommand);
        myCommand[15] = -18;

        final Intent intent1_on_click_gfm = new Intent("send-on-click-data-event");
        intent1_on_click_gfm.putExtra("command", myCommand);
        LocalBroadcastManager.getInstance(Menu_GFM_Laser.this).sendBroadcast(intent1_on_click_gfm);
    }
}
