/*
 * Connection thread for one Bluetooth device, told apart by id 1 or 2. run opens an RFCOMM socket
 * and, once connected, starts a ThreadConnected on it. It then schedules a polling task
 * (MyTimerTask for id 1, MyTimerTask2 for id 2) on a Timer, first after 1000 ms and then every 200
 * ms, and queues a clock-sync frame on that task's linkList. Status reaches the UI through handler
 * messages whose what is a STATUS_ constant, arg1 the id and obj the view. cancel reports the
 * close, releases the socket and timer, and starts and registers a new instance with
 * BluetoothService; cancel2 stops without reconnecting.
 */
package com.valrorel.gfm_application;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;

public class ThreadConnectBluetoothDevice extends Thread {
    private final static String TAG = "DEBUG_LIST_VIEW";

    /**
     * Set once in the constructor; it is closed by a failed connect, cancel or cancel2.
     */
    public BluetoothSocket bluetoothSocket;
    BluetoothDevice device;
    UUID uuid;
    Context context;
    int id;
    View view;
    Handler handler;
    Message msg;
    /**
     * Status codes sent as Message.what to handler.
     */
    static final int STATUS_NO_CONNECTION = 0;
    static final int STATUS_CONNECTED = 1;
    static final int STATUS_CLOSE = 2;
    static final int STATUS_CLOSE_LASER_BATTERY = 4;
    MyTimerTask mMyTimerTask;
    MyTimerTask2 mMyTimerTask2;
    /**
     * Created in run only after a connection with id 1 or 2; cancel and cancel2 stop it.
     */
    Timer mTimer;
    BluetoothService bluetoothService;

    /**
     * Stores everything needed to build a replacement in cancel, then creates the socket; an
     * IOException is printed and leaves bluetoothSocket null.
     */
    public ThreadConnectBluetoothDevice(int id, BluetoothDevice device, UUID uuid, View view, Context context, Handler handler, BluetoothService bluetoothService) {

        this.id = id;
        this.device = device;
        this.uuid = uuid;
        this.view = view;
        this.context = context;
        this.handler = handler;
        this.bluetoothService = bluetoothService;

        try {
            bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void run() {

        try {
            // Blocks until connected or failed. A socket that could not be made (Bluetooth off)
            // stays null and gets STATUS_NO_CONNECTION below.
            if (bluetoothSocket != null) {
                bluetoothSocket.connect();
            }
        } catch (IOException e) {
            // A failed connect reports STATUS_NO_CONNECTION with this id and view, then closes the
            // socket.
            e.printStackTrace();
            msg = handler.obtainMessage(STATUS_NO_CONNECTION, id, 0, view);
            handler.sendMessage(msg);
            try {
                bluetoothSocket.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            // Sent; the else branch below would send it a second time.
            return;
        }

        // A null socket, or one that exists but is not connected, falls to the else branch and
        // reports STATUS_NO_CONNECTION.
        if (bluetoothSocket != null && bluetoothSocket.isConnected()) {

            if (id == 1) {
                byte SetTime_HH, SetTime_min, SetTime_S, SetTime_DD, SetTime_MM, SetTime_YY;

                // The pattern gives a 14-character string: hour, minute, second, month, day, then
                // a four-digit year. For 14:05:09 the first six characters are "140509".
                // substring(6,8) is the month, (8,10) the day and (12,14) the last two year
                // digits, so every part fits in a byte.
                SimpleDateFormat sdf = new SimpleDateFormat("HHmmssMMddyyyy", Locale.getDefault());
                String currentDateAndTime = sdf.format(new Date());
                SetTime_HH = Byte.parseByte(currentDateAndTime.substring(0,2));
                SetTime_min = Byte.parseByte(currentDateAndTime.substring(2,4));
                SetTime_S = Byte.parseByte(currentDateAndTime.substring(4,6));
                SetTime_DD = Byte.parseByte(currentDateAndTime.substring(8,10));
                SetTime_MM = Byte.parseByte(currentDateAndTime.substring(6,8));
                SetTime_YY = Byte.parseByte(currentDateAndTime.substring(12,14));

                Log.i("HOUR --- ", SetTime_HH+":"+SetTime_min+":"+SetTime_S+"   "+SetTime_MM+"."+SetTime_DD+"."+SetTime_YY+"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                // ThreadConnected receives the socket, the device name and a reference to this
                // thread.
                ThreadConnected threadConnected = new ThreadConnected(id, bluetoothSocket, device.getName(), context, ThreadConnectBluetoothDevice.this);
                threadConnected.start();

                mTimer = new Timer();
                mMyTimerTask = new MyTimerTask("Bluetooth", threadConnected);
                // The task first runs after 1000 ms, then every 200 ms on the Timer's own thread.
                mTimer.schedule(mMyTimerTask, 1000, 200);

                Log.d(TAG, "Connect to device" + device);

                // Clock-sync frame for the device, queued three times
                byte[] bytesToSendTime = new byte[16];

                // Layout: bytes 0 to 3 are a fixed header; 4 to 6 hour, minute, second; 7 zero; 8
                // to 10 day, month, two-digit year; 11 to 13 zero; 14 checksum; 15 trailer.
                bytesToSendTime[0] = (byte)187;
                bytesToSendTime[1] = (byte)117;
                bytesToSendTime[2] = (byte)1;
                bytesToSendTime[3] = (byte)3;
                bytesToSendTime[4] = SetTime_HH;
                bytesToSendTime[5] = SetTime_min;
                bytesToSendTime[6] = SetTime_S;
                bytesToSendTime[7] = (byte)0;
                bytesToSendTime[8] = SetTime_DD;
                bytesToSendTime[9] = SetTime_MM;
                bytesToSendTime[10] = SetTime_YY;
                bytesToSendTime[11] = (byte)0;
                bytesToSendTime[12] = (byte)0;
                bytesToSendTime[13] = (byte)0;
                // The checksum is computed while bytes 14 and 15 are still zero.
                bytesToSendTime[14] = mMyTimerTask.XOR(bytesToSendTime);
                bytesToSendTime[15] = (byte)238;

                // Arrays.toString gives signed decimal text such as "[-69, 117, 1, 3, ...]".
                // Cutting off the first and last character leaves a comma-separated list, and the
                // frame is queued in that form.
                String strByteArray = Arrays.toString(bytesToSendTime);

                strByteArray=strByteArray.substring(1,strByteArray.length()-1);
                mMyTimerTask.linkList.add(strByteArray);
                mMyTimerTask.linkList.add(strByteArray);
                mMyTimerTask.linkList.add(strByteArray);

            } else if (id == 2) {
                byte SetTime_HH, SetTime_min, SetTime_S, SetTime_DD, SetTime_MM, SetTime_YY;

                SimpleDateFormat sdf = new SimpleDateFormat("HHmmssMMddyyyy", Locale.getDefault());
                String currentDateAndTime = sdf.format(new Date());
                SetTime_HH = Byte.parseByte(currentDateAndTime.substring(0,2));
                SetTime_min = Byte.parseByte(currentDateAndTime.substring(2,4));
                SetTime_S = Byte.parseByte(currentDateAndTime.substring(4,6));
                SetTime_DD = Byte.parseByte(currentDateAndTime.substring(8,10));
                SetTime_MM = Byte.parseByte(currentDateAndTime.substring(6,8));
                SetTime_YY = Byte.parseByte(currentDateAndTime.substring(12,14));

                Log.i("HOUR --- ", SetTime_HH+":"+SetTime_min+":"+SetTime_S+"   "+SetTime_MM+"."+SetTime_DD+"."+SetTime_YY+"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                // This branch matches the id 1 branch except for the task type; the literal 2
                // equals id here.
                ThreadConnected threadConnected = new ThreadConnected(2, bluetoothSocket, device.getName(), context, ThreadConnectBluetoothDevice.this);
                threadConnected.start();

                mTimer = new Timer();
                mMyTimerTask2 = new MyTimerTask2("Bluetooth", threadConnected);
                mTimer.schedule(mMyTimerTask2, 1000, 200);

                Log.d(TAG, "Connect to device" + device);

                // Clock-sync frame for the device, queued three times
                byte[] bytesToSendTime = new byte[16];

                bytesToSendTime[0] = (byte)187;
                bytesToSendTime[1] = (byte)117;
                bytesToSendTime[2] = (byte)1;
                bytesToSendTime[3] = (byte)3;
                bytesToSendTime[4] = SetTime_HH;
                bytesToSendTime[5] = SetTime_min;
                bytesToSendTime[6] = SetTime_S;
                bytesToSendTime[7] = (byte)0;
                bytesToSendTime[8] = SetTime_DD;
                bytesToSendTime[9] = SetTime_MM;
                bytesToSendTime[10] = SetTime_YY;
                bytesToSendTime[11] = (byte)0;
                bytesToSendTime[12] = (byte)0;
                bytesToSendTime[13] = (byte)0;
                bytesToSendTime[14] = mMyTimerTask2.XOR(bytesToSendTime);
                bytesToSendTime[15] = (byte)238;

                String strByteArray = Arrays.toString(bytesToSendTime);

                strByteArray=strByteArray.substring(1,strByteArray.length()-1);
                mMyTimerTask2.linkList.add(strByteArray);
                mMyTimerTask2.linkList.add(strByteArray);
                mMyTimerTask2.linkList.add(strByteArray);
            }

            // Reported as connected even for an id other than 1 or 2, in which case no reader
            // thread or timer is started.
            msg = handler.obtainMessage(STATUS_CONNECTED, id, 0, view);

        }

        else {
            msg = handler.obtainMessage(STATUS_NO_CONNECTION, id, 0, view);
        }

        // The connected and not-connected outcomes both end here with one message.
        handler.sendMessage(msg);

    }

    /**
     * Sends STATUS_CLOSE, closes the socket, and stops the timer and this id's task, then starts a
     * new attempt with the same device, UUID, view, handler and service. Expects a run that
     * connected with id 1 or 2, since that is where mTimer and the task are set.
     */
    public void cancel() {
        msg = handler.obtainMessage(STATUS_CLOSE, id, 0, view);
        handler.sendMessage(msg);
        try {
            bluetoothSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mTimer.cancel();
        if (id == 1) {
            mMyTimerTask.cancel();
        } else if (id == 2) {
            mMyTimerTask2.cancel();
        }

        // Start a fresh connection attempt and register it with the service
        ThreadConnectBluetoothDevice threadConnectBluetoothDevice;
        // The new thread builds its own socket in its constructor, so the closed one is not
        // reused.
        threadConnectBluetoothDevice = new ThreadConnectBluetoothDevice(id, device, uuid, view, context, handler, bluetoothService);
        threadConnectBluetoothDevice.start();
        if (id == 1) {
            // The service is told about the replacement only for ids 1 and 2.
            bluetoothService.setThreadConnectBluetoothDevice(threadConnectBluetoothDevice);
        } else if (id == 2) {
            bluetoothService.setThreadConnectBluetoothDevice2(threadConnectBluetoothDevice);
        }
    }

    /**
     * Like cancel but reports STATUS_CLOSE_LASER_BATTERY and starts no new connection attempt, so
     * the device stays disconnected.
     */
    public void cancel2() {
        msg = handler.obtainMessage(STATUS_CLOSE_LASER_BATTERY, id, 0, view);
        handler.sendMessage(msg);
        try {
            bluetoothSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mTimer.cancel();
        if (id == 1) {
            mMyTimerTask.cancel();
        } else if (id == 2) {
            mMyTimerTask2.cancel();
        }
    }

}
