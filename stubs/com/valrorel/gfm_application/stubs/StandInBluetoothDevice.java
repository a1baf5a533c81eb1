package com.valrorel.gfm_application.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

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
        return standIn == null ? super.createRfcommSocketToServiceRecord(uuid) : standIn.openSocket();
    }
}
