/*
 * A periodic TimerTask that writes one frame to ThreadConnected per run. It sends the oldest
 * queued command in linkList if there is one, otherwise a default 16-byte request. Queued commands
 * are strings of comma-separated byte values, and only one is sent per run, so the default request
 * waits until the queue is empty.
 */
package com.valrorel.gfm_application;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

public class MyTimerTask extends TimerTask {

    String device_type;

    // gfm
    byte[] myByteSendArr = new byte[16];
    byte[] myByteSendArrCommand = new byte[16];


    // queued commands, sent before the default request
    List<String> linkList = new LinkedList<>();

    ThreadConnected threadConnected;


    public MyTimerTask(String device_type, ThreadConnected threadConnected) {
        this.device_type = device_type;
        this.threadConnected = threadConnected;
    }

    /**
     * XORs bytes 1 to 13, leaving out bytes 0, 14 and 15. For the default frame, 117 ^ 1 = 116
     * goes into byte 14.
     */
    public byte XOR(byte[] array) {
        byte crc = array[1];
        for(int i = 2; i <= 13; i++) {
            crc = (byte) (crc ^ array[i]);
        }
        return crc;
    }


    @Override
    public void run() {

        if (linkList.isEmpty()) {
            Log.d("Some", "some");

            // The same array is refilled on each run; bytes 4 to 13 are never written, so they
            // stay zero.
            myByteSendArr[0] = -69;
            myByteSendArr[1] = 117;
            myByteSendArr[2] = 1;
            myByteSendArr[3] = 0;

            myByteSendArr[14] = XOR(myByteSendArr);
            myByteSendArr[15] = -18;

            threadConnected.write(myByteSendArr);
        }

        else {
            // comma-separated byte values
            String[] stringAsStringArray = linkList.get(0).split(",");

            byte[] stringAsByteArray = new byte[stringAsStringArray.length];

            for(int i = 0; i < stringAsStringArray.length; i++) {

                // Byte.parseByte accepts only -128 to 127, so a value such as 200 throws before
                // the entry is removed. An exception escaping run also ends the Timer's thread.
                stringAsByteArray[i] = Byte.parseByte(stringAsStringArray[i].trim());
            }

            threadConnected.write(stringAsByteArray);
            linkList.remove(0);
        }
    }
}
