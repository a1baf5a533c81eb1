/*
 * Runs one fixed multi-step command script per instance and advances one step each time a Timer
 * calls run. The command string picks the script: "SET LOW", "SET HIGH", "INIT" or "ZERO". On a
 * sending step, run fills a 16-byte request frame and gets the byte for index 14 from gfmWorkData.
 * It then posts the frame as a local "send-on-click-data-event" broadcast, followed by a
 * "timer-end-event" carrying progress. Some steps only report progress, and the last step posts a
 * "finish" event and cancels the task. The counter field is the only state kept between calls and
 * is never reset, so each new run of a script needs a new instance.
 */
package com.valrorel.gfm_application;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.TimerTask;

/**
 * run executes on the thread of whichever Timer schedules the task, not on the UI thread, and it
 * touches no views. The rest of the app learns about each step only through the two broadcast
 * actions. A TimerTask that has been scheduled or cancelled cannot be passed to Timer.schedule
 * again, so a repeat of the same script needs a fresh object.
 */
public class MyTimerTaskCalibration_GFM extends TimerTask {
    /**
     * Used only to get the LocalBroadcastManager for every broadcast in run. The reference is held
     * for the task's whole lifetime, so the passed Context stays reachable until the task itself
     * is released.
     */
    Context context;
    /**
     * Step index for the current script, starting at 0. Each run call reads it in every step check
     * and adds one at the end of the matching command branch. Scripts finish at value 8 ("SET
     * LOW", "SET HIGH"), 3 ("INIT") or 4 ("ZERO").
     */
    int counter = 0;
    /**
     * Compared with equals, which is case-sensitive. A string that matches none of the four
     * scripts makes every run call a no-op and leaves counter at 0, so the task keeps firing until
     * someone else cancels it. A null command makes run throw NullPointerException on the first
     * call.
     */
    String command;
    /**
     * Copied into byte 4 of every frame this task sends. In the two SET scripts it also decides
     * the "channel" extra of the finish event.
     */
    byte channel;
    /**
     * Read only at step 1 of "SET LOW" and "SET HIGH", where lb goes to byte 8 and hb to byte 9.
     * Each is narrowed by a byte cast that keeps just the low 8 bits, so 0x1234 becomes 0x34 and
     * 255 becomes -1. The four-argument constructor leaves both at 0.
     */
    int hb, lb;
    /**
     * Its XOR method supplies the byte placed at index 14 of each frame. It receives the frame
     * while indexes 14 and 15 are still 0.
     */
    GFM_workData gfmWorkData;
    /**
     * Leaves hb and lb at their default 0. "INIT" and "ZERO" never read them, so this form is
     * enough for those scripts. A SET script built this way would send 0 in bytes 8 and 9 at step
     * 1.
     */
    public MyTimerTaskCalibration_GFM(Context context, GFM_workData gfmWorkData, String command, byte channel){
        this.context = context;
        this.gfmWorkData = gfmWorkData;
        this.command = command;
        this.channel = channel;
    }
    /**
     * Needed for the step 1 frame of "SET LOW" and "SET HIGH". Watch the order: the parameters
     * come as hb then lb, but the frame stores lb at byte 8 and hb at byte 9.
     */
    public MyTimerTaskCalibration_GFM(Context context, GFM_workData gfmWorkData, String command, int hb, int lb, byte channel){
        this.context = context;
        this.gfmWorkData = gfmWorkData;
        this.command = command;
        this.hb = hb; this.lb = lb;
        this.channel = channel;
    }
    /**
     * Handles exactly one step per call. The four command branches are separate ifs, but their
     * strings differ, so at most one matches. Inside a branch the counter checks are also plain
     * ifs, even where one starts on the same line as the previous closing brace. Because counter
     * changes only at the branch's last line, just one step block runs per call. Keep that
     * increment last: moving it above the checks would shift every script by one step.
     */
    @Override
    public void run() {
        // Takes nine calls. Steps 0 to 4 each send a frame, steps 5 to 7 only report progress, and
        // step 8 posts finish. Progress runs from 1/8 to 8/8, so the finish event comes on the
        // ninth call, one Timer period after 8/8.
        if(command.equals("SET LOW")){
            // The step 0 frame is identical in all four scripts: payload length 7, PID 0x0002,
            // datatype 0. For channel 0x0B, bytes 0 to 13 come out as BB 75 01 36 0B 00 07 00 02
            // 00 00 00 00 00 before the checksum and footer are added.
            if (counter == 0){
                // Each field is a one-element array of which only element 0 is read. Every step
                // block declares its own set, rebuilt on each call, so editing a value in one
                // block changes only that step.
                final byte[] HEADER                = {(byte) 0xBB};
                final byte[] TYPE                  = {(byte) 0x75};
                final byte[] DIRECTION             = {(byte) 0x01};
                final byte[] COMMAND               = {(byte) 0x36};
                final byte[] CHANNEL               = {channel};
                // Every length used in this class fits in one byte, and every PAYLOAD_LENGTH_HB
                // here is 0, so byte 5 is 0 in all frames this task sends.
                final byte[] PAYLOAD_LENGTH_LB     = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB     = {(byte) 0};
                final byte[] PID_LB                = {(byte) 2};
                final byte[] PID_HB                = {(byte) 0};
                final byte[] DATATYPE              = {(byte) 0};
                final byte[] FOOTER                = {(byte) 0xEE};

                // Frame layout: 0 header, 1 type, 2 direction, 3 command, 4 channel, 5 and 6
                // payload length with the high byte first, 7 and 8 PID with the high byte first, 9
                // datatype, 14 checksum, 15 footer. Bytes 10 to 13 are never written, so they keep
                // Java's default of 0. The constants are declared low byte first but are stored
                // high byte first, so keep the indexes as they are when editing.
                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                // Computed after indexes 0 to 9 are final and before the footer is stored, so the
                // array XOR sees still has 0 at index 15. Setting the footer first would hand XOR
                // different contents.
                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                // The frame leaves this class only as a byte-array extra under "command".
                // Receivers registered for "send-on-click-data-event" read it back with
                // getByteArrayExtra. LocalBroadcastManager queues the intent and delivers it to
                // receivers on the main thread, so this call returns before any receiver runs.
                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // On this action the same key "command" holds a String ("update" or "finish"), so
                // receivers must check the action before picking a getter. valueStr is the display
                // form and valueInt the step number. This event is queued after the frame
                // broadcast of the same call.
                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "1/8");
                intent.putExtra("valueInt", 1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            }if (counter == 1){
                final byte[] HEADER                = {(byte) 0xBB};
                final byte[] TYPE                  = {(byte) 0x75};
                final byte[] DIRECTION             = {(byte) 0x01};
                final byte[] COMMAND               = {(byte) 0x36};
                final byte[] CHANNEL               = {channel};
                // The step 1 frames of the two SET scripts are the only ones whose length byte is
                // not 7. Here 20 makes byte 6 equal 0x14, while "SET HIGH" uses 21.
                final byte[] PAYLOAD_LENGTH_LB     = {(byte) 20};
                final byte[] PAYLOAD_LENGTH_HB     = {(byte) 0};
                // lb sits where other steps put the PID low byte, and hb sits in the datatype
                // slot. For example, hb 0x12 and lb 0x34 make bytes 7 to 9 of this frame 01 34 12,
                // since PID_HB is 1.
                final byte[] PID_LB                = {(byte) lb};
                final byte[] PID_HB                = {(byte) 1};
                final byte[] DATATYPE              = {(byte) hb};
                final byte[] FOOTER                = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "2/8");
                intent.putExtra("valueInt", 2);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // Step 2 goes back to fixed values: PID_HB 1, PID_LB 0 and a constant datatype. The
            // constructor values are not used here.
            if (counter == 2){
                final byte[] HEADER                = {(byte) 0xBB};
                final byte[] TYPE                  = {(byte) 0x75};
                final byte[] DIRECTION             = {(byte) 0x01};
                final byte[] COMMAND               = {(byte) 0x36};
                final byte[] CHANNEL               = {channel};
                final byte[] PAYLOAD_LENGTH_LB     = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB     = {(byte) 0};
                final byte[] PID_LB                = {(byte) 0};
                final byte[] PID_HB                = {(byte) 1};
                // The cast stores -126 as the byte 0x82. The same step of "SET HIGH" uses -125
                // instead, and that is one of the only three differences between the two SET
                // scripts.
                final byte[] DATATYPE              = {(byte) -126};
                final byte[] FOOTER                = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "3/8");
                intent.putExtra("valueInt", 3);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // Steps 3 and 4 repeat the step 0 frame except for PID_LB, which is 3 here and 4 in
            // the next block.
            if (counter == 3){
                final byte[] HEADER                = {(byte) 0xBB};
                final byte[] TYPE                  = {(byte) 0x75};
                final byte[] DIRECTION             = {(byte) 0x01};
                final byte[] COMMAND               = {(byte) 0x36};
                final byte[] CHANNEL               = {channel};
                final byte[] PAYLOAD_LENGTH_LB     = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB     = {(byte) 0};
                final byte[] PID_LB                = {(byte) 3};
                final byte[] PID_HB                = {(byte) 0};
                final byte[] DATATYPE              = {(byte) 0};
                final byte[] FOOTER                = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "4/8");
                intent.putExtra("valueInt", 4);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // This is the last frame of the script. The 5/8 it reports is not the end, because
            // three more calls follow that send nothing.
            if (counter == 4){
                final byte[] HEADER                = {(byte) 0xBB};
                final byte[] TYPE                  = {(byte) 0x75};
                final byte[] DIRECTION             = {(byte) 0x01};
                final byte[] COMMAND               = {(byte) 0x36};
                final byte[] CHANNEL               = {channel};
                final byte[] PAYLOAD_LENGTH_LB     = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB     = {(byte) 0};
                final byte[] PID_LB                = {(byte) 4};
                final byte[] PID_HB                = {(byte) 0};
                final byte[] DATATYPE              = {(byte) 0};
                final byte[] FOOTER                = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "5/8");
                intent.putExtra("valueInt", 5);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // Steps 5 to 7 build no frame and only advance progress. For these three calls no
            // request reaches the data event, and how long they take depends on the period the
            // caller gave the Timer.
            if(counter == 5){
                Intent intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "6/8");
                intent.putExtra("valueInt", 6);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            if(counter == 6){
                Intent intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "7/8");
                intent.putExtra("valueInt", 7);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // 8/8 is posted here, but the task runs once more to post finish. A receiver that
            // treats valueInt 8 as completion would act one period early.
            if(counter == 7){
                Intent intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "8/8");
                intent.putExtra("valueInt", 8);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // The finish event has no valueStr or valueInt, only "command" set to "finish", an
            // optional channel and the concentration.
            if(counter == 8){
                Intent intent = new Intent("timer-end-event");
                intent.putExtra("command", "finish");
                // The comparison is on the signed byte. Channel 0x0B maps to "LEAK" and 0x2B to
                // "BACK". Any other value leaves the extra out, so a receiver calling
                // getStringExtra("channel") gets null.
                if(channel == (byte) 0x0B)
                    intent.putExtra("channel", "LEAK");
                else if (channel == (byte) 0x2B)
                    intent.putExtra("channel", "BACK");
                intent.putExtra("concentration", "LOW");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // cancel prevents later scheduled calls but does not stop this one. The counter++
                // below still runs and leaves counter at 9, which no step check matches, so any
                // stray further call would only keep counting.
                this.cancel();
            }
            // Each command branch has its own increment at its end. A task with a different
            // command never changes counter here.
            counter++;
        }
        // Same nine-call layout as "SET LOW". Only the step 1 length (21), the step 2 datatype
        // (-125) and the "HIGH" concentration differ.
        if(command.equals("SET HIGH")){
            if (counter == 0){
                final byte[] HEADER                = {(byte) 0xBB};
                final byte[] TYPE                  = {(byte) 0x75};
                final byte[] DIRECTION             = {(byte) 0x01};
                final byte[] COMMAND               = {(byte) 0x36};
                final byte[] CHANNEL               = {channel};
                final byte[] PAYLOAD_LENGTH_LB     = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB     = {(byte) 0};
                final byte[] PID_LB                = {(byte) 2};
                final byte[] PID_HB                = {(byte) 0};
                final byte[] DATATYPE              = {(byte) 0};
                final byte[] FOOTER                = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "1/8");
                intent.putExtra("valueInt", 1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            }if (counter == 1){
                final byte[] HEADER                = {(byte) 0xBB};
                final byte[] TYPE                  = {(byte) 0x75};
                final byte[] DIRECTION             = {(byte) 0x01};
                final byte[] COMMAND               = {(byte) 0x36};
                final byte[] CHANNEL               = {channel};
                // Length 21 makes byte 6 equal 0x15, one more than the "SET LOW" step 1 frame.
                final byte[] PAYLOAD_LENGTH_LB     = {(byte) 21};
                final byte[] PAYLOAD_LENGTH_HB     = {(byte) 0};
                // lb and hb fill bytes 8 and 9 exactly as in "SET LOW", so this script also needs
                // the six-argument constructor to send anything but 0 there.
                final byte[] PID_LB                = {(byte) lb};
                final byte[] PID_HB                = {(byte) 1};
                final byte[] DATATYPE              = {(byte) hb};
                final byte[] FOOTER                = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "2/8");
                intent.putExtra("valueInt", 2);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            if (counter == 2){
                final byte[] HEADER                = {(byte) 0xBB};
                final byte[] TYPE                  = {(byte) 0x75};
                final byte[] DIRECTION             = {(byte) 0x01};
                final byte[] COMMAND               = {(byte) 0x36};
                final byte[] CHANNEL               = {channel};
                final byte[] PAYLOAD_LENGTH_LB     = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB     = {(byte) 0};
                final byte[] PID_LB                = {(byte) 0};
                final byte[] PID_HB                = {(byte) 1};
                // The cast stores -125 as the byte 0x83.
                final byte[] DATATYPE              = {(byte) -125};
                final byte[] FOOTER                = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "3/8");
                intent.putExtra("valueInt", 3);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // Steps 3 and 4 send the same frames as steps 3 and 4 of "SET LOW", apart from the
            // channel byte both take from the field.
            if (counter == 3){
                final byte[] HEADER                = {(byte) 0xBB};
                final byte[] TYPE                  = {(byte) 0x75};
                final byte[] DIRECTION             = {(byte) 0x01};
                final byte[] COMMAND               = {(byte) 0x36};
                final byte[] CHANNEL               = {channel};
                final byte[] PAYLOAD_LENGTH_LB     = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB     = {(byte) 0};
                final byte[] PID_LB                = {(byte) 3};
                final byte[] PID_HB                = {(byte) 0};
                final byte[] DATATYPE              = {(byte) 0};
                final byte[] FOOTER                = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "4/8");
                intent.putExtra("valueInt", 4);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            if (counter == 4){
                final byte[] HEADER                = {(byte) 0xBB};
                final byte[] TYPE                  = {(byte) 0x75};
                final byte[] DIRECTION             = {(byte) 0x01};
                final byte[] COMMAND               = {(byte) 0x36};
                final byte[] CHANNEL               = {channel};
                final byte[] PAYLOAD_LENGTH_LB     = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB     = {(byte) 0};
                final byte[] PID_LB                = {(byte) 4};
                final byte[] PID_HB                = {(byte) 0};
                final byte[] DATATYPE              = {(byte) 0};
                final byte[] FOOTER                = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "5/8");
                intent.putExtra("valueInt", 5);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // Steps 5 to 7 are progress-only here too, reporting 6/8 to 8/8 without sending a
            // frame.
            if(counter == 5){
                Intent intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "6/8");
                intent.putExtra("valueInt", 6);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            if(counter == 6){
                Intent intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "7/8");
                intent.putExtra("valueInt", 7);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            if(counter == 7){
                Intent intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "8/8");
                intent.putExtra("valueInt", 8);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            if(counter == 8){
                Intent intent = new Intent("timer-end-event");
                intent.putExtra("command", "finish");
                if(channel == (byte) 0x0B)
                    intent.putExtra("channel", "LEAK");
                else if (channel == (byte) 0x2B)
                    intent.putExtra("channel", "BACK");
                // The concentration "HIGH" is the only extra that separates this finish event from
                // the "SET LOW" one on the same channel.
                intent.putExtra("concentration", "HIGH");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // As in "SET LOW", counter ends at 9 once the increment below runs.
                this.cancel();
            }
            counter++;
        }

        // Takes four calls: three frames reported as 1/3 to 3/3, then finish on the fourth. With
        // no progress-only steps, finish comes one Timer period after the last frame.
        if(command.equals("INIT")) {
            if (counter == 0) {
                final byte[] HEADER = {(byte) 0xBB};
                final byte[] TYPE = {(byte) 0x75};
                final byte[] DIRECTION = {(byte) 0x01};
                final byte[] COMMAND = {(byte) 0x36};
                final byte[] CHANNEL = {channel};
                final byte[] PAYLOAD_LENGTH_LB = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB = {(byte) 0};
                final byte[] PID_LB = {(byte) 2};
                final byte[] PID_HB = {(byte) 0};
                final byte[] DATATYPE = {(byte) 0};
                final byte[] FOOTER = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "1/3");
                intent.putExtra("valueInt", 1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            }if (counter == 1){
                final byte[] HEADER                = {(byte) 0xBB};
                final byte[] TYPE                  = {(byte) 0x75};
                final byte[] DIRECTION             = {(byte) 0x01};
                final byte[] COMMAND               = {(byte) 0x36};
                final byte[] CHANNEL               = {channel};
                final byte[] PAYLOAD_LENGTH_LB     = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB     = {(byte) 0};
                final byte[] PID_LB                = {(byte) 0};
                final byte[] PID_HB                = {(byte) 1};
                // The cast stores -122 as the byte 0x86. With PID_HB 1 and PID_LB 0, bytes 7 to 9
                // read 01 00 86, and no constructor values are used.
                final byte[] DATATYPE              = {(byte) -122};
                final byte[] FOOTER                = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "2/3");
                intent.putExtra("valueInt", 2);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // After step 1 this script goes straight to the PID_LB 4 frame. It sends no PID_LB 3
            // frame, unlike the other three scripts.
            if (counter == 2){
                final byte[] HEADER                = {(byte) 0xBB};
                final byte[] TYPE                  = {(byte) 0x75};
                final byte[] DIRECTION             = {(byte) 0x01};
                final byte[] COMMAND               = {(byte) 0x36};
                final byte[] CHANNEL               = {channel};
                final byte[] PAYLOAD_LENGTH_LB     = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB     = {(byte) 0};
                final byte[] PID_LB                = {(byte) 4};
                final byte[] PID_HB                = {(byte) 0};
                final byte[] DATATYPE              = {(byte) 0};
                final byte[] FOOTER                = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                // 3/3 is the last progress update. The next call posts finish instead of another
                // frame.
                intent.putExtra("valueStr", "3/3");
                intent.putExtra("valueInt", 3);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // This finish event carries neither channel nor concentration, so a receiver cannot
            // tell the channel from the event alone.
            if (counter == 3){
                Intent intent = new Intent("timer-end-event");
                intent.putExtra("command", "finish");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // counter becomes 4 after the increment below, which matches no check in this
                // branch.
                this.cancel();
            }
            counter++;
        }
        // Takes five calls: four frames reported as 1/4 to 4/4, then finish. Its frames match
        // steps 0, 2, 3 and 4 of the SET scripts, with datatype -127 in the PID_HB 1 frame and no
        // frame carrying hb or lb.
        if(command.equals("ZERO")) {
            if (counter == 0) {
                final byte[] HEADER = {(byte) 0xBB};
                final byte[] TYPE = {(byte) 0x75};
                final byte[] DIRECTION = {(byte) 0x01};
                final byte[] COMMAND = {(byte) 0x36};
                final byte[] CHANNEL = {channel};
                final byte[] PAYLOAD_LENGTH_LB = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB = {(byte) 0};
                final byte[] PID_LB = {(byte) 2};
                final byte[] PID_HB = {(byte) 0};
                final byte[] DATATYPE = {(byte) 0};
                final byte[] FOOTER = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "1/4");
                intent.putExtra("valueInt", 1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            }
            if (counter == 1) {
                final byte[] HEADER = {(byte) 0xBB};
                final byte[] TYPE = {(byte) 0x75};
                final byte[] DIRECTION = {(byte) 0x01};
                final byte[] COMMAND = {(byte) 0x36};
                final byte[] CHANNEL = {channel};
                final byte[] PAYLOAD_LENGTH_LB = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB = {(byte) 0};
                final byte[] PID_LB = {(byte) 0};
                final byte[] PID_HB = {(byte) 1};
                // The cast stores -127 as the byte 0x81, giving bytes 7 to 9 of 01 00 81.
                final byte[] DATATYPE = {(byte) -127};
                final byte[] FOOTER = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "2/4");
                intent.putExtra("valueInt", 2);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            if (counter == 2) {
                final byte[] HEADER = {(byte) 0xBB};
                final byte[] TYPE = {(byte) 0x75};
                final byte[] DIRECTION = {(byte) 0x01};
                final byte[] COMMAND = {(byte) 0x36};
                final byte[] CHANNEL = {channel};
                final byte[] PAYLOAD_LENGTH_LB = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB = {(byte) 0};
                // Differs from step 0 only in PID_LB 3, giving byte 8 equal 03.
                final byte[] PID_LB = {(byte) 3};
                final byte[] PID_HB = {(byte) 0};
                final byte[] DATATYPE = {(byte) 0};
                final byte[] FOOTER = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                intent.putExtra("valueStr", "3/4");
                intent.putExtra("valueInt", 3);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            if (counter == 3) {
                final byte[] HEADER = {(byte) 0xBB};
                final byte[] TYPE = {(byte) 0x75};
                final byte[] DIRECTION = {(byte) 0x01};
                final byte[] COMMAND = {(byte) 0x36};
                final byte[] CHANNEL = {channel};
                final byte[] PAYLOAD_LENGTH_LB = {(byte) 7};
                final byte[] PAYLOAD_LENGTH_HB = {(byte) 0};
                // The final frame of the script, with PID_LB 4 in byte 8.
                final byte[] PID_LB = {(byte) 4};
                final byte[] PID_HB = {(byte) 0};
                final byte[] DATATYPE = {(byte) 0};
                final byte[] FOOTER = {(byte) 0xEE};

                byte[] request = new byte[16];
                request[0] = HEADER[0];
                request[1] = TYPE[0];
                request[2] = DIRECTION[0];
                request[3] = COMMAND[0];
                request[4] = CHANNEL[0];
                request[5] = PAYLOAD_LENGTH_HB[0];
                request[6] = PAYLOAD_LENGTH_LB[0];
                request[7] = PID_HB[0];
                request[8] = PID_LB[0];
                request[9] = DATATYPE[0];

                request[14] = gfmWorkData.XOR(request);
                request[15] = FOOTER[0];

                Intent intent = new Intent("send-on-click-data-event");
                intent.putExtra("command", request);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                intent = new Intent("timer-end-event");
                intent.putExtra("command", "update");
                // 4/4 is the last progress value. The following call posts finish.
                intent.putExtra("valueStr", "4/4");
                intent.putExtra("valueInt", 4);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // Like the "INIT" finish, this event holds only "command" set to "finish", with no
            // channel or concentration extras.
            if (counter == 4) {
                Intent intent = new Intent("timer-end-event");
                intent.putExtra("command", "finish");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // cancel lets this call finish, so the increment below still runs and leaves
                // counter at 5.
                this.cancel();
            }
            // Adds one per call for this script. It is the value the step checks above read on the
            // next Timer call.
            counter++;
        }

    }
}
