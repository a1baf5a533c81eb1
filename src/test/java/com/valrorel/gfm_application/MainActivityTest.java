/*
 * Tests MainActivity under Robolectric: picking the folder, connecting the meters through
 * BluetoothService, and opening the menus. It also tests closing screens when a link drops and
 * passing location on to an open screen. setUp resets shared state, enables the adapter, and
 * creates a GfmMeterStandIn on GFM and a LaserStandIn on LASER. It then registers the
 * BluetoothService binder, so the activity binds to the instance the tests inspect. tap selects a
 * list row and then hands every service start the activity requested to that same service
 * instance, as the system would.
 */
package com.valrorel.gfm_application;

import static com.valrorel.gfm_application.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListView;

import androidx.documentfile.provider.DocumentFile;

import com.valrorel.gfm_application.stubs.GfmMeterStandIn;
import com.valrorel.gfm_application.stubs.LaserStandIn;
import com.valrorel.gfm_application.stubs.LocalDocumentsProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * ABSENT is added as a bonded device in one test, but no device object answers on it.
     */
    private static final String GFM = "00:11:22:33:44:55", LASER = "00:11:22:33:44:66", ABSENT = "00:11:22:33:44:99";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private BluetoothService service;
    private GfmMeterStandIn gfm;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBetweenTests();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        gfm = new GfmMeterStandIn("GFM-0042", GFM);
        // The laser object is not kept, but it answers connections on LASER.
        new LaserStandIn("LASER-7", LASER);
        service = Robolectric.buildService(BluetoothService.class).create().get();
        bind(BluetoothService.class, service.onBind(null));
    }

    /** What the system does for a bound service: hands the screen its binder. */
    private void bind(Class<?> serviceClass, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
                new ComponentName(app, serviceClass), binder);
    }

    /** A tap on the row of address; the system then delivers the service start it asks for. */
    private void tap(MainActivity activity, ListView list, String address) {
        // The list position is taken from the activity's own address list, so rows are found by
        // address and not by order.
        int position = activity.deviceAddresses.indexOf(address);
        list.performItemClick(list.getChildAt(position), position, position);
        // Drains every queued service start; only those with an ID_device extra go to
        // onStartCommand, always with startId 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.hasExtra("ID_device")) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private MainActivity startWithGfm() throws Exception {
        TestSupport.pickTree(folder.getRoot(), false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, activity.listView1, GFM);
        // The GFM button is enabled only once the link is connected.
        await(() -> activity.btnGoToGfm.isEnabled());
        return activity;
    }

    @Test
    public void picksTheFolderConnectsTheGfmAndOpensItsMenu() throws Exception {
        // The unanswered device named GFM-0999 is added to the bonded set, so it appears in the
        // activity's list.
        BluetoothDevice absent = ShadowBluetoothDevice.newInstance(ABSENT);
        shadowOf(absent).setName("GFM-0999");
        Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        bonded.add(absent);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no folder saved, the activity asks for a document tree as soon as it starts.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = LocalDocumentsProvider.install(folder.getRoot());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), app.getSharedPreferences("app_data", Context.MODE_PRIVATE).getString("selected_folder_uri", null));
        // Picking the folder writes default global configs: the date and time patterns with empty
        // names, and false for the GFM purge flag.
        assertEquals("dd.MM.yyyy#HH:mm:ss###false",
                Files.readString(new File(folder.getRoot(), "GFM 2.0/files/configs/globalConfigGFM/config.txt").toPath()));
        assertEquals("dd.MM.yyyy#HH:mm:ss#", Files.readString(new File(app.getExternalFilesDir(null),
                "configs/globalConfigLaser/config.txt").toPath()));

        // A bonded GFM that nothing answers: no connection, and the next tap may try again.
        tap(activity, activity.listView1, ABSENT);
        String noConnection = app.getString(R.string.no_connection_check_the_bluetooth_device_you_want_to_connect_to);
        // Waits for the failure toast and for the connect thread to end, so a later tap can start
        // a new attempt.
        await(() -> noConnection.equals(ShadowToast.getTextOfLatestToast()) && !service.threadConnectBluetoothDevice.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.btnGoToGfm.isEnabled());
        assertNull(service.device_1);

        tap(activity, activity.listView1, GFM);
        await(() -> activity.btnGoToGfm.isEnabled());
        // With only the GFM connected, the combined GFM and laser button stays disabled.
        assertFalse(activity.btnGoToGfmAndLaser.isEnabled());
        tap(activity, activity.listView1, GFM);
        // A second tap on a connected GFM is refused with a toast.
        assertEquals(app.getString(R.string.cannot_connect_to_gfm_twice), ShadowToast.getTextOfLatestToast());

        activity.btnGoToGfm.performClick();
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(Menu_GFM.class.getName(), menu.getComponent().getClassName());
        // The menu receives the connected device's name as its serial number.
        assertEquals("GFM-0042", menu.getStringExtra("deviceSerialNumber"));
    }

    @Test
    public void bothConnectedOpenTheGfmAndLaserMenu() throws Exception {
        MainActivity activity = startWithGfm();
        tap(activity, activity.listView2, LASER);
        await(() -> activity.btnGoToGfmAndLaser.isEnabled());
        activity.btnGoToGfmAndLaser.performClick();
        assertEquals(Menu_GFM_Laser.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDroppedOrClosedLinkClosesTheOpenScreens() throws Exception {
        MainActivity activity = startWithGfm();
        Activity screen = Robolectric.buildActivity(ChooseFile_GFM.class).setup().get();
        // Waits until the GFM is being polled, so the link is live before it is dropped.
        await(() -> !gfm.commands.isEmpty());
        gfm.dropLink();
        // A dropped link must finish the open screen and show the connection_terminated toast.
        await(screen::isFinishing);
        assertEquals(app.getString(R.string.connection_terminated), ShadowToast.getTextOfLatestToast());
        await(() -> activity.btnGoToGfm.isEnabled());

        int position = activity.deviceAddresses.indexOf(GFM);
        // A long press on the GFM row disconnects it; the button turns off and device_1 is
        // cleared.
        activity.listView1.getOnItemLongClickListener().onItemLongClick(activity.listView1, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.btnGoToGfm.isEnabled());
        assertNull(service.device_1);
    }

    @Test
    public void locationReachesTheScreens() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Binds GeoService the same way setUp binds BluetoothService.
        bind(GeoService.class, Robolectric.buildService(GeoService.class).create().get().onBind(null));
        TestSupport.pickTree(folder.getRoot(), false);
        DocumentFile root = DocumentFile.fromTreeUri(app, Uri.parse(app.getSharedPreferences("app_data", Context.MODE_PRIVATE)
                .getString("selected_folder_uri", null)));
        DocumentFile configs = new WorkWithFiles().createDirectories(root, "GFM 2.0", "files", "configs", "configMainGFM");
        // MOS_GFM needs a main GFM config in the picked tree; here it is written with
        // ConfigFile_1.
        new ConfigFile_1(configs.createFile("text/plain", "config.txt"), app.getContentResolver()).writeConfigFile(0);
        // Keeps MOS_GFM from binding its write service, so only the location path is tested.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, GFMWriteSdFullService.class));
        MOS_GFM screen = Robolectric.buildActivity(MOS_GFM.class,
                new Intent(app, MOS_GFM.class).putExtra("deviceSerialNumber", "GFM-0042")).setup().get();

        // MainActivity is built after MOS_GFM; the location simulated next must then reach
        // MOS_GFM's latitude and longitude views.
        Robolectric.buildActivity(MainActivity.class).setup();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.62);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        await(() -> screen.tvLatitudeManualOneStage.getText().toString().equals("55.75"));
        assertEquals("37.62", screen.tvLongitudeManualOneStage.getText().toString());
    }
}
