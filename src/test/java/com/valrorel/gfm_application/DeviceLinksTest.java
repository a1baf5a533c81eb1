/*
 * Exercises BluetoothService linking to GfmMeterStandIn and LaserStandIn devices. Frames from the
 * devices arrive as local broadcasts, commands go out to the devices, and link events reach the
 * main handler, recorded as "what/arg1" strings. Link id 1 serves the GFM meter and id 2 the
 * laser, as the intents passed to onStartCommand show. Other tests cover a failed socket, a laser
 * frame split over two reads, low CH4 frames and CountUpTimer.
 */
package com.valrorel.gfm_application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valrorel.gfm_application.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrorel.gfm_application.stubs.GfmMeterStandIn;
import com.valrorel.gfm_application.stubs.LaserStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinksTest {

    private Application app;
    private BluetoothService service;
    /** what and arg1 of every status message the Bluetooth classes sent. */
    private final List<String> statuses = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBetweenTests();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        service = Robolectric.buildService(BluetoothService.class).create().get();
        service.setContext(app);
        // The callback returns true from List.add, so each message counts as handled and the
        // Handler's own handleMessage is not called.
        service.setMainHandler(new Handler(Looper.getMainLooper(), msg -> statuses.add(msg.what + "/" + msg.arg1)));
        service.setBluetoothService(service);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // One receiver takes all three actions. received keeps them in arrival order, which the
        // tests rely on when reading get(0).
        for (String action : new String[]{"send-data-event", "send-data-laser-event", "send-on-table-laser-event"}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        }
    }

    private void connect(int id, String address) {
        // ID_device picks the link, 1 for the GFM meter and 2 for the laser; status messages carry
        // it as arg1.
        service.onStartCommand(new Intent().putExtra("ID_device", id).putExtra("MAC_address", address), 0, 1);
    }

    private boolean receivedAction(String action) {
        return received.stream().anyMatch(intent -> intent.getAction().equals(action));
    }

    @Test
    public void gfmFramesAndCommandsTravelTheLink() throws Exception {
        GfmMeterStandIn gfm = new GfmMeterStandIn("GFM-0042", "00:11:22:33:44:55");
        gfm.setWord(GfmMeterStandIn.BATTERY, 87);
        connect(1, "00:11:22:33:44:55");
        await(() -> receivedAction("send-data-event"));
        assertTrue(statuses.contains("1/1"));

        // The first GFM frame is decoded through GFM_workData to check that the battery word set
        // on the meter arrives as 87.
        GFM_data data = received.get(0).getParcelableExtra("GFM_data");
        GFM_workData workData = new GFM_workData(1000, 0.77, false);
        workData.setValue(data.value);
        assertEquals(87, workData.SOC_battery);

        // The first command the meter gets carries the clock. Byte 3 is 3, byte 8 the day of the
        // month, and byte 9 the month, one more than Calendar's zero-based MONTH.
        byte[] clock = gfm.commands.get(0);
        Calendar now = Calendar.getInstance();
        assertEquals(3, clock[3]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), clock[8]);
        assertEquals(now.get(Calendar.MONTH) + 1, clock[9]);

        byte[] purge = {(byte) 0xBB, 0x75, 0x01, 0x31, 0, 0, 0, 0, 0x78, 0, 0, 0, 0, 0, 0x3D, (byte) 0xEE};
        // The broadcast command is handled on the main looper, so the looper is idled before
        // waiting for the meter to receive the same 16 bytes unchanged.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("send-on-click-data-event").putExtra("command", purge));
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !gfm.commandsWith(3, 0x31).isEmpty());
        assertArrayEquals(purge, gfm.commandsWith(3, 0x31).get(0));
    }

    @Test
    public void laserFramesTablesAndBatteryCutOff() throws Exception {
        LaserStandIn laser = new LaserStandIn("LASER-7", "00:11:22:33:44:66");
        laser.setTable(0x22, 250, 3800, 300, 4300);
        connect(2, "00:11:22:33:44:66");
        await(() -> receivedAction("send-data-laser-event"));

        new LaserTable(app).readTable();
        await(() -> receivedAction("send-on-table-laser-event"));
        byte[] table = received.stream().filter(intent -> intent.getAction().equals("send-on-table-laser-event"))
                .findFirst().get().getByteArrayExtra("table");
        // Bytes 2 and 3 of the table are read high byte first: 3800 is 0x0ED8, so byte 2 is 0x0E
        // and byte 3 is 0xD8.
        assertEquals(3800, ((table[2] & 0xff) << 8) | (table[3] & 0xff));

        // A voltage word of 3300 must make the app send an 0xE7 command to the laser and report
        // status 4 on link 2.
        laser.setWord(LaserStandIn.VOLTAGE, 3300);
        await(() -> !laser.commandsWith(2, 0xE7).isEmpty());
        await(() -> statuses.contains("4/2"));
    }

    @Test
    public void failedWriteReportsCloseAndReconnects() throws Exception {
        GfmMeterStandIn gfm = new GfmMeterStandIn("GFM-0042", "00:11:22:33:44:55");
        connect(1, "00:11:22:33:44:55");
        await(() -> !gfm.commands.isEmpty());
        // After dropLink the service must report 2/1 and later 1/1 again, and frames must flow
        // once more. received is cleared so the wait sees only fresh frames.
        gfm.dropLink();
        await(() -> statuses.contains("2/1"));
        received.clear();
        await(() -> statuses.lastIndexOf("1/1") > statuses.indexOf("2/1"));
        await(() -> receivedAction("send-data-event"));

        LaserStandIn laser = new LaserStandIn("LASER-7", "00:11:22:33:44:66");
        connect(2, "00:11:22:33:44:66");
        await(() -> !laser.commands.isEmpty());
        // The laser link must recover the same way: 2/2, then 1/2.
        laser.dropLink();
        await(() -> statuses.contains("2/2"));
        await(() -> statuses.lastIndexOf("1/2") > statuses.indexOf("2/2"));
    }

    /** Bluetooth turned off: the platform makes no socket. */
    @Implements(BluetoothDevice.class)
    public static class BluetoothOff extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Every socket request made under this shadow fails, so the connect thread never gets
            // a socket.
            throw new IOException("Bluetooth is off");
        }
    }

    @Test
    @Config(shadows = BluetoothOff.class)
    public void noSocketReportsNoConnection() throws Exception {
        connect(1, "00:11:22:33:44:55");
        // Waiting for the connect thread to end as well makes sure no later status is added, so
        // the list holds exactly 0/1 and no retry.
        await(() -> !statuses.isEmpty() && !service.threadConnectBluetoothDevice.isAlive());
        assertEquals(List.of("0/1"), statuses);
    }

    @Test
    public void laserFrameSplitOverReadsIsAssembled() throws Exception {
        new LaserStandIn("LASER-7", "00:11:22:33:44:66");
        connect(2, "00:11:22:33:44:66");
        await(() -> receivedAction("send-data-laser-event"));
        // Cancelling the laser thread's timer and sleeping 300 ms lets frames already on their way
        // land before received is cleared. The next broadcast then comes from the split frame
        // alone.
        service.threadConnectBluetoothDevice2.mTimer.cancel();
        Thread.sleep(300);
        received.clear();
        byte[] frame = new byte[61];
        frame[0] = 0x0D;
        frame[1] = 0x1D;
        frame[LaserStandIn.FLOW] = 1;
        frame[LaserStandIn.FLOW + 1] = 113; // the second read starts with this byte
        frame[LaserStandIn.VOLTAGE] = 0x0F; // 4000, above the battery cut-off
        frame[LaserStandIn.VOLTAGE + 1] = (byte) 0xA0;
        OutputStream toApp = ((ShadowBluetoothSocket) Shadow.extract(service.threadConnectBluetoothDevice2.bluetoothSocket)).getInputStreamFeeder();
        // The device side writes the first 20 bytes and pauses 300 ms so the app reads them by
        // themselves, then writes the other 41. The app must publish one 61-byte frame equal to
        // the one written.
        Thread device = new Thread(() -> {
            try {
                toApp.write(frame, 0, 20);
                toApp.flush();
                Thread.sleep(300);
                toApp.write(frame, 20, 41);
                toApp.flush();
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        device.start();
        device.join();
        await(() -> receivedAction("send-data-laser-event"));
        assertArrayEquals(frame, ((Laser_data) received.get(0).getParcelableExtra("Laser_data")).value);
    }

    @Test
    public void oneLowCh4FrameLeavesTheCorrectionsAsSet() throws Exception {
        GfmMeterStandIn gfm = new GfmMeterStandIn("GFM-0042", "00:11:22:33:44:55");
        // Both CH4 corrections start at 2. The first pass sends 1, below them, and the second
        // sends 5.
        GFM_workData workData = new GFM_workData(1000, 0.77, false);
        workData.setCorrectionLeakCH4(2);
        workData.setCorrectionBackCH4(2);
        connect(1, "00:11:22:33:44:55");
        for (int ch4 : new int[]{1, 5}) {
            gfm.setWord(GfmMeterStandIn.CH4_LEAK, ch4);
            gfm.setWord(GfmMeterStandIn.CH4_BACK, ch4);
            received.clear();
            // Waiting until the first received frame carries the current CH4 value skips frames
            // still in flight from the previous setting.
            await(() -> receivedAction("send-data-event")
                    && ((GFM_data) received.get(0).getParcelableExtra("GFM_data")).value[GfmMeterStandIn.CH4_BACK] == ch4);
            workData.setValue(((GFM_data) received.get(0).getParcelableExtra("GFM_data")).value.clone());
        }
        // Both concentrations must read 3.0 after the frame of 5; the test name ties this to the
        // lower first frame leaving the corrections as set.
        assertEquals(3.0, workData.concentrationCH4_0BDouble, 1e-9);
        assertEquals(3.0, workData.concentrationCH4_2BDouble, 1e-9);
    }

    @Test
    public void countUpTimerEndsOnItsLastSecond() {
        List<Integer> seconds = new ArrayList<>();
        new CountUpTimer(3000) {
            @Override
            public void onTick(int second) {
                seconds.add(second);
            }
        }.start();
        // Idling 4 seconds of main-looper time, past the 3000 ms length, must end with a tick for
        // second 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(3, (int) seconds.get(seconds.size() - 1));
    }
}
