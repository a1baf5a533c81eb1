/*
 * Counts runs and, on every third run, broadcasts reset-update-event with the number of completed
 * three-run groups: runs 3, 6 and 9 send 1, 2 and 3. It never cancels itself.
 */
package com.valrorel.gfm_application;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.TimerTask;

public class MyTimerTaskPurgeReset extends TimerTask {
    int counter = 0;
    Context context;

    public MyTimerTaskPurgeReset(Context context){
        this.context = context;
    }

    @Override
    public void run() {
        counter++;
        if(counter % 3 == 0){
            Intent intent = new Intent("reset-update-event");
            intent.putExtra("counter", counter / 3);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
