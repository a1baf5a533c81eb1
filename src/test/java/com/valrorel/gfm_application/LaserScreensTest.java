/*
 * Tests the combined GFM and laser menu and the screens it leads to, under Robolectric, with a
 * GfmMeterStandIn and a LaserStandIn answering over BluetoothService. setUp resets shared state
 * and picks a temporary tree. It writes the laser global config (operator "Ann") and a zero table,
 * loads the laser's readings, and starts both device links, then waits until each device has
 * received a command. openMenu registers the binder of LaserWriteSdFullService before creating the
 * menu, so the menu binds to that same service instance, stored in writer. The tests then check
 * the files the menu writes, the rows the service appends, the commands sent to each device, and
 * the screens finishing when configs, the tree or the write service are absent.
 */
package com.valrorel.gfm_application;

import static com.valrorel.gfm_application.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrorel.gfm_application.stubs.GfmMeterStandIn;
import com.valrorel.gfm_application.stubs.LaserStandIn;
import com.valrorel.gfm_application.stubs.LocalDocumentsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/** The GFM+laser menu with its write service, the laser settings and the manual laser screen. */
@RunWith(RobolectricTestRunner.class)
public class LaserScreensTest {

    /**
     * Holds the picked tree; its "GFM 2.0/files/configs" subfolders are where the GFM configs
     * live.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * The laser configs are kept in the app's external files directory, not in the picked tree.
     */
    private File configs;
    private GfmMeterStandIn gfm;
    private LaserStandIn laser;
    private LaserWriteSdFullService writer;
    /**
     * Kept so tearDown can close the menu; it stays null in tests that never call openMenu.
     */
    private ActivityController<Menu_GFM_Laser> menu;

    @Before
    public void setUp() throws Exception {
        // Must run first, so that device links, broadcast receivers and FileProvider roots left by
        // an earlier test cannot touch this one.
        TestSupport.resetBetweenTests();
        app = RuntimeEnvironment.getApplication();
        // Gives every data source empty media info, so the menu can prepare its alarm sound;
        // menuWritesConfigsAndTheServiceWritesRows waits for that sound at its end.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        TestSupport.pickTree(folder.getRoot(), true);
        configs = new File(app.getExternalFilesDir(null), "configs");
        new GlobalConfigFileLaser(new File(configs, "globalConfigLaser/config.txt")).writeConfigFile("dd.MM.yyyy", "HH:mm", "Ann");
        // The menu copies this table into config_laser_tmp; manualLaserZeroPhotoAndScan then
        // expects the zero step to change it.
        write("config_laser_2", "1000#2000#1000");

        // Granted before the start commands below, because the links are opened by onStartCommand.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothService bluetooth = Robolectric.buildService(BluetoothService.class).create().get();
        // The service is built directly rather than started by the system, so its context,
        // main-thread handler and self reference are set by hand.
        bluetooth.setContext(app);
        bluetooth.setMainHandler(new Handler(Looper.getMainLooper()));
        bluetooth.setBluetoothService(bluetooth);
        gfm = new GfmMeterStandIn("GFM-0042", "00:11:22:33:44:55");
        laser = new LaserStandIn("LASER-7", "00:11:22:33:44:66");
        laser.setWord(6, 0x02);                      // byte 7: the mode in which flow is measured
        laser.setWord(LaserStandIn.FLOW, 120);
        laser.setWord(LaserStandIn.SOC, 77);
        // Example: the bits of 1100.5f are byte-reversed here; the upper 16 bits go to word 48 and
        // the lower 16 to word 50, so the four bytes from 48 to 51 run in reverse order.
        int fc = Integer.reverseBytes(Float.floatToIntBits(1100.5f)); // F_C, little-endian at 48..51
        laser.setWord(48, fc >>> 16);
        laser.setWord(50, fc & 0xffff);
        // ID_device 1 connects the GFM address and ID_device 2 the laser address; each start gets
        // its own startId.
        bluetooth.onStartCommand(new Intent().putExtra("ID_device", 1).putExtra("MAC_address", "00:11:22:33:44:55"), 0, 1);
        bluetooth.onStartCommand(new Intent().putExtra("ID_device", 2).putExtra("MAC_address", "00:11:22:33:44:66"), 0, 2);
        // Returns once both devices have received at least one command, which shows both links are
        // open and polling.
        await(() -> !laser.commands.isEmpty() && !gfm.commands.isEmpty());
    }

    @After
    public void tearDown() {
        // Destroying the menu lets it release its binding and any sound before the next test
        // resets shared state.
        if (menu != null) menu.pause().stop().destroy();
    }

    private void write(String name, String text) throws Exception {
        File file = new File(configs, name + "/config.txt");
        // mkdirs creates the config folder the first time a test writes a file there.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Opens the menu as MainActivity does; the write service it starts is the one it binds to. */
    private Menu_GFM_Laser openMenu() {
        // Order matters: the binder is registered before the menu is created, so the menu's bind
        // returns it. The service itself is created only after the menu's onCreate has written the
        // config files.
        ServiceController<LaserWriteSdFullService> service = Robolectric.buildService(LaserWriteSdFullService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LaserWriteSdFullService.class), service.get().onBind(null));
        menu = Robolectric.buildActivity(Menu_GFM_Laser.class).create();
        writer = service.create().get();
        menu.start().resume().visible();
        // Drains queued main-thread work such as the service connection callback before the test
        // reads anything.
        shadowOf(Looper.getMainLooper()).idle();
        return menu.get();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T follow(Activity from, Class<T> screen) {
        // Fails with a NullPointerException if the last action started no activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds the next screen from the same intent, so it receives the extras the caller put in
        // it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Button buttonWithText(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        // Searches depth-first through child views and returns the first Button whose text
        // matches, or null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = buttonWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void press(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the chosen button of the most recent AlertDialog, then runs the main looper so
        // the next dialog in the chain is shown.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuWritesConfigsAndTheServiceWritesRows() throws Exception {
        // A prefilled main GFM config; the menu must leave it as it is and add no further file
        // beside it.
        String gfmConfig = "cfm (cubic feet/min)#1 minute#12.360 cfm#900#0.8#true";
        File gfmFile = new File(folder.getRoot(), "GFM 2.0/files/configs/configMainGFM/config.txt");
        gfmFile.getParentFile().mkdirs();
        Files.write(gfmFile.toPath(), gfmConfig.getBytes());
        // Stale contents that the menu must replace with the contents of config_laser_2.
        write("config_laser_tmp", "1#2#3");
        openMenu();

        assertEquals(gfmConfig, read(gfmFile));
        assertEquals(1, gfmFile.getParentFile().list().length);
        assertEquals("gph (g/h)", read(new File(configs, "configMainLaser/config.txt")));
        // The menu writes its default laser table and pressure table when they are absent.
        assertEquals("250#3800\n300#4300\n350#4800", read(new File(configs, "config_laser/config.txt")));
        assertTrue(read(new File(configs, "config_pressure/config.txt")).startsWith("0#0\n50#372\n"));
        assertEquals("1000#2000#1000", read(new File(configs, "config_laser_2/config.txt")));
        assertEquals("1000#2000#1000", read(new File(configs, "config_laser_tmp/config.txt")));
        // The menu must send a GFM command that commandsWith(3, 0x31) matches before rows are
        // checked.
        await(() -> !gfm.commandsWith(3, 0x31).isEmpty());

        // The row file lives in a folder named after today's date in dd_MM_yyyy form, for example
        // 05_03_2024.
        String day = new SimpleDateFormat("dd_MM_yyyy").format(new Date());
        File rows = new File(app.getExternalFilesDir(null), "data/Laser_data/" + day + "/TextFiles/TextDataFullLaser.txt");
        await(rows::exists);
        // A location broadcast on "geo-data-event" must appear in the later rows as
        // latitude#longitude.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("geo-data-event").putExtra("geoData", "48.15#17.11"));
        // Reading can fail while the file is being written, so any exception simply counts as not
        // yet.
        await(() -> {
            try {
                return read(rows).contains("#48.15#17.11#Ann#77#NONE#STOPPED###120#");
            } catch (Exception e) {
                return false;
            }
        });
        String[] lines = read(rows).split("\n");
        assertTrue(lines[0].startsWith("Date#Time#Latitude#Longitude#Operator name#Battery#"));
        // The first data row comes before the location arrives, so its latitude and longitude are
        // empty. Its date and time follow the laser global config ("dd.MM.yyyy", "HH:mm"), and its
        // last two fields may use a comma or a point, depending on the locale.
        assertTrue(lines[1].matches("\\d\\d\\.\\d\\d\\.\\d{4}#\\d\\d:\\d\\d###Ann#77#NONE#STOPPED###120#\\d+[.,]\\d\\d#\\d+[.,]\\d\\d"));

        // Changing the meter's ERROR_STATE byte must make the menu start playing its media player.
        gfm.setByte(GfmMeterStandIn.ERROR_STATE, 0x80);
        await(() -> menu.get().mediaPlayer != null && menu.get().mediaPlayer.isPlaying());
    }

    @Test
    public void laserSettingsKeepTheUnitAndSendTheTables() throws Exception {
        click(openMenu(), R.id.buttonSettingsLaser);
        Settings_Laser settings = follow(menu.get(), Settings_Laser.class);
        // The unit was written as "gph (g/h)" by the menu, so this radio button starts checked.
        assertTrue(((RadioButton) settings.findViewById(R.id.radioButton6)).isChecked());

        click(settings, R.id.radioButton7);
        // Choosing another unit saves it at once; the screen has no save button.
        assertEquals(app.getString(R.string.kgph_str), read(new File(configs, "configMainLaser/config.txt")));
        // A freshly built screen reloads the saved unit, which shows the click was persisted.
        settings = Robolectric.buildActivity(Settings_Laser.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.radioButton7)).isChecked());
        write("configMainLaser", "");                  // no unit saved: the screen opens with none checked
        assertEquals(-1, ((RadioGroup) Robolectric.buildActivity(Settings_Laser.class).setup().get()
                .findViewById(R.id.radioGroup2)).getCheckedRadioButtonId());

        click(settings, R.id.buttonOnCalibrationLaser);
        // Three frames are expected, as many as the rows of the config_laser table the menu wrote.
        // The full bytes of the second frame are compared.
        await(() -> laser.commandsWith(2, 0x23).size() == 3);
        assertArrayEquals(new byte[]{0x0D, 0x1D, 0x23, 5, 0x36, 1, 0x01, 0x2C, 0x10, (byte) 0xCC},
                laser.commandsWith(2, 0x23).get(1));
        click(settings, R.id.buttonOnCalibrationPressure);
        // Eight frames are expected for the pressure table, and the eighth frame is compared byte
        // for byte.
        await(() -> laser.commandsWith(2, 0x13).size() == 8);
        assertArrayEquals(new byte[]{0x0D, 0x1D, 0x13, 5, 0x06, 7, 0x00, (byte) 0xA0, 0x0D, (byte) 0x9F},
                laser.commandsWith(2, 0x13).get(7));
    }

    private Manual_Laser openManual() throws Exception {
        Menu_GFM_Laser opened = openMenu();
        // The manual button is found by its text, because it is looked up without a view id.
        buttonWithText(opened.getWindow().getDecorView(), app.getString(R.string.manual_str)).performClick();
        Manual_Laser manual = follow(opened, Manual_Laser.class);
        shadowOf(Looper.getMainLooper()).idle();
        return manual;
    }

    @Test
    public void manualLaserShowsLiveDataAndRunsMeasurements() throws Exception {
        write("configMainLaser", "kgph (kg/h)");
        Manual_Laser manual = openManual();
        // Waits for both kinds of polling commands to reach the laser, so the screen has live
        // readings before anything is checked.
        await(() -> !laser.commandsWith(2, 0x22).isEmpty() && !laser.commandsWith(2, 0x12).isEmpty());
        // The saved unit "kgph (kg/h)" is shown as "kg/h", the part in parentheses.
        assertEquals("kg/h", ((TextView) manual.findViewById(R.id.textViewLeak1UnitsManual)).getText().toString());

        TextView ppm = manual.findViewById(R.id.textViewConcentrationManual);
        // Waits until the concentration view shows a non-zero value, so the data fields read below
        // are filled in.
        await(() -> ppm.getText().length() > 0 && !ppm.getText().toString().equals("0"));
        GFM_Laser_workData data = manual.gfm_laser_workData;
        // The flow word (120) and the battery word (77) set in setUp appear unchanged on the
        // screen.
        assertEquals("120", ((TextView) manual.findViewById(R.id.textViewFlowManual)).getText().toString());
        assertEquals("lpm", ((TextView) manual.findViewById(R.id.textViewFlowUnitsManual)).getText().toString());
        assertEquals("77", ((TextView) manual.findViewById(R.id.textViewBatteryManual)).getText().toString());
        // The cast binds before the division, so the concentration is shown rounded down to tens;
        // for example 1234.7 becomes 1234, then 123, then 1230.
        assertEquals(String.valueOf((int) data.concentration_CH4_filter / 10 * 10), ppm.getText().toString());
        assertTrue(data.leak > 0);
        assertEquals(String.format("%1$.2f", data.leak),
                ((TextView) manual.findViewById(R.id.textViewLeak1Manual)).getText().toString());

        // Clears the recorded commands, so the counts below include only what start and stop send.
        gfm.commands.clear();
        laser.commands.clear();
        buttonWithText(manual.getWindow().getDecorView(), app.getString(R.string.start_str)).performClick();
        press(AlertDialog.BUTTON_NEUTRAL);                 // without photo
        press(AlertDialog.BUTTON_NEUTRAL);                 // manual
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("a\nb");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("RUNNING", writer.active);
        // The typed newline is stored as '{', so "a\nb" becomes "a{b".
        assertEquals("a{b", writer.comment);
        assertEquals(View.VISIBLE, manual.findViewById(R.id.textViewTimePassedManual).getVisibility());
        await(() -> gfm.commandsWith(3, 0xCA).size() == 1 && laser.commandsWith(2, 0x11).size() == 1);
        // Byte 5 of the laser command sent on start is 2, and the command sent on stop carries 0
        // in that byte.
        assertEquals(2, laser.commandsWith(2, 0x11).get(0)[5]);
        assertEquals(1, gfm.commandsWith(3, 0x32).size());

        buttonWithText(manual.getWindow().getDecorView(), app.getString(R.string.stop_str)).performClick();
        assertEquals("STOPPED", writer.active);
        // Stop must clear the screen's timer field.
        assertNull(manual.timer);
        await(() -> laser.commandsWith(2, 0x11).size() == 2 && gfm.commandsWith(3, 0x31).size() == 1);
        assertEquals(0, laser.commandsWith(2, 0x11).get(1)[5]);
        assertEquals(2, gfm.commandsWith(3, 0x32).size());

        manual.onClickStartManual(null);
        press(AlertDialog.BUTTON_NEUTRAL);
        // Positive on the second dialog picks automatic mode; its first entry gives a one-minute
        // run.
        press(AlertDialog.BUTTON_POSITIVE);                // automatic, first entry: 1 minute
        press(AlertDialog.BUTTON_NEUTRAL);                 // without comment
        // The real timer is cancelled, and the short sleep lets any tick already running finish,
        // so that only the manual run() calls below advance the run.
        manual.timerManual.cancel();
        Thread.sleep(50);
        // After 60 ticks, one minute, the run must still be active; the two extra ticks that
        // follow must end it.
        for (int second = 0; second < 60; second++) manual.myTimerTaskManualLaser.run();
        assertEquals("RUNNING", writer.active);
        manual.myTimerTaskManualLaser.run();
        manual.myTimerTaskManualLaser.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STOPPED", writer.active);
        assertNull(manual.timer);
        await(() -> laser.commandsWith(2, 0x11).size() == 4 && gfm.commandsWith(3, 0x31).size() == 2);
        assertEquals(0, laser.commandsWith(2, 0x11).get(3)[5]);
    }

    @Test
    public void manualLaserZeroPhotoAndScan() throws Exception {
        Manual_Laser manual = openManual();
        await(() -> manual.gfm_laser_workData.valueLaser != null && manual.gfm_laser_workData.valueGFM != null);
        click(manual, R.id.buttonZeroManual);
        // Zeroing raises the first two values of the table from 1000#2000 to 1100#2100 and keeps
        // the third at 1000.
        assertEquals("1100#2100#1000", read(new File(configs, "config_laser_tmp/config.txt")));
        TextView latitude = manual.findViewById(R.id.textViewLatitudeManual);
        // An empty geo string must clear the latitude view rather than keep the old value.
        for (String geo : new String[]{"48.15#17.11", ""}) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("geo-data-event").putExtra("geoData", geo));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(geo.isEmpty() ? "" : "48.15", latitude.getText().toString());
        }

        // The photo button starts the camera only when the device reports a camera feature.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        click(manual, R.id.buttonPhotoManual);
        Intent camera = shadowOf(manual).getNextStartedActivityForResult().intent;
        // The photo file exists in a "Pictures" folder before the camera returns.
        File photo = new File(manual.photoPath);
        assertTrue(photo.exists());
        assertEquals("Pictures", photo.getParentFile().getName());
        shadowOf(manual).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(photo.getName(), manual.photoName);

        click(manual, R.id.buttonPhotoManual);
        camera = shadowOf(manual).getNextStartedActivityForResult().intent;
        shadowOf(manual).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // A cancelled photo deletes the prepared file and clears the name.
        assertFalse(new File(manual.photoPath).exists());
        assertEquals("", manual.photoName);

        click(manual, R.id.buttonScanManual);
        Intent scan = shadowOf(manual).getNextStartedActivityForResult().intent;
        assertEquals(CaptureAct.class.getName(), scan.getComponent().getClassName());
        shadowOf(manual).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        // A successful scan shows no toast; a cancelled scan shows the no_results toast.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(manual).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualLaserAutomaticRunEndsWithTheScreen() throws Exception {
        openMenu();
        // Built directly, without the menu, but after openMenu, so the write service is bound.
        ActivityController<Manual_Laser> manual = Robolectric.buildActivity(Manual_Laser.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        manual.get().onClickStartManual(null);
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);                // automatic, 1 minute
        press(AlertDialog.BUTTON_NEUTRAL);
        // Back during an automatic run, followed by destroy, must cancel timerManual.
        manual.get().onBackPressed();
        manual.pause().stop().destroy();
        Timer timer = manual.get().timerManual;
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));                                            // cancelled: its thread has ended
    }

    /** Without the main or the global GFM config the manual laser screen finishes. */
    @Test
    public void manualLaserFinishesWithoutTheGfmConfigs() {
        openMenu();
        // The deletions add up: the first pass removes only configMainGFM, which openMenu created,
        // and the second pass runs with both configs gone.
        for (String config : new String[]{"configMainGFM", "globalConfigGFM"}) {
            assertTrue(new File(folder.getRoot(), "GFM 2.0/files/configs/" + config + "/config.txt").delete());
            ActivityController<Manual_Laser> manual = Robolectric.buildActivity(Manual_Laser.class).setup();
            assertTrue(config, manual.get().isFinishing());
            manual.pause().stop().destroy();
        }
    }

    /** Back while the laser write service is not running (the flag-0 bind never connects): the screen closes. */
    @Test
    public void manualLaserBackWithoutWriteService() {
        openMenu();
        // Makes the bind to LaserWriteSdFullService fail for the screen built next.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, LaserWriteSdFullService.class));
        Manual_Laser manual = Robolectric.buildActivity(Manual_Laser.class).setup().get();
        manual.onBackPressed();
        assertTrue(manual.isFinishing());
    }

    /** Without the global config, the picked tree or a picked folder at all the menu finishes, starting nothing. */
    @Test
    public void menuFinishesWithoutTheFolderOrItsConfigs() throws Exception {
        // First case: the global GFM config is missing.
        assertTrue(new File(folder.getRoot(), "GFM 2.0/files/configs/globalConfigGFM/config.txt").delete());
        assertMenuFinishes();
        File gone = new File(folder.getRoot(), "gone");
        // Second case: the tree is saved for a folder that is then deleted, so the saved URI
        // points nowhere.
        LocalDocumentsProvider.install(gone);
        assertTrue(gone.delete());
        assertMenuFinishes();
        // Third case: no folder URI is saved at all.
        app.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit().remove("selected_folder_uri").commit();
        assertMenuFinishes();
    }

    private void assertMenuFinishes() {
        // Clearing first lets the check below see only services this menu might have started.
        shadowOf(app).clearStartedServices();
        ActivityController<Menu_GFM_Laser> finished = Robolectric.buildActivity(Menu_GFM_Laser.class).setup();
        assertTrue(finished.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        finished.pause().stop().destroy();
    }

    @Test
    public void laserServiceWritesRowsWithoutTheGfmConfig() throws Exception {
        // The service reads this table itself; here no menu runs to copy it into place.
        write("config_laser_tmp", "1000#2000#1000");      // as the menu leaves it
        ServiceController<LaserWriteSdFullService> service = Robolectric.buildService(LaserWriteSdFullService.class).create();
        File rows = new File(app.getExternalFilesDir(null), "data/Laser_data/"
                + new SimpleDateFormat("dd_MM_yyyy").format(new Date()) + "/TextFiles/TextDataFullLaser.txt");
        // writeSdFull is called directly on each pass until the row file appears.
        await(() -> {
            service.get().writeSdFull();
            return rows.exists();
        });
        // Row 1 is the first data row after the header, with operator, battery and flow taken from
        // setUp.
        assertTrue(read(rows).split("\n")[1].contains("#Ann#77#NONE#STOPPED###120#"));
        service.destroy();
    }
}
