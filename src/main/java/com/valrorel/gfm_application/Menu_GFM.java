/*
 * Shows the GFM main menu and keeps its purge, AOS and MOS buttons and its error sounds in step
 * with incoming GFM frames. onCreate needs the folder picked earlier: it makes sure the main
 * config exists there, reads the global config, builds the work data, then starts and binds
 * GFMWriteSdFullService, whose connection starts a one-second timer. It closes the screen when the
 * folder or the global config is missing. Frames on send-data-event update the work data and then
 * call setData, and command frames go out on send-on-click-data-event: once at start when
 * automatic purge is on, and once on back.
 */
package com.valrorel.gfm_application;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.Timer;

public class Menu_GFM extends AppCompatActivity {
    private static final String TAG = "DEBUG_LIST_VIEW";
    GlobalConfigFileGFM globalConfigFileGFM;
    Button btnPurge;
    Button btnAOS;
    Button btnMOS;
    ConfigFile_1 configFile_1;
    String[] wordsConfig;
    String[] globalConfigArr;
    GFM_workData gfmWorkData;
    Timer timerWriteSdFull;
    MyTimerTaskWriteSdFullGFM myTimerTaskWriteSdFullGFM;
    GFMWriteSdFullService gfmWriteSdFullService;
    /**
     * onCreate replaces this player with one for the sound2 resource, and onDestroy releases it.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Each counter counts the frames that carry its error bits; when it reaches 5 the alarm plays
     * and the counter starts over.
     */
    int soundCounterFlow = 0;
    int soundCounterLeak = 0;
    int soundCounterBack = 0;
    /**
     * Read from index 4 of the global config; when it is true, onCreate sends one command frame.
     */
    boolean flagAutomaticPurge = false;
    String deviceSerialNumber = "";

    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any component can close this screen by broadcasting event-close-activity with the
            // extra FINISH set to "FINISH"; other values leave it open.
            if(intent.getStringExtra("FINISH").equals("FINISH"))
            {
                finish();
            }
        }
    };

    private final BroadcastReceiver mMessageReceiverGFMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GFM_data gfmData = intent.getParcelableExtra("GFM_data");
            Log.d("GFM_data", Arrays.toString(gfmData.value));
            // A screen that finished in onCreate has no work data, and frames come until onDestroy.
            if(gfmWorkData == null) return;
            gfmWorkData.setValue(gfmData.value);
            setData();
        }
    };


    ServiceConnection serviceConnectionWriteSd;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_gfm);
        // Keeps the display on while the menu is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");

        // Replaces the uncaught-exception handler for every thread in the process, not only for
        // this screen, and passes it the serial number from the launching intent.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, deviceSerialNumber));

        // The field's first player is replaced here, so it is released first.
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, R.raw.sound2);

        btnPurge = findViewById(R.id.buttonPurge);
        btnAOS = findViewById(R.id.buttonAOS);
        btnMOS = findViewById(R.id.buttonMOS);

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverCloseActivity, new IntentFilter("event-close-activity"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGFMData, new IntentFilter("send-data-event"));


        // Создание папок с файлами
        SharedPreferences sharedPreferences= getSharedPreferences("app_data", Context.MODE_PRIVATE);
        String uriString = sharedPreferences.getString("selected_folder_uri", null);
        // With no folder picked there is nowhere to read configs from, so the screen closes before
        // the work data is built.
        if(uriString == null)
        {
            finish();
            return;
        }
        Uri uri = Uri.parse(uriString);
        DocumentFile rootFolder = DocumentFile.fromTreeUri(this, uri);

        if(rootFolder != null && rootFolder.exists())
        {
            WorkWithFiles workWithFiles = new WorkWithFiles();

            // createDirectories returns the configMainGFM folder under GFM 2.0/files/configs, and
            // config.txt is then looked up inside that folder.
            DocumentFile configMainDirectory = workWithFiles.createDirectories(rootFolder,"GFM 2.0","files","configs","configMainGFM");

            DocumentFile configMainFile = workWithFiles.findChildDocument(configMainDirectory, "config.txt");
            ContentResolver contentResolver = getContentResolver();
            if(configMainFile == null)
            {
                // A missing config.txt is created in that folder as a plain text file.
                configMainFile = configMainDirectory.createFile("text/plain", "config.txt");
                try
                {
                    Toast.makeText(Menu_GFM.this, (int) configMainFile.length(), Toast.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {
                    configFile_1 = new ConfigFile_1(configMainFile, contentResolver);
                    configFile_1.writeConfigFile(0);
                }
            }
            else
            {
                configFile_1 = new ConfigFile_1(configMainFile, contentResolver);
            }
        }

        WorkWithFiles workWithFiles = new WorkWithFiles();
        ContentResolver contentResolver = getContentResolver();
        // The global config lives in a sibling folder, globalConfigGFM, and this lookup runs even
        // when the root check above failed.
        DocumentFile documentFile = workWithFiles.findFile(rootFolder, "GFM 2.0","files","configs", "globalConfigGFM", "config.txt");
        if(documentFile != null && documentFile.exists())
        {
            globalConfigFileGFM = new GlobalConfigFileGFM(documentFile, contentResolver);
            globalConfigArr = globalConfigFileGFM.readConfigFile();
            // Boolean.parseBoolean returns true only for the text true in any letter case, so any
            // other value at index 4 leaves automatic purge off.
            flagAutomaticPurge = Boolean.parseBoolean(globalConfigArr[4]);
        }
        else
        {
            // Also reached when the picked tree is gone or its access was revoked.
            finish();
            return;
        }


        // Работа с настройками
        wordsConfig = configFile_1.readConfigFile();
        gfmWorkData = new GFM_workData(Integer.parseInt(wordsConfig[3]), Double.parseDouble(wordsConfig[4]), Boolean.parseBoolean(wordsConfig[5]));

        // Включение сервиса записи на sd карту
        serviceConnectionWriteSd = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "MainActivity onServiceWriteSdConnected");
                // The cast relies on the service returning a MyBinder3 from the same process.
                GFMWriteSdFullService.MyBinder3 binder = (GFMWriteSdFullService.MyBinder3) service;
                gfmWriteSdFullService = binder.getService();
                gfmWriteSdFullService.setTypeMesuaring("NONE");
                gfmWriteSdFullService.setDeviceSerialNumber(deviceSerialNumber);
                timerWriteSdFull = new Timer();
                myTimerTaskWriteSdFullGFM = new MyTimerTaskWriteSdFullGFM(gfmWriteSdFullService);
                // The task first runs 10 ms after the connection comes up, then every 1000 ms on
                // the Timer's own background thread.
                timerWriteSdFull.schedule(myTimerTaskWriteSdFullGFM, 10, 1000);
            }
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                Log.d(TAG, "MainActivity onServiceWriteSdDisconnected");
            }
        };
        Intent startIntentWriteSd = new Intent(this, GFMWriteSdFullService.class);
        // The service is started before it is bound because binding with flags 0 does not create a
        // service: the connection comes up only because startForegroundService has already started
        // it, and being started keeps it alive until stopService in onDestroy.
        startForegroundService(startIntentWriteSd);
        bindService(startIntentWriteSd, serviceConnectionWriteSd, 0);

        // The purge frame goes out right after the bind request, without waiting for the
        // connection.
        if(flagAutomaticPurge)
        {
            byte[] bytes;
            bytes = new byte[16];
            bytes[0] = (byte) 0xBB;
            bytes[1] = 0x75;
            bytes[2] = 0x01;
            bytes[3] = 0x31;
            bytes[4] = 0;
            bytes[5] = 0;
            bytes[6] = 0;
            bytes[7] = 0;
            bytes[8] = 0x78;
            bytes[9] = 0;
            // Byte 14 is computed by XOR over the array while bytes 10 to 15 are still zero; byte
            // 15 is set only afterwards, so it plays no part in that value.
            bytes[14] = gfmWorkData.XOR(bytes);
            bytes[15] = (byte) 0xEE;

            Intent intent = new Intent("send-on-click-data-event");
            intent.putExtra("command", bytes);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Stays null until onServiceConnected runs, which happens asynchronously and usually after
        // the first onResume; when the user comes back from a sub-screen, the service is reset to
        // type NONE and state STOPPED.
        if(gfmWriteSdFullService != null)
        {
            gfmWriteSdFullService.setTypeMesuaring("NONE");
            gfmWriteSdFullService.setActive("STOPPED");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A screen that finished in onCreate bound nothing.
        if(serviceConnectionWriteSd != null)
        {
            unbindService(serviceConnectionWriteSd);
        }
        // Unbinding alone would leave the started service running, so stopService is needed too;
        // the service ends only once it is neither started nor bound.
        stopService(new Intent(this, GFMWriteSdFullService.class));
        // Cancelling the timer stops further writes, which would otherwise run on the timer
        // thread. The timer exists only once the service has connected.
        if(timerWriteSdFull != null)
        {
            timerWriteSdFull.cancel();
            myTimerTaskWriteSdFullGFM.cancel();
        }
        if(mediaPlayer != null)
        {
            mediaPlayer.release();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCloseActivity);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGFMData);
    }

    public void setData()
    {
        // The buttons are enabled only when flags01 is 2 or more and are disabled on every other
        // frame, so they always follow the latest frame.
        if(gfmWorkData.flags01 >= 2)
        {
            btnPurge.setEnabled(true);
            btnAOS.setEnabled(true);
            btnMOS.setEnabled(true);
        }
        else
        {
            btnPurge.setEnabled(false);
            btnAOS.setEnabled(false);
            btnMOS.setEnabled(false);
        }

        // Three separate masks over flag_Error_State, each with its own counter. A counter is not
        // reset when its bits clear, so the five matching frames need not be consecutive: frames
        // with, without, with, with, with, with the bits play the sound on the sixth frame.
        if((gfmWorkData.flag_Error_State & 0x90) != 0)
        {
            soundCounterFlow++;
            if(soundCounterFlow == 5)
            {
                playErrorMusic();
                soundCounterFlow = 0;
            }
        }

        if((gfmWorkData.flag_Error_State & 0x48) != 0)
        {
            soundCounterLeak++;
            if(soundCounterLeak == 5)
            {
                playErrorMusic();

                soundCounterLeak = 0;
            }
        }

        if((gfmWorkData.flag_Error_State & 0x24) != 0)
        {
            soundCounterBack++;
            if(soundCounterBack == 5)
            {
                playErrorMusic();
                soundCounterBack = 0;
            }
        }

    }

    public void playErrorMusic()
    {
        // The one shared player is started from a new thread for each alarm, and several masks can
        // fire on the same frame and start it one after another.
        Thread thread = new Thread(() ->
        {
            mediaPlayer.start();
        });
        thread.start();
    }

    /**
     * Each onClickGoTo handler opens one sub-screen and passes deviceSerialNumber on to it.
     */
    public void onClickGoToTest(View view)
    {
        Intent intent = new Intent(this, Test_GFM.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);

        startActivity(intent);
    }

    public void onClickGoToSettings(View view)
    {
        Intent intent = new Intent(this, Settings_GFM.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);

        startActivity(intent);
    }

    public void onClickGoToPurge(View view)
    {
        Intent intent = new Intent(this, Purge_GFM.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);

        startActivity(intent);
    }

    public void onClickGoToViewingData(View view)
    {
        Intent intent = new Intent(this, ChooseFile_GFM.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);

        startActivity(intent);
    }

    public void onClickGoToAOS(View view)
    {
        Intent intent = new Intent(this, AOS_GFM.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);

        startActivity(intent);
    }

    public void onClickGoToEPAAutomatic(View view)
    {
        Intent intent = new Intent(this, EPA_Automatic_GFM.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);

        startActivity(intent);
    }

    public void onClickGoToMOS(View view)
    {
        Intent intent = new Intent(this, MOS_GFM.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);

        startActivity(intent);
    }

    public void onClickGoToGasAnalyzer(View view)
    {
        Intent intent = new Intent(this, GasAnalyzer_GFM.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);

        startActivity(intent);
    }

    public void onClickGoToCalibration(View view)
    {
        Intent intent = new Intent(this, Calibration.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);

        startActivity(intent);
    }

    @Override
    public void onBackPressed()
    {
        // The default back handling runs first, and the command frame is still broadcast
        // afterwards; it has the same layout as the purge frame in onCreate but differs in bytes 3
        // and 8.
        super.onBackPressed();

        byte[] bytes;
        bytes = new byte[16];
        bytes[0] = (byte) 0xBB;
        bytes[1] = 0x75;
        bytes[2] = 0x01;
        bytes[3] = 0x32;
        bytes[4] = 0;
        bytes[5] = 0;
        bytes[6] = 0;
        bytes[7] = 0;
        bytes[8] = 0;
        bytes[9] = 0;
        bytes[14] = gfmWorkData.XOR(bytes);
        bytes[15] = (byte) 0xEE;
        Intent intent = new Intent("send-on-click-data-event");
        intent.putExtra("command", bytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
