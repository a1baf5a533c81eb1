package com.valrorel.gfm_application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valrorel.gfm_application.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinksTest {

    private Application app;
    private BluetoothService service;
    /** what and arg1 of every status message the Bluetooth classes sent. */
    private final List<String> statuses = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBroadcasts();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        service = Robolectric.buildService(BluetoothService.class).create().get();
        service.setContext(app);
        service.setMainHandler(new Handler(Looper.getMainLooper(), msg -> statuses.add(msg.what + "/" + msg.arg1)));
        service.setBluetoothService(service);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        for (String action : new String[]{"send-data-event", "send-data-laser-event", "send-on-table-laser-event"}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        }
    }

    private void connect(int id, String address) {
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

        GFM_data data = received.get(0).getParcelableExtra("GFM_data");
        GFM_workData workData = new GFM_workData(1000, 0.77, false);
        workData.setValue(data.value);
        assertEquals(87, workData.SOC_battery);

        byte[] clock = gfm.commands.get(0);
        Calendar now = Calendar.getInstance();
        assertEquals(3, clock[3]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), clock[8]);
        assertEquals(now.get(Calendar.MONTH) + 1, clock[9]);

        byte[] purge = {(byte) 0xBB, 0x75, 0x01, 0x31, 0, 0, 0, 0, 0x78, 0, 0, 0, 0, 0, 0x3D, (byte) 0xEE};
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
        assertEquals(3800, ((table[2] & 0xff) << 8) | (table[3] & 0xff));

        laser.setWord(LaserStandIn.VOLTAGE, 3300);
        await(() -> !laser.commandsWith(2, 0xE7).isEmpty());
        await(() -> statuses.contains("4/2"));
    }

    @Test
    public void failedWriteReportsCloseAndReconnects() throws Exception {
        GfmMeterStandIn gfm = new GfmMeterStandIn("GFM-0042", "00:11:22:33:44:55");
        connect(1, "00:11:22:33:44:55");
        await(() -> !gfm.commands.isEmpty());
        gfm.dropLink();
        await(() -> statuses.contains("2/1"));
        received.clear();
        await(() -> statuses.lastIndexOf("1/1") > statuses.indexOf("2/1"));
        await(() -> receivedAction("send-data-event"));
    }
}
