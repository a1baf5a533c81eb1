/*
 * Reads bytes from a Bluetooth socket on its own thread, assembles them into fixed-size frames and
 * hands each complete frame to the rest of the app as a local broadcast. The id given at
 * construction picks one of two formats. For id 1, 512-byte frames are checked by a trailing
 * marker and an XOR checksum and sent as GFM_data; for id 2, 61-byte frames are sent as
 * Laser_data, and 32-byte tables are taken straight from single reads. Partial frames persist
 * across reads in bufferRxByteBL, with countAll as the fill level. For id 2, a low battery reading
 * makes run send a command back through write and call cancel2 on the owning connection object.
 */
package com.valrorel.gfm_application;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

    public class ThreadConnected extends Thread {
        private final InputStream connectedInputStream;
        private final OutputStream connectedOutputStream;
        int id;
        /**
         * Per-read scratch buffer, twice the frame size, so a single read can hold more than one
         * frame's worth of bytes.
         */
        byte [] bufferRxByteTmp;
        /**
         * Assembly buffer filled from index 0 up to countAll; anything beyond one frame length is
         * thrown away.
         */
        byte [] bufferRxByteBL;
        byte [] byteReceiveArray; // принимаемый массив
        /**
         * Fill level of bufferRxByteBL, carried across reads so a frame split over several reads
         * is joined.
         */
        int countAll = 0;
        int countDop = 0;
        int countDopAll = 0;
        String deviceName;
        ThreadConnectBluetoothDevice threadConnectBluetoothDevice;
        Context context;

        public ThreadConnected(int id, BluetoothSocket socket, String deviceName, Context context, ThreadConnectBluetoothDevice threadConnectBluetoothDevice) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            connectedInputStream = in;
            connectedOutputStream = out;

            this.id = id;

            // Buffers are allocated only for ids 1 and 2, the only ids run handles.
            if(id == 1){
                byteReceiveArray = new byte[512];
                bufferRxByteTmp = new byte[1024];
                bufferRxByteBL = new byte[1024];
            }else if(id == 2){
                byteReceiveArray = new byte[61];
                bufferRxByteTmp = new byte[61*2];
                bufferRxByteBL = new byte[61*2];
            }

            this.deviceName = deviceName;

            this.context = context;

            this.threadConnectBluetoothDevice = threadConnectBluetoothDevice;

        }


        @Override
        public synchronized void run() {
            while (true) {
                try {
                    if (id == 1){

                        int numberOfBytesRead = connectedInputStream.read(bufferRxByteTmp);

                        // Assembly restarts only when a read begins with this byte. After a
                        // complete frame, countAll stays at 512, so the next read that starts
                        // otherwise pushes it past 512 and is discarded.
                        if(bufferRxByteTmp[0] == -86){
                            countAll = 0;
                        }


                        for (int i = 0; i <= (numberOfBytesRead-1) && countAll < bufferRxByteBL.length; i++) {
                            bufferRxByteBL[countAll] = bufferRxByteTmp[i];
                            countAll = countAll + 1;
                        }


                        // A read that overruns the frame drops everything gathered. Example:
                        // countAll 500 plus a 20-byte read gives 520, which resets to 0.
                        if (countAll > 512) {
                            countAll = 0;
                        }

                        if (countAll == 512) {
                            // A frame is accepted only if its last byte is -2 and byte 510 equals
                            // the XOR of bytes 1 through 509; byte 0 is outside the checksum.
                            if (bufferRxByteBL[511] == -2) {
                                byte sum = bufferRxByteBL[1];
                                for (int k = 2; k <= 509; k++) {
                                    sum ^= bufferRxByteBL[k];
                                }
                                if (sum == bufferRxByteBL[510]) {
                                    System.arraycopy(bufferRxByteBL, 0, byteReceiveArray, 0, 512);
                                    Log.d("DATA", deviceName + " --- " + Arrays.toString(byteReceiveArray));
                                    Intent intent = new Intent("send-data-event");
                                    intent.putExtra("GFM_data", new GFM_data(byteReceiveArray));
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                                    // Both counters rise once per delivered frame.
                                    countDop = countDop + 1;
                                    countDopAll = countDopAll + 1;

                                }
                            }

                        }

                    }else if (id == 2){


                        int numberOfBytesRead = connectedInputStream.read(bufferRxByteTmp);

                        // These checks look at the raw read, not the assembled frame. Positions
                        // past the read length still hold bytes from earlier reads, so a read
                        // shorter than three bytes is no table.
                        if (numberOfBytesRead > 2 && bufferRxByteTmp[2] == 0x22) {
                            // Table payload is bytes 6 to 37 of the raw read, which always fit in
                            // the 122-byte read buffer.
                            byte [] temp =  new byte[32];
                            for (int i = 0; i<32; i++) {
                                temp[i]  = bufferRxByteTmp[6 + i];
                            }

                            Intent intent = new Intent("send-on-table-laser-event");
                            intent.putExtra("table", temp);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        }

                        if (numberOfBytesRead > 2 && bufferRxByteTmp[2] == 0x12) {
                            byte [] temp =  new byte[32];
                            for (int i = 0; i<32; i++) {
                                temp[i]  = bufferRxByteTmp[6 + i];
                            }

                            Log.d("TABLE", "Pressure --- read table");
                            Intent intent = new Intent("send-on-table-pressure-event");
                            intent.putExtra("table", temp);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        }

                        // A read whose first byte is 13 (0x0D, a frame's first byte) restarts
                        // assembly at index 0.
                        if(bufferRxByteTmp[0] == 13){
                            countAll = 0;
                        }


                        for (int i = 0; i <= (numberOfBytesRead-1) && countAll < bufferRxByteBL.length; i++) {
                            bufferRxByteBL[countAll] = bufferRxByteTmp[i];
                            countAll = countAll + 1;
                        }


                        // No marker or checksum is checked for this format; any 61 gathered bytes
                        // form a frame.
                        if (countAll > 61) {
                            countAll = 0;
                        }

                        if (countAll == 61) {

                            System.arraycopy(bufferRxByteBL, 0, byteReceiveArray, 0, 61);
                            Log.d("DATA Laser", Arrays.toString(byteReceiveArray) + "        2");

                            // Battery value is big-endian in bytes 53 and 54. Example: 0x0D and
                            // 0x48 give 13*256+72 = 3400, which triggers the command below.
                            int bat_impulses = get2Bytes(byteReceiveArray[53], byteReceiveArray[54]);

                            if(bat_impulses <=3400){
                                byte[] dataArray = new byte[6];
                                dataArray[0] = 0x0d;
                                dataArray[1] = 0x1d;
                                dataArray[2] = (byte) 0xe7;
                                dataArray[3] = 0x00;
                                // Only the first five bytes are sent; the fifth is the XOR of the
                                // first four.
                                dataArray[4] = XOR(Arrays.copyOfRange(dataArray, 0, 4));

                                write(Arrays.copyOfRange(dataArray, 0, 5));

                                // The frame is still broadcast after this call.
                                threadConnectBluetoothDevice.cancel2();
                            }

                            Intent intent = new Intent("send-data-laser-event");
                            intent.putExtra("Laser_data", new Laser_data(byteReceiveArray));
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                            countDop = countDop + 1;
                            countDopAll = countDopAll + 1;

                        }

                    }

                } catch (IOException e) {
                    // Any read failure ends the thread, and with it all reception on this socket.
                    return;
                }

            }
        }

        public void write(byte[] dataArray) {
            try {
                Log.d("LASER_BATTERY", Arrays.toString(dataArray));
                connectedOutputStream.write(dataArray);
            } catch (IOException e) {
                // A failed write cancels the owning connection.
                threadConnectBluetoothDevice.cancel();
                e.printStackTrace();
            }
        }

        public byte XOR(byte[] dataArray){
            // Needs at least one element; an empty array throws ArrayIndexOutOfBoundsException.
            byte result = dataArray[0];

            for (int i = 1; i < dataArray.length; i++){
                result ^= dataArray[i];
            }

            return result;
        }

        public int get2Bytes(byte high, byte low){
            // The high byte is sign-extended, so a high byte of 0x80 or more gives a negative
            // result, e.g. 0xFF and 0x00 give -256.
            return (high << 8) | (low & 0xff);
        }

    }
