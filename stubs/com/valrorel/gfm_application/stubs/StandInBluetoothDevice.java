package com.valrorel.gfm_application.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Robolectric shadow (named in src/test/resources/robolectric.properties) that gives each
 * stand-in device its own socket for each connection; Robolectric's own hands every device one
 * shared socket.
 */
@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        StandInDevice standIn = StandInDevice.find(realDevice.getAddress());
        if (standIn != null) return standIn.openSocket();
        // No device answers at this address: connect() fails. Robolectric throws the connect
        // exception only from a closed socket, so the socket is closed before the app gets it.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("no device in range"));
        socket.close();
        return socket;
    }
}
