/*
 * Uses the same queue-or-default pattern as MyTimerTask, one frame per run to ThreadConnected.
 * Here the default frame is 5 bytes long, with its XOR value in the last byte.
 */
package com.valrorel.gfm_application;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

public class MyTimerTask2 extends TimerTask {

    String device_type;

    // laser
    byte[] myByteSendArr = new byte[5];

    // queued commands, sent before the default request
    List<String> linkList = new LinkedList<>();

    ThreadConnected threadConnected;

    public MyTimerTask2(String device_type, ThreadConnected threadConnected) {
        this.device_type = device_type;
        this.threadConnected = threadConnected;
    }

    /**
     * XORs bytes 0 to 3 into the value stored in byte 4. For the default frame 13 ^ 29 = 16, and
     * the two zero bytes leave it unchanged.
     */
    public byte XOR(byte[] array) {
        byte crc = array[0];
        for(int i = 1; i <= 3; i++) {
            crc = (byte) (crc ^ array[i]);
        }
        return crc;
    }


    @Override
    public void run() {

        if (linkList.isEmpty()) {
            Log.d("Some", "some");

            // laser config
            myByteSendArr[0] = 13;
            myByteSendArr[1] = 29;
            myByteSendArr[2] = 0x00;
            myByteSendArr[3] = 0x00;

            myByteSendArr[4] = XOR(myByteSendArr);

            threadConnected.write(myByteSendArr);
        }

        else {

            Log.d("TEST CALIBRATION", linkList.get(0));

            // laser config
            String[] stringAsStringArray = linkList.get(0).split(",");

            // Queued bytes are written exactly as parsed; nothing is appended, so any check byte
            // must already be in the string.
            byte[] stringAsByteArray = new byte[stringAsStringArray.length];

            for(int i = 0; i < stringAsStringArray.length; i++) {
                stringAsByteArray[i] = Byte.parseByte(stringAsStringArray[i].trim());
            }

            threadConnected.write(stringAsByteArray);

            // Removal comes after the write, so a parse failure leaves the entry at the head of
            // the queue.
            linkList.remove(0);
        }
    }
}
