package com.valrorel.gfm_application.stubs;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stand-in for the GFM gas-flow meter: reads the app's 16-byte commands and answers each with a
 * 512-byte frame (AA first, XOR of bytes 1..509 in byte 510, FE last) built from the values its
 * caller sets. Two-byte values are little-endian, at the offsets GFM_workData.setValue reads.
 */
public class GfmMeterStandIn extends StandInDevice {

    public static final int ERROR_STATE = 2;
    public static final int BATTERY = 8;
    public static final int CH4_LEAK_FORMAT = 34;
    public static final int CH4_LEAK = 36;
    public static final int VCC_LEAK = 40;
    public static final int O2_LEAK_FORMAT = 86;
    public static final int O2_LEAK = 88;
    public static final int CH4_BACK_FORMAT = 194;
    public static final int CH4_BACK = 196;
    public static final int VCC_BACK = 200;
    public static final int O2_BACK_FORMAT = 246;
    public static final int O2_BACK = 248;
    public static final int FLAGS01 = 338;
    public static final int FLOW = 356;
    /** Format bytes: the value is given in tenths, hundredths. */
    public static final int TENTHS = 0x10, HUNDREDTHS = 0x20;

    private final byte[] fields = new byte[512];

    public GfmMeterStandIn(String name, String address) {
        super(name, address);
    }

    public synchronized void setByte(int index, int value) {
        fields[index] = (byte) value;
    }

    public synchronized void setWord(int index, int value) {
        fields[index] = (byte) value;
        fields[index + 1] = (byte) (value >> 8);
    }

    @Override
    protected byte[] readCommand(DataInputStream in) throws IOException {
        byte[] command = new byte[16];
        in.readFully(command);
        return command;
    }

    @Override
    protected synchronized byte[] answer(byte[] command) {
        byte[] frame = fields.clone();
        frame[0] = (byte) 0xAA;
        byte xor = frame[1];
        for (int k = 2; k <= 509; k++) {
            xor ^= frame[k];
        }
        frame[510] = xor;
        frame[511] = (byte) 0xFE;
        return frame;
    }
}
