/*
 * Runs a timed leak measurement as a state machine, driven by repeated run calls that share one
 * counter and four phase flags. The first phase collects 60 background concentration samples and
 * broadcasts their average. It then sends a 16-byte device frame whose time value depends on the
 * current recalculated CH4 concentration, and that value may also insert a 30-run pause. Three
 * sampling phases then store per-run leak, flow and concentration-difference values in the unit
 * named by the first config word, and broadcast each phase's average leak. After the last phase it
 * merges all samples into 181-slot arrays, broadcasts them with start and end times, sends a stop
 * frame and an optional purge frame, marks the write service stopped and cancels itself.
 */
package com.valrorel.gfm_application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

public class MyTimerTaskEPA_GFM extends TimerTask {

    Context context;
    GFM_workData gfmWorkData;
    ConfigFile_1 configFile_1;
    GFMWriteSdFullService gfmWriteSdFullService;
    /**
     * Config words are read once in the constructor; only element 0 is consulted, to pick the unit
     * branch in each sampling phase.
     */
    String[] wordsConfig;
    boolean flagAutomaticPurge;
    /**
     * Shared run counter for whichever phase is active; every phase boundary resets it to 0, so it
     * counts runs within the current phase or the pause.
     */
    int counter = 0;
    /**
     * Phase flags are set one at a time, starting in the background phase; all four are false
     * while flagPause holds the 30-run gap before the second phase.
     */
    boolean flagFirstDimension = true;
    boolean flagSecondDimension = false;
    boolean flagThirdDimension = false;
    boolean flagFoursDimension = false;

    int timeCounter = 180;
    /**
     * Set when the background phase finishes with a concentration above 50 or below 10; the pause
     * block then counts 30 runs before starting the first leak minute.
     */
    boolean flagPause = false;

    /**
     * Background samples, one per run for counter 0..59.
     */
    double[] backArr = new double[60];
    double[] firstMinuteLeakArr = new double[60];
    double[] secondMinuteLeakArr = new double[60];
    /**
     * The third leak minute holds 61 samples (counter 0..60), so its average divides by 61, not
     * 60.
     */
    double[] thirdMinuteLeakArr = new double[61];

    double[] firstMinuteFlowArr = new double[60];
    double[] secondMinuteFlowArr = new double[60];
    double[] thirdMinuteFlowArr = new double[61];

    double[] firstMinuteCH4Arr = new double[60];
    double[] secondMinuteCH4Arr = new double[60];
    double[] thirdMinuteCH4Arr = new double[61];

    /**
     * Merged results: slots 0-59 come from the first minute, 60-119 from the second and 120-180
     * from the third, giving 60 + 60 + 61 = 181.
     */
    double[] totalCH4DimensionArr = new double[181];
    double[] totalFlowRateDimensionArr = new double[181];
    double[] totalLeakDimensionArr = new double[181];



    /**
     * Pattern for both timestamps; startTime is fixed at construction and endTime at the final
     * run.
     */
    String timePattern;
    String startTime;
    String endTime;

    public MyTimerTaskEPA_GFM(Context context, GFM_workData gfmWorkData, ConfigFile_1 configFile_1, GFMWriteSdFullService gfmWriteSdFullService, boolean flagAutomaticPurge, String timePattern){
        this.context = context;
        this.gfmWorkData = gfmWorkData;
        this.configFile_1 = configFile_1;
        this.gfmWriteSdFullService = gfmWriteSdFullService;
        // Config is read once here, so a unit change after construction does not affect this
        // measurement.
        wordsConfig = this.configFile_1.readConfigFile();
        this.flagAutomaticPurge = flagAutomaticPurge;
        this.timePattern = timePattern;
        startTime = new SimpleDateFormat(timePattern, Locale.getDefault()).format(new Date());
    }


    @Override
    public void run() {
        // Accumulators are locals, so each run starts its sums from 0.0; only the run that
        // finishes a phase sums an array.
        double chanelBackA = 0.0;
        double averageBack = 0.0;

        double chanelLeakA = 0.0;
        double averageLeak = 0.0;

        //Заполняем массив backArr значениями фоновой концентрации CH4
        if(flagFirstDimension){

            // Runs with counter 0..59 store one background sample each; the 61st run (counter 60)
            // averages them and ends the phase without storing a sample.
            if(counter == 60){
                for(double element : backArr){
                    chanelBackA += element;
                }
                averageBack = chanelBackA / backArr.length;
                Log.d("EPA COMMAND", "backArr.length " + backArr.length);

                Intent intent = new Intent("timer-end-event");
                intent.putExtra("command", "backData");
                intent.putExtra("data", averageBack);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // Chooses a time value from the recalculated concentration: above 50 gives 3500
                // with a pause, 10 to 50 inclusive gives 2500 with no pause, and below 10 gives
                // 1500 with a pause. A NaN matches no branch and leaves time 0 with no pause.
                int time = 0;
                if(gfmWorkData.recalculatedConcentrationCH4_0BDouble > 50.0){
                    time = 3500;
                    flagPause = true;
                }else if(gfmWorkData.recalculatedConcentrationCH4_0BDouble >= 10.0 && gfmWorkData.recalculatedConcentrationCH4_0BDouble <= 50.0){
                    time = 2500;
                }else if(gfmWorkData.recalculatedConcentrationCH4_0BDouble < 10.0){
                    time = 1500;
                    flagPause = true;
                }

                // Splits time into two bytes: 3500 = 13*256 + 172 gives high 13 and low 172. The
                // frame stores them low byte first, in slots 8 and 9.
                int timeHighByte = (time / 256);
                int timeLowByte = time % 256;

                byte[] command_3 = new byte[16];
                command_3[0] = (byte)(0xbb);
                command_3[1] = (byte)(0x75);
                command_3[2] = (byte)(0x01);
                command_3[3] = (byte)(0xcb);
                command_3[4] = (byte)(0);
                command_3[5] = (byte)(0);
                command_3[6] = (byte)(0);
                command_3[7] = (byte)(0);
                command_3[8] = (byte)(timeLowByte);
                command_3[9] = (byte)(timeHighByte);
                // The checksum is computed before bytes 14 and 15 are filled, so both are still 0
                // when it runs.
                command_3[14] = gfmWorkData.XOR(command_3);
                command_3[15] = (byte)(0xee);

                Intent intent_1 = new Intent("send-on-click-data-event");
                intent_1.putExtra("command", command_3);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent_1);

                // Without a pause, the second phase starts in this same run, because its block
                // below sees counter 0 and flagSecondDimension true. With a pause, all phase flags
                // stay false until the pause block restarts them.
                counter = 0;
                if(!flagPause){
                    flagFirstDimension = false;
                    flagSecondDimension = true;
                    flagThirdDimension = false;
                    flagFoursDimension = false;
                }else {
                    flagFirstDimension = false;
                }

            }else if(counter < 60){
                chanelBackA = gfmWorkData.concFonaManual;
                backArr[counter] = chanelBackA;
            }
            // Increments only while still collecting; after the phase ends the counter stays 0 for
            // the pause or the next phase.
            if(flagFirstDimension)counter++;
        }


        // The pause counts runs from 0, and the run that ended phase one already moves it to 1.
        // The run that sees 30 resets the counter and starts the second phase, which records its
        // first sample in that same run.
        if(flagPause){
            if(counter == 30){
                flagPause = false;
                flagSecondDimension = true;
                flagThirdDimension = false;
                flagFoursDimension = false;
                counter = 0;
            }else if(counter < 30){
                counter++;
            }
        }

        if(flagSecondDimension){

            // Same shape as the background phase: counter 0..59 stores, and counter 60 averages
            // and hands over to the third phase, whose block runs in this same call and records
            // its sample 0.
            if(counter == 60){
                for(double element : firstMinuteLeakArr){
                    chanelLeakA += element;
                }
                averageLeak = chanelLeakA / firstMinuteLeakArr.length;
                Log.d("EPA COMMAND", "firstMinuteLeakArr.length " + firstMinuteLeakArr.length);

                Intent intent_2 = new Intent("timer-end-event");
                intent_2.putExtra("command", "firstMinuteLeak");
                intent_2.putExtra("data", averageLeak);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent_2);

                counter = 0;
                flagFirstDimension = false;
                flagSecondDimension = false;
                flagThirdDimension = true;
                flagFoursDimension = false;

            }else if(counter < 60){
                // Leak per run is the concentration difference times flow divided by 100, scaled
                // for the unit. With difference 2.0 and flow 50, lpm gives 1.0, cfm gives 0.035315
                // and g/h gives 35.315. If no unit word matches, leak stays 0 and the flow slot
                // stays 0.0.
                double leakInCH4_OneSecond = 0.0;
                if(wordsConfig[0].contains("lpm")){
                    leakInCH4_OneSecond = ((gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * (gfmWorkData.speedOfFlow)) / 100;
                    firstMinuteFlowArr[counter] = gfmWorkData.speedOfFlow;
                }else if(wordsConfig[0].contains("cfm")){
                    leakInCH4_OneSecond = (((gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * (gfmWorkData.speedOfFlow)) * 0.035315) / 100;
                    // Only the cfm branch stores a scaled flow; lpm and g/h store the raw speed.
                    firstMinuteFlowArr[counter] = gfmWorkData.speedOfFlow * 0.035315;
                }else if(wordsConfig[0].contains("g/h")){
                    leakInCH4_OneSecond = (((gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * (gfmWorkData.speedOfFlow)) * 0.035315) / 100 * 1000.0;
                    firstMinuteFlowArr[counter] = gfmWorkData.speedOfFlow;
                }
                firstMinuteLeakArr[counter] = leakInCH4_OneSecond;
                // The concentration difference is stored unscaled, whatever the unit.
                firstMinuteCH4Arr[counter] = gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual;
            }
            // The counter advances only while this phase is still active, so a finished phase
            // leaves 0 for the next one.
            if(flagSecondDimension){
                counter++;
            }
        }

        if(flagThirdDimension){

            // Second leak minute, identical to the first except for its arrays; finishing it
            // switches to the final phase within the same run.
            if(counter == 60){
                for(double element : secondMinuteLeakArr){
                    chanelLeakA += element;
                }
                averageLeak = chanelLeakA / secondMinuteLeakArr.length;
                Log.d("EPA COMMAND", "secondMinuteLeakArr.length " + secondMinuteLeakArr.length);

                Intent intent_2 = new Intent("timer-end-event");
                intent_2.putExtra("command", "secondMinuteLeak");
                intent_2.putExtra("data", averageLeak);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent_2);

                counter = 0;
                flagFirstDimension = false;
                flagSecondDimension = false;
                flagThirdDimension = false;
                flagFoursDimension = true;

            }else if(counter < 60){
                // Same unit formulas as the first minute, written into the second-minute arrays.
                double leakInCH4_OneSecond = 0.0;
                if(wordsConfig[0].contains("lpm")){
                    leakInCH4_OneSecond = ((gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * (gfmWorkData.speedOfFlow)) / 100;
                    secondMinuteFlowArr[counter] = gfmWorkData.speedOfFlow;
                }else if(wordsConfig[0].contains("cfm")){
                    leakInCH4_OneSecond = (((gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * (gfmWorkData.speedOfFlow)) * 0.035315) / 100;
                    secondMinuteFlowArr[counter] = gfmWorkData.speedOfFlow * 0.035315;
                }else if(wordsConfig[0].contains("g/h")){
                    leakInCH4_OneSecond = (((gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * (gfmWorkData.speedOfFlow)) * 0.035315) / 100 * 1000.0;
                    secondMinuteFlowArr[counter] = gfmWorkData.speedOfFlow;
                }
                secondMinuteLeakArr[counter] = leakInCH4_OneSecond;
                secondMinuteCH4Arr[counter] = gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual;
            }
            if(flagThirdDimension){
                counter++;
            }
        }

        if(flagFoursDimension){

            // The final phase stores samples at counter 0..60 and finishes on counter 61, one run
            // later than the other leak phases.
            if(counter == 61){
                for(double element : thirdMinuteLeakArr){
                    chanelLeakA += element;
                }
                averageLeak = chanelLeakA / thirdMinuteLeakArr.length;
                Log.d("EPA COMMAND", "thirdMinuteLeakArr.length " + thirdMinuteLeakArr.length);

                // Copies the three minutes end to end into the 181-slot totals; the third loop
                // writes offsets 120..180.
                for(int i = 0; i < firstMinuteLeakArr.length; i++){
                    totalLeakDimensionArr[i] = firstMinuteLeakArr[i];
                    totalFlowRateDimensionArr[i] = firstMinuteFlowArr[i];
                    totalCH4DimensionArr[i] = firstMinuteCH4Arr[i];
                }

                for(int i = 0; i < secondMinuteLeakArr.length; i++){
                    totalLeakDimensionArr[i + 60] = secondMinuteLeakArr[i];
                    totalFlowRateDimensionArr[i + 60] = secondMinuteFlowArr[i];
                    totalCH4DimensionArr[i + 60] = secondMinuteCH4Arr[i];
                }

                for(int i = 0; i < thirdMinuteLeakArr.length; i++){
                    totalLeakDimensionArr[i + 120] = thirdMinuteLeakArr[i];
                    totalFlowRateDimensionArr[i + 120] = thirdMinuteFlowArr[i];
                    totalCH4DimensionArr[i + 120] = thirdMinuteCH4Arr[i];
                }

                endTime = new SimpleDateFormat(timePattern, Locale.getDefault()).format(new Date());

                // The final broadcast carries the third-minute average plus all merged arrays and
                // both timestamps, so a receiver gets the full record in one event.
                Intent intent_2 = new Intent("timer-end-event");
                intent_2.putExtra("command", "thirdMinuteLeak");
                intent_2.putExtra("data", averageLeak);
                intent_2.putExtra("totalLeakDimensionArr", totalLeakDimensionArr);
                intent_2.putExtra("totalFlowRateDimensionArr", totalFlowRateDimensionArr);
                intent_2.putExtra("totalCH4DimensionArr", totalCH4DimensionArr);
                intent_2.putExtra("startTime", startTime);
                intent_2.putExtra("endTime", endTime);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent_2);

                // flagFoursDimension is left true; the increment at the end of this run still
                // happens, but cancel below stops any later scheduled runs.
                counter = 0;
                flagFirstDimension = false;
                flagSecondDimension = false;
                flagThirdDimension = false;
                flagFoursDimension = true;

                // Sent on every finish; same frame layout as the earlier one, with zero time
                // bytes.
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

                // This extra frame is sent only when automatic purge was requested at
                // construction.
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

                // Marks the write service stopped and clears its per-measurement text fields
                // before cancelling.
                gfmWriteSdFullService.setActive("STOPPED");
                gfmWriteSdFullService.setComment("");
                gfmWriteSdFullService.setPhotoName("");
                gfmWriteSdFullService.setBarcode("");
                this.cancel();

            }else if(counter < 61){
                // Same unit formulas as the other minutes; the whole third-minute leak array is
                // logged on every sample run.
                double leakInCH4_OneSecond = 0.0;
                if(wordsConfig[0].contains("lpm")){
                    leakInCH4_OneSecond = ((gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * (gfmWorkData.speedOfFlow)) / 100;
                    thirdMinuteFlowArr[counter] = gfmWorkData.speedOfFlow;
                }else if(wordsConfig[0].contains("cfm")){
                    leakInCH4_OneSecond = (((gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * (gfmWorkData.speedOfFlow)) * 0.035315) / 100;
                    thirdMinuteFlowArr[counter] = gfmWorkData.speedOfFlow * 0.035315;
                }else if(wordsConfig[0].contains("g/h")){
                    leakInCH4_OneSecond = (((gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * (gfmWorkData.speedOfFlow)) * 0.035315) / 100 * 1000.0;
                    thirdMinuteFlowArr[counter] = gfmWorkData.speedOfFlow;
                }
                thirdMinuteLeakArr[counter] = leakInCH4_OneSecond;
                thirdMinuteCH4Arr[counter] = gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual;
                Log.d("EPA COMMAND", Arrays.toString(thirdMinuteLeakArr));
            }
            // Unconditional, unlike in the other phases, because this phase has no successor to
            // start in the same run.
            counter++;
        }
    }
}
