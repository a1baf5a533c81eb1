package com.valrorel.gfm_application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Asks the laser for its calibration table, as PressureTable does for the pressure table; the
 * reply comes back as "send-on-table-laser-event".
 */
public class LaserTable {

    Context context;

    public LaserTable(Context context) {
        this.context = context;
    }

    /**
     * The 5-byte frame start, function, table type, block, checksum: 0x0d^0x1d^0x22^0x00 = 0x32.
     */
    public void readTable() {

        Log.d("TABLE", "Command read laser table");

        byte[] rawData = new byte[]{0x0d, 0x1d, 0x22, 0x00, 0x32};

        Intent intent = new Intent("send-on-click-laser-data-event");
        intent.putExtra("command", rawData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
