package com.valrorel.gfm_application;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

//сервис для подключения по Bluetooth к устройствам
public class BluetoothService extends Service {


    final String TAG = "BluetoothService";


    BluetoothAdapter bluetoothAdapter;


    Context context;

    Handler mainHandler;

    //экземпляр данного сервиса
    BluetoothService bluetoothService;


    //класс подключения к 1-ому GFM по блютузу
    ThreadConnectBluetoothDevice threadConnectBluetoothDevice;

    //класс подключения к 2-ому GFM по блютузу
    ThreadConnectBluetoothDevice threadConnectBluetoothDevice2;

    //первое подключенное устройство
    BluetoothDevice device_1;

    //первое UI представление фрагмента
    View view_1;

    //второе подключенное устройство
    BluetoothDevice device_2;

    //второе UI представление фрагмента
    View view_2;


    final int STATUS_NO_CONNECTION = 0;

    final int STATUS_CONNECTED = 1;

    final int STATUS_CLOSE = 2;

    static final int STATUS_CLOSE_BUTTON = 3;


    //привязываем активити к сервису
    MyBinder binder = new MyBinder();

    class MyBinder extends Binder {
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


        // Регистрируем BroadcastReceiver'ы для получения команд
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverCommand,
                new IntentFilter("send-on-click-data-event"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverLaserCommand,
                new IntentFilter("send-on-click-laser-data-event"));


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "";
        // NotificationChannel exists only from API 26; on older versions the empty channel id is
        // passed and the builder ignores it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(notificationManager);
        }

        // Создание уведомления
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setContentTitle("Bluetooth Service")
                .setSmallIcon(R.drawable.ic__879870_audio_bluetooth_icon)
                .setPriority(5)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();


        // The same notification id is used here and in onStartCommand, so the second
        // startForeground call replaces this notification instead of adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // На Android 14 и выше указываем тип foreground service
            startForeground(1338, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            // На более старых версиях Android тип не указывается
            startForeground(1338, notification);
        }
    }


    //создание канала уведомлений для foreground service
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "my_service_channel_id";
        String channelName = "Foreground Service";
        NotificationChannel channel = new NotificationChannel(
                channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the two registrations in onCreate; a receiver left registered would keep this
        // service instance reachable.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCommand);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverLaserCommand);

        // Links still running end with the service: polling stops and the sockets close.
        for (ThreadConnectBluetoothDevice thread : new ThreadConnectBluetoothDevice[]{threadConnectBluetoothDevice, threadConnectBluetoothDevice2}) {
            if (thread != null && thread.mTimer != null) {
                thread.mTimer.cancel();
            }
            try {
                if (thread != null && thread.bluetoothSocket != null) {
                    thread.bluetoothSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "onDestroy");
    }


    //в зависимости от выбранного устройства создается необходимый ThreadConnectBluetoothDevice
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // startForeground runs before the null-intent check, so the foreground requirement is met
        // on every start, including a system restart with a null intent.
        Log.d(TAG, "onStartCommand");

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(notificationManager);
        }

        // Создание уведомления
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setContentTitle("Bluetooth Service")
                .setSmallIcon(R.drawable.ic__879870_audio_bluetooth_icon)
                .setPriority(5)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // На Android 14 и выше указываем тип foreground service
            startForeground(1338, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            // На более старых версиях Android тип не указывается
            startForeground(1338, notification);
        }


        // Check if the intent is not null
        if (intent == null) {
            Log.e(TAG, "Received null intent in onStartCommand");
            return START_NOT_STICKY;
        }

        //хранит в себе ID выбранного устройства в списке блютуз
        //1 или 2
        int ID_device = intent.getIntExtra("ID_device", 0);

        try {
            // A malformed MAC address makes getRemoteDevice throw IllegalArgumentException, which
            // is caught below.
            String macAddress = intent.getStringExtra("MAC_address");

            if(ID_device == 1) {
                Log.d("MAC_address", "1   "+macAddress);
                createThreadConnectBluetoothDevice(macAddress);
            } else if (ID_device == 2) {
                Log.d("MAC_address", "2   "+macAddress);
                createThreadConnectBluetoothDevice2(macAddress);
            }

        } catch (IllegalArgumentException e) {
            Log.d("IllegalArgumentException", "IllegalArgumentException");

        }

        // For other intents the default start mode of Service is returned.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent intent) {

        Log.d(TAG, "onBind");

        return binder;
    }


    //создание первого потока поключения к Bluetooth и обмена данными с ним
    public void createThreadConnectBluetoothDevice(String macAddress) {

        Log.d(TAG, "createThreadConnectBluetoothDevice");

        // A thread is created only while device_1 is null, so repeated starts for device 1 do not
        // open a second socket; setDevice_1(null) must be called before reconnecting.
        if(device_1 == null) {

            //стандартный UUID профиля последовательного порта (SPP)
            UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");


            //получение устройства по MAC-адресу
            device_1 = bluetoothAdapter.getRemoteDevice(macAddress);
            // view_1, context, mainHandler and bluetoothService are read now; setting them later
            // does not reach this thread.
            threadConnectBluetoothDevice = new ThreadConnectBluetoothDevice(1, device_1, MY_UUID,
                    view_1, context, mainHandler, bluetoothService);
            threadConnectBluetoothDevice.start();
        }
    }

    //создание второго потока поключения к Bluetooth и обмена данными с ним
    public void createThreadConnectBluetoothDevice2(String macAddress) {

        Log.d(TAG, "createThreadConnectBluetoothDevice");

        // Same rule as for device 1: reconnecting needs setDevice_2(null) first.
        if(device_2 == null) {

            //стандартный UUID профиля последовательного порта (SPP)
            UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            //получение устройства по MAC-адресу
            device_2 = bluetoothAdapter.getRemoteDevice(macAddress);
            threadConnectBluetoothDevice2 = new ThreadConnectBluetoothDevice(2, device_2, MY_UUID,
                    view_2, context, mainHandler, bluetoothService);
            threadConnectBluetoothDevice2.start();
        }
    }


    public void setContext(Context context) {
        this.context = context;
    }

    public void setMainHandler(Handler mainHandler) {

        Log.d("LIFECYCLE", "setMainHandler +++");
        this.mainHandler = mainHandler;
    }

    public void setDevice_1(BluetoothDevice device_1) {
        this.device_1 = device_1;

    }
    public void setView_1(View view_1) {
        this.view_1 = view_1;
    }

    public void setDevice_2(BluetoothDevice device_2) {
        this.device_2 = device_2;
    }

    public void setView_2(View view_2) {
        this.view_2 = view_2;
    }

    public void setBluetoothService(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }


    //остановить соединение с GFM и закрыть главное окно работы с устройством
    public void stopConnection(int device_number) {

        View[] views = new View[]{view_1, view_2};
        ThreadConnectBluetoothDevice[] threads = new ThreadConnectBluetoothDevice[]{threadConnectBluetoothDevice, threadConnectBluetoothDevice2};

        if(mainHandler == null) {
            Log.d("LIFECYCLE", "mainHandler == null");
        }

        //сообщаем обработчику mainHandler о закрытии работы с устройством GFM
        mainHandler.sendMessage(
                mainHandler.obtainMessage(STATUS_CLOSE_BUTTON, device_number, 0, views[device_number - 1]));


        // Закрываем соединение и таймер
        try {

            Log.d("Close bluetoothSocket", "Close bluetooth socket");

            threads[device_number - 1].bluetoothSocket.close();

            if(threads[device_number - 1].bluetoothSocket.isConnected()) {
                threads[device_number - 1].bluetoothSocket.close();
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        //остановка таймеров
        if (threads[device_number - 1].mTimer != null) {
            threads[device_number - 1].mTimer.cancel();
        }

        if ((device_number == 1 ? threads[0].mMyTimerTask : threads[1].mMyTimerTask2) != null) {
            // Device 1 keeps its task in mMyTimerTask, device 2 in mMyTimerTask2.
            if (device_number == 1) {
                threads[device_number - 1].mMyTimerTask.cancel();
            } else {
                threads[device_number - 1].mMyTimerTask2.cancel();
            }
        }
    }


    public void setThreadConnectBluetoothDevice(ThreadConnectBluetoothDevice threadConnectBluetoothDevice) {
        this.threadConnectBluetoothDevice = threadConnectBluetoothDevice;
    }

    public void setThreadConnectBluetoothDevice2(ThreadConnectBluetoothDevice threadConnectBluetoothDevice2) {
        this.threadConnectBluetoothDevice2 = threadConnectBluetoothDevice2;
    }


    // Create an anonymous implementation of BroadcastReceiver
    private final BroadcastReceiver mMessageReceiverCommand = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //получение команды
            byte[] command = intent.getByteArrayExtra("command");

            // Arrays.toString gives "[-69, 117, 1]" for {0xBB, 0x75, 1}; removing the first and
            // last characters leaves "-69, 117, 1". Bytes print signed, so 0xBB appears as -69. An
            // empty array gives "".
            String commandText = Arrays.toString(command);

            //очищаем от скобок строку байтов, чтобы можно было считать контрольную сумму
            commandText = commandText.substring(1, commandText.length() - 1);

            Log.d("COMMAND", commandText);

            //передаем массив команд в поток, который будет отправлять их в устройство GFM
            threadConnectBluetoothDevice.mMyTimerTask.linkList.add(commandText);

        }
    };

    // Create an anonymous implementation of BroadcastReceiver
    private final BroadcastReceiver mMessageReceiverLaserCommand = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //получение команды для лазерного канала
            byte[] command = intent.getByteArrayExtra("command");

            String commandText = Arrays.toString(command);

            //очищаем от скобок строку байтов, чтобы можно было считать контрольную сумму
            commandText = commandText.substring(1, commandText.length() - 1);

            Log.d("COMMAND", Arrays.toString(command));
            Log.d("COMMAND", commandText);

            Log.d("TABLE", commandText);

            //передаем массив команд в поток, который будет отправлять их в устройство GFM
            threadConnectBluetoothDevice2.mMyTimerTask2.linkList.add(commandText);

        }
    };

}
