/*
 * Counts runs of a timed manual laser measurement until the configured minutes, converted to a run
 * count, have passed. It then sends a 16-byte stop frame on send-on-click-data-event, a 6-byte
 * frame on send-on-click-laser-data-event, and a purge frame if automatic purge was requested.
 * Finally it broadcasts a finish event, marks the write service stopped and cancels itself.
 */
package com.valrorel.gfm_application;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.TimerTask;

public class MyTimerTaskManualLaser extends TimerTask {

    Context context;
    GFM_workData gfmWorkData;
    LaserWriteSdFullService laserWriteSdFullService;
    int minutes;
    int seconds;
    int counter = 0;
    boolean flagAutomaticPurge;

    public MyTimerTaskManualLaser(Context context, GFM_workData gfmWorkData, LaserWriteSdFullService laserWriteSdFullService, int minutes, boolean flagAutomaticPurge){
        this.context = context;
        this.gfmWorkData = gfmWorkData;
        this.laserWriteSdFullService = laserWriteSdFullService;
        this.minutes = minutes;
        // Run-count target: for example, minutes 2 gives 120.
        seconds = minutes * 60;
        this.flagAutomaticPurge = flagAutomaticPurge;
    }

    @Override
    public void run(){
        // The counter is tested before it is incremented, so the finish happens on call seconds +
        // 2. With seconds 60, calls 1 to 61 only count and call 62 (counter 61) finishes.
        if(counter == seconds + 1){

            byte[] command_6 = new byte[16];
            command_6[0] = (byte)(0xbb);
            command_6[1] = (byte)(0x75);
            command_6[2] = (byte)(0x01);
            command_6[3] = (byte)(0x32); //0x32 50
            command_6[4] = (byte)(0);
            command_6[5] = (byte)(0);
            command_6[6] = (byte)(0);
            command_6[7] = (byte)(0);
            command_6[8] = (byte)(0);
            command_6[9] = (byte)(0);
            command_6[14] = gfmWorkData.XOR(command_6);
            command_6[15] = (byte)(0xee);
            Intent intent_0 = new Intent("send-on-click-data-event");
            intent_0.putExtra("command", command_6);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent_0);

            // Laser frame: three fixed bytes, a pulse value, the XOR of bytes 0..3 (bytes 4 and 5
            // are still 0 when the XOR runs) and a trailing 0. With these values the checksum is
            // 0x0d ^ 0x1d ^ 0x11 ^ 0x01 = 0x00.
            int purgePulse = 1;
            byte[] command_0 = new byte[6];
            command_0[0] = (byte)(0x0d);
            command_0[1] = (byte)(0x1d);
            command_0[2] = (byte)(0x11);
            command_0[3] = (byte)(purgePulse);
            command_0[4] = XOR(command_0);
            command_0[5] = (byte)(0);
            Intent intent_00 = new Intent("send-on-click-laser-data-event");
            intent_00.putExtra("command", command_0);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent_00);

            if(flagAutomaticPurge){
                byte[] command_7 = new byte[16];
                command_7[0] = (byte)(0xbb);
                command_7[1] = (byte)(0x75);
                command_7[2] = (byte)(0x01);
                command_7[3] = (byte)(0x31);
                command_7[4] = (byte)(0);
                command_7[5] = (byte)(0);
                command_7[6] = (byte)(0);
                command_7[7] = (byte)(0);
                command_7[8] = (byte)(0x78);
                command_7[9] = (byte)(0);
                command_7[14] = gfmWorkData.XOR(command_7);
                command_7[15] = (byte)(0xee);
                Intent intent_1 = new Intent("send-on-click-data-event");
                intent_1.putExtra("command", command_7);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent_1);
            }

            // The finish broadcast goes out after the device frames; the write service is then
            // marked stopped and its text fields are cleared.
            Intent intent = new Intent("timer-end-event");
            intent.putExtra("command", "finish");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            laserWriteSdFullService.setActive("STOPPED");
            laserWriteSdFullService.setPhotoName("");
            laserWriteSdFullService.setComment("");
            this.cancel();
        }
        // Still runs once after cancel, since cancel only prevents further scheduled runs.
        counter++;
    }

    /**
     * XORs every byte of the array starting from element 0; trailing zero bytes do not change the
     * result. An empty array throws ArrayIndexOutOfBoundsException on values[0].
     */
    public byte XOR(byte[] values){
        byte result = values[0];
        for(int i = 1; i < values.length; i++){
            result = (byte)(result ^ values[i]);
        }
        return result;
    }
}
