package com.valrorel.gfm_application.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a Bluetooth SPP device that the app bonds with: each connection gets its own
 * socket (see StandInBluetoothDevice), served by a thread that reads the app's commands, keeps
 * them in {@link #commands} and writes the device's answers back.
 */
public abstract class StandInDevice {

    private static final Map<String, StandInDevice> DEVICES = new ConcurrentHashMap<>();

    public final BluetoothDevice device;
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<>());
    private volatile Thread server;

    protected StandInDevice(String name, String address) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        DEVICES.put(address, this);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (StandInDevice standIn : DEVICES.values()) {
            bonded.add(standIn.device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    static StandInDevice find(String address) {
        return DEVICES.get(address);
    }

    /** Switches every stand-in off: their links end and they take no new connection. */
    public static void stopAll() throws InterruptedException {
        for (StandInDevice standIn : DEVICES.values()) {
            if (standIn.server != null) standIn.dropLink();
        }
        DEVICES.clear();
    }

    /** Reads one command from the app; blocks until it is whole. */
    protected abstract byte[] readCommand(DataInputStream in) throws IOException;

    /** The device's answer to a command, or null for none. */
    protected abstract byte[] answer(byte[] command);

    /** A new connection: a socket whose streams this device serves. */
    BluetoothSocket openSocket() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        DataInputStream fromApp = new DataInputStream(shadow.getOutputStreamSink());
        OutputStream toApp = shadow.getInputStreamFeeder();
        server = new Thread(() -> {
            try {
                InputStream appSide = socket.getInputStream();
                while (true) {
                    // Like a serial link, one piece at a time: a command as soon as it is written
                    // (the pipe itself wakes a reader only once a second), an answer once the app
                    // has read the one before.
                    while (fromApp.available() == 0 || appSide.available() > 0) {
                        Thread.sleep(5);
                    }
                    byte[] command = readCommand(fromApp);
                    commands.add(command);
                    byte[] answer = answer(command);
                    if (answer != null) {
                        toApp.write(answer);
                        toApp.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the app closed the link, or dropLink() ended it
            }
        }, "stand-in " + device.getAddress());
        server.setDaemon(true);
        server.start();
        return socket;
    }

    /** Ends the current connection as a device that goes out of range: the app's next write fails. */
    public void dropLink() throws InterruptedException {
        Thread current = server;
        current.interrupt();
        current.join(2000);
    }

    /** The commands received so far whose byte at index equals value. */
    public List<byte[]> commandsWith(int index, int value) {
        List<byte[]> found = new ArrayList<>();
        synchronized (commands) {
            for (byte[] command : commands) {
                if (command.length > index && (command[index] & 0xff) == value) found.add(command);
            }
        }
        return found;
    }
}
