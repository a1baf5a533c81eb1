package com.valrorel.gfm_application.stubs;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stand-in for the laser methane detector: reads the app's commands (0D 1D cmd len XOR, then len
 * payload bytes; anything else is skipped), answers a poll (cmd 00) with a 61-byte frame built from
 * the values its caller sets (two-byte values big-endian, at the offsets GFM_Laser_workData reads),
 * and the table requests 22 (laser) and 12 (pressure) with 0D 1D cmd, the table's 32 bytes from
 * byte 6 on. Its battery starts at 4000, above the app's cut-off.
 */
public class LaserStandIn extends StandInDevice {

    public static final int SENS_ZERO = 9;
    public static final int SENS_VALUE = 11;
    public static final int FLOW = 19;
    public static final int VOLTAGE = 53;
    public static final int SOC = 59;

    private final byte[] fields = new byte[61];
    private final byte[] laserTable = new byte[32];
    private final byte[] pressureTable = new byte[32];

    public LaserStandIn(String name, String address) {
        super(name, address);
        setWord(VOLTAGE, 4000);
    }

    public synchronized void setWord(int index, int value) {
        fields[index] = (byte) (value >> 8);
        fields[index + 1] = (byte) value;
    }

    /** Sets a table (0x22 laser, 0x12 pressure) from up to 16 two-byte values. */
    public synchronized void setTable(int type, int... values) {
        byte[] table = type == 0x22 ? laserTable : pressureTable;
        for (int i = 0; i < values.length; i++) {
            table[2 * i] = (byte) (values[i] >> 8);
            table[2 * i + 1] = (byte) values[i];
        }
    }

    @Override
    protected byte[] readCommand(DataInputStream in) throws IOException {
        while (true) {
            if (in.readUnsignedByte() != 0x0D || in.readUnsignedByte() != 0x1D) continue;
            int cmd = in.readUnsignedByte();
            int len = in.readUnsignedByte();
            int xor = in.readUnsignedByte();
            if ((0x0D ^ 0x1D ^ cmd ^ len) != xor) continue;
            byte[] command = new byte[5 + len];
            command[0] = 0x0D;
            command[1] = 0x1D;
            command[2] = (byte) cmd;
            command[3] = (byte) len;
            command[4] = (byte) xor;
            in.readFully(command, 5, len);
            return command;
        }
    }

    @Override
    protected synchronized byte[] answer(byte[] command) {
        int cmd = command[2] & 0xff;
        if (cmd == 0x22 || cmd == 0x12) {
            byte[] reply = new byte[38];
            reply[0] = 0x0D;
            reply[1] = 0x1D;
            reply[2] = (byte) cmd;
            reply[3] = 33;
            reply[4] = (byte) (0x0D ^ 0x1D ^ cmd ^ 33);
            System.arraycopy(cmd == 0x22 ? laserTable : pressureTable, 0, reply, 6, 32);
            return reply;
        }
        if (cmd != 0x00) return null;
        byte[] frame = fields.clone();
        frame[0] = 0x0D;
        frame[1] = 0x1D;
        frame[3] = 56;
        frame[4] = (byte) (0x0D ^ 0x1D ^ 56);
        return frame;
    }
}
