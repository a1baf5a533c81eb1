/*
 * Builds a command that asks for block 0 of table type 0x12. It appends an XOR checksum and sends
 * the five bytes as the "command" extra of a local broadcast named
 * "send-on-click-laser-data-event".
 */
package com.valrorel.gfm_application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

public class PressureTable {

    Context context;

    public PressureTable(Context context) {
        this.context = context;
    }

    public void readTable() {

        Log.d("TABLE", "Command read table");

        byte start = 0x0d;
        byte function = 0x1d;
        byte typeOfTable = 0x12;
        byte blockNumber = 0x00;
        byte[] rawData = new byte[]{start, function, typeOfTable, blockNumber};

        byte XORValue = XOR(rawData);   //получаем контрольную сумму
        rawData = Arrays.copyOf(rawData, rawData.length + 1);
        rawData[4] = XORValue;

        Intent intent = new Intent("send-on-click-laser-data-event");
        intent.putExtra("command", rawData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * XORs every byte; data must be non-empty. For the four command bytes, 0x0d^0x1d=0x10,
     * ^0x12=0x02, ^0x00=0x02. It is computed before the array grows, so it covers only the bytes
     * before it.
     */
    public byte XOR(byte[] data) { // функция для расчета контрольной суммы
        byte res = data[0];
        for (int i = 1; i < data.length; i++) {
            res ^= data[i];
        }
        return res;
    }


}
