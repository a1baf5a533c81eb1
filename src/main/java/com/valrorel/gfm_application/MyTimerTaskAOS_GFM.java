/*
 * Drives a timed automatic measurement as a TimerTask in two phases counted in runs. After 30 runs
 * it broadcasts a command whose 16-bit value depends on
 * gfmWorkData.recalculatedConcentrationCH4_0BDouble. It then counts timeCounter more runs and
 * broadcasts a "save" timer-end event. On the next run it broadcasts the stop frame, an optional
 * purge frame and a "finish" event, stops the SD write service, clears its comment, photo name and
 * barcode, and cancels itself. State between runs lives in counter and the two phase flags.
 */
package com.valrorel.gfm_application;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.TimerTask;

public class MyTimerTaskAOS_GFM extends TimerTask {

    Context context;
    GFM_workData gfmWorkData;
    ConfigFile_1 configFile_1;

    String[] wordsConfig;

    String[] myArrTime;

    /**
     * Counts runs within the current phase and is reset to 0 when the first phase ends.
     */
    int counter = 0;
    int timeCounter;

    boolean flagFirstDimension = true;
    boolean flagSecondDimension = false;

    GFMWriteSdFullService gfmWriteSdFullService;

    boolean flagAutomaticPurge = false;

    public MyTimerTaskAOS_GFM(Context context, GFM_workData gfmWorkData, ConfigFile_1 configFile_1, String[] myArrTime,
                              GFMWriteSdFullService gfmWriteSdFullService, boolean flagAutomaticPurge) {

        this.context = context;
        this.gfmWorkData = gfmWorkData;
        this.configFile_1 = configFile_1;
        this.myArrTime = myArrTime;
        this.gfmWriteSdFullService = gfmWriteSdFullService;

        wordsConfig = configFile_1.readConfigFile();

        this.flagAutomaticPurge = flagAutomaticPurge;

        // Config entry 1 is matched against the first five entries of myArrTime to give 60, 90,
        // 120, 150 or 180 runs. With no match timeCounter stays 0, so the save event goes out on
        // the same run as the phase switch and the stop sequence on the next.
        if (wordsConfig[1].equals(myArrTime[0]))
            timeCounter = 60;
        else if (wordsConfig[1].equals(myArrTime[1]))
            timeCounter = 90;
        else if (wordsConfig[1].equals(myArrTime[2]))
            timeCounter = 120;
        else if (wordsConfig[1].equals(myArrTime[3]))
            timeCounter = 150;
        else if (wordsConfig[1].equals(myArrTime[4]))
            timeCounter = 180;
    }

    @Override
    public void run() {



        if (flagFirstDimension) {
            // Runs 1 to 30 only increment the counter; the command is sent on the 31st run, when
            // counter has reached 30.
            if (counter == 30) {

                int sum = 0;

                // Above 50 gives 3500, below 10 gives 1500, and 10 up to 50 gives 2500. A NaN
                // reading fails every comparison and leaves sum at 0.
                if (gfmWorkData.recalculatedConcentrationCH4_0BDouble > 50f) {

                    sum = 3500;
                } else if (gfmWorkData.recalculatedConcentrationCH4_0BDouble <= 50f) {
                    if (gfmWorkData.recalculatedConcentrationCH4_0BDouble < 10f) {
                        sum = 1500;
                    } else if (gfmWorkData.recalculatedConcentrationCH4_0BDouble >= 10f) {
                        sum = 2500;
                    }
                }

                int lowByte;
                int highByte;

                // The value is split into two bytes, low in byte 8 and high in byte 9. For 3500,
                // highByte = 13 and lowByte = 172, which the byte cast stores as -84.
                highByte = sum / 256;
                lowByte = sum % 256;

                // make command
                byte[] myCommand = new byte[16];

                myCommand[0] = -69;
                myCommand[1] = 117;
                myCommand[2] = 1;
                myCommand[3] = -53;
                myCommand[4] = 0;

                myCommand[5] = 0;
                myCommand[6] = 0;
                myCommand[7] = 0;
                myCommand[8] = (byte) lowByte;
                myCommand[9] = (byte) highByte;

                myCommand[14] = gfmWorkData.XOR(myCommand);
                myCommand[15] = -18;

                //send on click

                Intent intent1_on_click_gfm = new Intent("send-on-click-data-event");
                intent1_on_click_gfm.putExtra("command", myCommand);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent1_on_click_gfm);

                counter = 0;
                // Setting the second flag here lets the second-phase block below run in this same
                // run with counter 0.
                flagFirstDimension = false;
                flagSecondDimension = true;
            }

            // Checked again because the flag may have just been cleared above; otherwise the reset
            // counter would enter the second phase at 1 instead of 0.
            if (flagFirstDimension) {
                counter += 1;

            }
        }
        if (flagSecondDimension) {

            //save

            if (counter == timeCounter) {

                Intent intent1_on_click_gfm = new Intent("timer-end-event");
                intent1_on_click_gfm.putExtra("command", "save");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent1_on_click_gfm);
            }
            if (counter == timeCounter + 1) {

                // stop write sd (FLAG STOP) !!!

                // make command
                byte[] myCommand = new byte[16];

                //stop measure command
                myCommand[0] = -69;
                myCommand[1] = 117;
                myCommand[2] = 1;
                myCommand[3] = 50;
                myCommand[4] = 0;

                myCommand[5] = 0;
                myCommand[6] = 0;
                myCommand[7] = 0;
                myCommand[8] = 0;
                myCommand[9] = 0;

                myCommand[14] = gfmWorkData.XOR(myCommand);
                myCommand[15] = -18;

                //send to ble

                Intent intent1_on_click_gfm = new Intent("send-on-click-data-event");
                intent1_on_click_gfm.putExtra("command", myCommand);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent1_on_click_gfm);

                // Sent right after the stop frame, in the same run, and only when automatic purge
                // was requested at construction.
                if (flagAutomaticPurge) {
                    // purge command
                    byte[] myCommandPurge = new byte[16];

                    myCommandPurge[0] = -69;
                    myCommandPurge[1] = 117;
                    myCommandPurge[2] = 1;
                    myCommandPurge[3] = 49;
                    myCommandPurge[4] = 0;

                    myCommandPurge[5] = 0;
                    myCommandPurge[6] = 0;
                    myCommandPurge[7] = 0;
                    myCommandPurge[8] = 120;
                    myCommandPurge[9] = 0;


                    myCommandPurge[14] = gfmWorkData.XOR(myCommandPurge);
                    myCommandPurge[15] = -18;

                    final Intent intent1_on_click_gfm_purge = new Intent("send-on-click-data-event");
                    intent1_on_click_gfm_purge.putExtra("command", myCommandPurge);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent1_on_click_gfm_purge);
                }


                //send to finish

                Intent intent2_on_click_gfm = new Intent("timer-end-event");
                intent2_on_click_gfm.putExtra("command", "finish");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent2_on_click_gfm);

                // stop write thread
                gfmWriteSdFullService.setActive("STOPPED");


                gfmWriteSdFullService.setComment("");
                gfmWriteSdFullService.setPhotoName("");
                gfmWriteSdFullService.setBarcode("");


                // TimerTask.cancel stops further runs of this task only; the Timer it was
                // scheduled on keeps running.
                cancel();
            }
            counter += 1;

        }
    }
}
