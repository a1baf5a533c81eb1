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

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

/**
 * Screen for choosing which channel to calibrate; it also sounds alarms from incoming GFM data
 * while open.
 */
public class Calibration extends AppCompatActivity {

    ConfigFile_1 configFile_1;

    GlobalConfigFileGFM globalConfigFileGFM;

    //первый массив данных из config.txt
    String[] wordsConfig;

    //второй массив данных из глобального config.txt (шаблоны даты и времени, объект, оператор, продувка)
    String[] globalConfigArr;


    //связь с сервисом записи данных измерений в память устройства
    ServiceConnection serviceConnectionWriteSd;
    GFMWriteSdFullService gfmWriteSdFullService;


    //счетчики для звуковой сигнализации ошибок
    int soundCounterFlow = 0;
    int soundCounterLeak = 0;
    int soundCounterBack = 0;


    //воспроизведение музыки при возникновении ошибки потока, утечки или байпаса
    MediaPlayer mediaPlayer = new MediaPlayer();


    //хранят в себе постоянную часть формата даты и времени
    String datePattern;
    String timePattern;

    //хранит в себе информацию из глобального файла конфигурации
    String objectName;
    String operatorName;

    //флаг, хранящий значения из глобального файла конфигурации о том,
    //надо ли автоматически подавать сигнал на продувку воздухом
    boolean flagAutomaticPurge = false;


    //рабочие данные GFM, соответствующие показаниям каналов
    GFM_workData gfmWorkData;


    //серийный номер устройства, получаемый из Intent
    String deviceSerialNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);


        //отключение спящего режима экрана
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // The folder URI stored under "selected_folder_uri" must be present; Uri.parse is given it
        // without a null check.
        SharedPreferences prefs = getSharedPreferences("app_data", MODE_PRIVATE);

        //получаем серийный номер устройства
        this.deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");

        //получаем URI внешней директории
        String sdPathUri = prefs.getString("selected_folder_uri", null);

        //WorkWithFiles хранит в себе методы для дальнейшей работы с файлами
        WorkWithFiles workWithFiles = new WorkWithFiles();


        //получаем выбранную пользователем директорию
        DocumentFile root = DocumentFile.fromTreeUri(this, Uri.parse(sdPathUri));

        ContentResolver contentResolver = this.getContentResolver();


        //блок чтения файла конфигурации
        //путь к файлу конфигурации
        DocumentFile configDocument = workWithFiles.findFile(root, "GFM 2.0", "files", "configs", "configMainGFM", "config.txt");

        //считываем файл конфигурации
        if (configDocument != null && configDocument.exists()) {
            configFile_1 = new ConfigFile_1(configDocument, contentResolver);
            wordsConfig = configFile_1.readConfigFile();

        } else {
            //закрываем активити
            finish();
            return;
        }


        //блок чтения глобального файла конфигурации
        //путь к файлу конфигурации
        DocumentFile globalConfigDocument = workWithFiles.findFile(root, "GFM 2.0", "files", "configs", "globalConfigGFM", "config.txt");

        //считываем строку файла конфигурации (след. элементы массива):
        // 0 - шаблон формата даты
        // 1 - шаблон формата времени
        // 2 - ObjectName
        // 3 - OperatorName
        // 4 - автоматически ли продувает датчики воздухом
        if (globalConfigDocument != null && globalConfigDocument.exists()) {

            globalConfigFileGFM = new GlobalConfigFileGFM(globalConfigDocument, contentResolver);
            globalConfigArr = globalConfigFileGFM.readConfigFile();

            datePattern = globalConfigArr[0];
            timePattern = globalConfigArr[1];
            objectName = globalConfigArr[2];
            operatorName = globalConfigArr[3];
            // parseBoolean is true only for "true", ignoring case; any other text, including an
            // empty field, turns automatic purge off.
            flagAutomaticPurge = Boolean.parseBoolean(globalConfigArr[4]);

        } else {
            //закрываем активити
            finish();
            return;
        }


        //получаем серийный номер устройства
        this.deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");


        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, R.raw.sound2);

        // Fields 3, 4 and 5 of config.txt are parsed as int, double and boolean; text in another
        // format throws NumberFormatException.
        gfmWorkData = new GFM_workData(Integer.parseInt(wordsConfig[3]),
                Double.parseDouble(wordsConfig[4]),
                Boolean.parseBoolean(wordsConfig[5]));


        // Регистрируем BroadcastReceiver'ы для закрытия активити и получения данных GFM
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverCloseActivity,
                new IntentFilter("event-close-activity"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGFMData,
                new IntentFilter("send-data-event"));


        serviceConnectionWriteSd = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Runs once per bind; onResume repeats these two calls for when the activity
                // resumes while already bound.
                gfmWriteSdFullService = ((GFMWriteSdFullService.MyBinder3) service).getService();

                //тип измерения, в зависимости от которого в функции setData()
                //запишутся показания необходимого набора датчиков
                gfmWriteSdFullService.setTypeMesuaring("CALIBRATION");

                //переводим сервис GFMWriteSdFullService в остановленное состояние
                gfmWriteSdFullService.setActive("STOPPED");

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };


        //привязка к сервису, обрабатывающему и записывающему в карту памяти
        //все данные измерений GFM
        bindService(new Intent(this, GFMWriteSdFullService.class), serviceConnectionWriteSd,  0);
    }


    @Override
    protected void onResume() {
        super.onResume();

        //посылаем сигнал контроллеру GFM в следующих условиях:
        //если имеется заданный параметр для автоматической продувки
        if (flagAutomaticPurge) {

            // Frame layout: 16 bytes, with bytes 10 to 13 left at zero, checksum at 14 and the end
            // byte at 15.
            byte[] command = new byte[16];

            command[0] = (byte) 0xBB;

            //защитное слово
            command[1] = 0x75;

            //адрес модуля
            command[2] = 1;

            //команда
            command[3] = (byte) 0x31;

            //длина команды
            command[4] = 0;
            command[5] = 0;
            command[6] = 0;
            command[7] = 0;

                /*
                data[0] = 0x78 - продувка 1 и 2-ого датчика воздухом
                data[1] = 0 - режим работы
                 */
            command[8] = (byte) 120;
            command[9] = (byte) 0;


            // The checksum is taken while bytes 14 and 15 are still zero; setting byte 15 first
            // would change the value passed to XOR.
            command[14] = gfmWorkData.XOR(command);

            command[15] = (byte) 0xEE;

            Intent intent = new Intent("send-on-click-data-event");

            intent.putExtra("command", command);

            // This event is handled by BluetoothService and always queued for device 1.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }


        //говорим сервису gfmWriteSdFullService, чтобы он не обрабатывал вновь приходящие данные (на всякий случай)
        if (gfmWriteSdFullService != null) {
            gfmWriteSdFullService.setTypeMesuaring("CALIBRATION");
            //говорим сервису gfmWriteSdFullService, чтобы он не обрабатывал вновь приходящие данные (на всякий случай)
            gfmWriteSdFullService.setActive("STOPPED");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //отвязка от сервиса, обрабатывающего и записывающего в карту памяти
        //все данные измерений GFM
        // onCreate returns before binding when a config file is missing.
        if (serviceConnectionWriteSd != null) {
            unbindService(serviceConnectionWriteSd);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCloseActivity);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGFMData);

        // MediaPlayer.create returns null when the sound cannot be prepared.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    //установить данные
    public void setData() {

        //если есть ошибка работы потока
        if ((gfmWorkData.flag_Error_State & 0x90) != 0) {

            // Counters are not reset when the flag clears, so the sound plays on every fifth
            // message carrying the flag, not necessarily five in a row.
            soundCounterFlow++;

            //то каждые 5 раз выдавать звуковой сигнал
            if (soundCounterFlow == 5) {
                playErrorMusic();
                soundCounterFlow = 0;
            }

        }

        //если идет утечка
        if ((gfmWorkData.flag_Error_State & 0x48) != 0) {

            soundCounterLeak++;

            //то каждые 5 раз выдавать звуковой сигнал
            if (soundCounterLeak == 5) {
                playErrorMusic();
                soundCounterLeak = 0;
            }

        }

        //если есть ошибка байпаса
        if ((gfmWorkData.flag_Error_State & 0x24) != 0) {

            soundCounterBack++;

            //то каждые 5 раз выдавать звуковой сигнал
            if (soundCounterBack == 5) {
                playErrorMusic();
                soundCounterBack = 0;
            }

        }

    }


    //проигрывание звуковой сигнализации
    public void playErrorMusic() {

        // All three alarms share one MediaPlayer, so errors of different kinds on the same message
        // start the same sound.
        new Thread(() -> {
            //воспроизведение музыки
            mediaPlayer.start();
        }).start();
    }


    // Create an anonymous implementation of BroadcastReceiver
    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The intent must carry a "FINISH" extra; only the value "FINISH" closes the activity.
            if(intent.getStringExtra("FINISH").equals("FINISH")) {
                finish();
            }

        }
    };


    //получение данных GFM
    // Create an anonymous implementation of BroadcastReceiver
    private final BroadcastReceiver mMessageReceiverGFMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //парсинг данных, хранящих в себе показания датчиков
            GFM_data gfmData = intent.getParcelableExtra("GFM_data");

            Log.d("GFM_data", Arrays.toString(gfmData.value));

            // Values are stored before setData runs, so the error flags checked there come from
            // this message.
            gfmWorkData.setValue(gfmData.value);

            setData();

        }
    };


    //переход к вкладке для настройки 2-ого канала
    public void onClickGoToLeakCalibration(View view) {

        Intent intent = new Intent(this, LeakCalibrationGFM.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);

        startActivity(intent);
    }


    //переход к вкладке для настройки 1-ого канала
    public void onClickGoToBackCalibration(View view) {

        Intent intent = new Intent(this, BackCalibrationGFM.class);
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);

        startActivity(intent);
    }

}
