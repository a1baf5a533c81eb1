/*
 * Drives the leak and back calibration screens against a GfmMeterStandIn linked through
 * BluetoothService, with the main config in a temporary document tree and GFMWriteSdFullService
 * bound. For each channel, calibrate opens the screen from the Calibration menu and checks that
 * bad input is refused. It then runs Init, Zero, Set Low and Set High through run and compares the
 * frames the meter received, the rows in calibrations.txt and the plotted detector signal. run
 * takes over each command's timer task so its progress dialog can be stepped tick by tick on the
 * main looper. Two more tests check that the screens close without the main config or without the
 * write service.
 */
package com.valrorel.gfm_application;

import static com.valrorel.gfm_application.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.valrorel.gfm_application.stubs.GfmMeterStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private GfmMeterStandIn gfm;

    /** As MainActivity and Menu_GFM leave it: tree, both configs, the write service running, the GFM linked. */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetBetweenTests();
        app = RuntimeEnvironment.getApplication();
        Uri tree = TestSupport.pickTree(folder.getRoot(), false);
        DocumentFile configs = new WorkWithFiles().createDirectories(DocumentFile.fromTreeUri(app, tree),
                "GFM 2.0", "files", "configs", "configMainGFM");
        // writeConfigFile(0) writes the main config that the calibration screens read at start;
        // missingConfigCloses deletes it again.
        new ConfigFile_1(configs.createFile("text/plain", "config.txt"), app.getContentResolver()).writeConfigFile(0);
        GFMWriteSdFullService writer = Robolectric.buildService(GFMWriteSdFullService.class).create().get();
        // Binding to GFMWriteSdFullService is answered with this service's binder, so screens find
        // it running; backWithoutWriteService overrides this.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GFMWriteSdFullService.class), writer.onBind(null));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        gfm = new GfmMeterStandIn("GFM-0042", "00:11:22:33:44:55");
        gfm.setWord(GfmMeterStandIn.VCC_LEAK, 1111);
        gfm.setWord(GfmMeterStandIn.VCC_BACK, 2222);
        BluetoothService bluetooth = Robolectric.buildService(BluetoothService.class).create().get();
        bluetooth.setContext(app);
        bluetooth.setMainHandler(new Handler(Looper.getMainLooper()));
        bluetooth.setBluetoothService(bluetooth);
        bluetooth.onStartCommand(new Intent().putExtra("ID_device", 1).putExtra("MAC_address", "00:11:22:33:44:55"), 0, 1);
        // Waiting for the first command the meter receives makes each test start only once the
        // link carries data.
        await(() -> !gfm.commands.isEmpty());
    }

    @Test
    public void leakCalibration() throws Exception {
        // 0x0B and 0x2B are the channel bytes expected in each frame. 1111 and 2222 are the VCC
        // words given to the meter in setUp, which the screen must show.
        calibrate("Leak", 0x0B, 1111);
    }

    @Test
    public void backCalibration() throws Exception {
        calibrate("Back", 0x2B, 2222);
    }

    /** No main config in the picked tree: each calibration screen closes, and its start and end do not crash. */
    @Test
    public void missingConfigCloses() throws Exception {
        assertTrue(new File(folder.getRoot(), "GFM 2.0/files/configs/configMainGFM/config.txt").delete());
        // Each screen goes through create, start and resume, then pause, stop and destroy, so the
        // teardown of a screen that finished at start is run too.
        for (Class<? extends Activity> screen : List.of(Calibration.class, LeakCalibrationGFM.class, BackCalibrationGFM.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                    new Intent().putExtra("deviceSerialNumber", "GFM-0042")).create().start().resume();
            assertTrue(screen.getSimpleName(), controller.get().isFinishing());
            controller.pause().stop().destroy();
        }
    }

    /** Back while the write service is not running (the flag-0 bind never connects): the screen closes, the stop frame goes out. */
    @Test
    public void backWithoutWriteService() throws Exception {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, GFMWriteSdFullService.class));
        for (Class<? extends Activity> screen : List.of(LeakCalibrationGFM.class, BackCalibrationGFM.class)) {
            Activity activity = Robolectric.buildActivity(screen,
                    new Intent().putExtra("deviceSerialNumber", "GFM-0042")).setup().get();
            activity.onBackPressed();
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
        // Exactly two 0x32 frames must reach the meter, one for each screen.
        await(() -> gfm.commandsWith(3, 0x32).size() == 2);
    }

    private void calibrate(String channel, int code, int vcc) throws Exception {
        Activity menu = Robolectric.buildActivity(Calibration.class,
                new Intent().putExtra("deviceSerialNumber", "GFM-0042")).setup().get();
        menu.findViewById(id("button" + channel + "Calibration")).performClick();
        // The menu button only records the start of an activity. The test builds that activity
        // itself from the recorded intent, which keeps its extras.
        Intent started = shadowOf(menu).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        assertTrue(screen.getClass().getSimpleName().startsWith(channel));
        TextView detector = screen.findViewById(id("textViewDetectorSignal" + channel + "Calibration"));
        // The detector view must show this channel's VCC word; showing the other channel's value
        // would fail the wait.
        await(() -> detector.getText().toString().equals(String.valueOf(vcc)));

        // refused values: a toast, and every button stays usable
        EditText low = screen.findViewById(id("editTextLow" + channel + "Calibration"));
        EditText high = screen.findViewById(id("editTextHigh" + channel + "Calibration"));
        // 12 lies outside the 40.0 to 100.0 range the toast names, and "x" is not a number. Each
        // click must only toast and leave all four command buttons enabled.
        high.setText("12");
        screen.findViewById(id("buttonSetHigh" + channel + "Calibration")).performClick();
        assertEquals("Please, enter the valid value. Valid value from 40.0 to 100.0.", ShadowToast.getTextOfLatestToast());
        low.setText("x");
        screen.findViewById(id("buttonSetLow" + channel + "Calibration")).performClick();
        assertEquals("Please, enter the valid value (example: 1.5).", ShadowToast.getTextOfLatestToast());
        for (String command : new String[]{"Init", "Zero", "SetLow", "SetHigh"}) {
            assertTrue(command, screen.findViewById(id("button" + command + channel + "Calibration")).isEnabled());
        }

        // The last argument is the tick count each command's progress dialog runs to: 3 for Init,
        // 4 for Zero and 8 for each Set.
        run(screen, "Init" + channel, 3);
        run(screen, "Zero" + channel, 4);
        low.setText("2.35");
        run(screen, "SetLow" + channel, 8);
        high.setText("40.1");
        run(screen, "SetHigh" + channel, 8);

        // the device gets the start frame, then each command's frames (PID, value typed, data type)
        int[][] steps = {{7, 0, 2, 0}, {7, 1, 0, 0x86}, {7, 0, 4, 0},
                {7, 0, 2, 0}, {7, 1, 0, 0x81}, {7, 0, 3, 0}, {7, 0, 4, 0},
                {7, 0, 2, 0}, {20, 1, 235, 0}, {7, 1, 0, 0x82}, {7, 0, 3, 0}, {7, 0, 4, 0},
                {7, 0, 2, 0}, {21, 1, 4010 % 256, 4010 / 256}, {7, 1, 0, 0x83}, {7, 0, 3, 0}, {7, 0, 4, 0}};
        // Seventeen frames in all: Init 3, Zero 4, Set Low 5 and Set High 5. Typed values travel
        // times 100: 2.35 becomes 235 in one byte, and 40.1 becomes 4010, sent low byte first as
        // 4010 % 256 = 170, then 4010 / 256 = 15.
        List<String> expected = new ArrayList<>();
        for (int[] step : steps) {
            expected.add(frame(0x36, code, step));
        }
        // The wait is for at least the expected count, and the whole list is then compared, so
        // extra 0x36 frames sent after these also fail the test.
        await(() -> gfm.commandsWith(3, 0x36).size() >= expected.size());
        List<String> sent = new ArrayList<>();
        gfm.commandsWith(3, 0x36).forEach(command -> sent.add(Arrays.toString(command)));
        assertEquals(expected, sent);
        // The first 0x30 frame the meter got, with step values {7, 3, 4, 0}, is checked on its
        // own.
        assertEquals(frame(0x30, code, new int[]{7, 3, 4, 0}), Arrays.toString(gfm.commandsWith(3, 0x30).get(0)));

        List<String> rows = Files.readAllLines(new File(folder.getRoot(),
                "GFM 2.0/files/GFM-0042/calibrations/calibrations.txt").toPath());
        // One header row, then one row per command. Dates and times are matched by shape only, and
        // the last two fields as a signed decimal and a whole number.
        assertEquals(5, rows.size());
        assertTrue(rows.get(0).startsWith("Date;Time;Date pattern;Time pattern;Channel;Command;"));
        String[] logged = {"INIT;---", "ZERO;---", "SET LOW;2.35", "SET HIGH;40.1"};
        for (int i = 0; i < logged.length; i++) {
            assertTrue(rows.get(i + 1), rows.get(i + 1).matches("[\\d.]{10};[\\d:]{8};dd\\.MM\\.yyyy;HH:mm:ss;"
                    + channel + ";" + logged[i] + ";[\\d.-]+;\\d+"));
        }
        // the graph plots this channel's detector signal, not the other's
        LineGraphSeries<DataPoint> series = ReflectionHelpers.getField(screen, "seriesVCC" + channel + "Calibration");
        List<Double> plotted = new ArrayList<>();
        // getValues(0, 149) reads the points whose x lies from 0 to 149.
        series.getValues(0, 149).forEachRemaining(point -> plotted.add(point.getY()));
        assertTrue(plotted.contains((double) vcc));
        // The other channel's VCC value must be absent, so a graph fed from the wrong word fails.
        assertFalse(plotted.contains(vcc == 1111 ? 2222.0 : 1111.0));
    }

    /** Clicks the command's button, then steps its task, following the progress dialog to the finish. */
    private void run(Activity screen, String command, int steps) throws Exception {
        TextView button = screen.findViewById(id("button" + command + "Calibration"));
        // The threads alive before the click let the task's new java.util.Timer thread, named
        // "Timer-" plus a number, be told apart afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView progress = dialog.findViewById(R.id.tvProgressPercent1);
        assertFalse(button.isEnabled());
        // the task's own timer may have run its first tick: stop the timer, then step the task here
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !before.contains(thread) && thread.getName().startsWith("Timer-")).findFirst().get();
        ((Timer) ReflectionHelpers.getField(screen, "timerCalibration")).cancel();
        // Joining after cancel waits for a tick that may already be running, so no timer tick
        // overlaps the manual ones.
        timer.join();
        MyTimerTaskCalibration_GFM task = ReflectionHelpers.getField(screen, "myTimerTaskCalibration_gfm");
        // Starting from the task's own counter works whether or not the timer ticked once. For
        // Init with 3 steps, each pass checks that the dialog shows k/3 before the next tick, and
        // the loop ends after the tick at k = 3.
        for (int k = task.counter; k <= steps; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(k + "/" + steps, progress.getText().toString());
            assertTrue(dialog.isShowing());
            task.run();
        }
        // After the last tick the bar must stand at the step count, the dialog must be closed and
        // the command's button enabled again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(steps, ((ProgressBar) dialog.findViewById(R.id.progressBar1)).getProgress());
        assertFalse(dialog.isShowing());
        assertTrue(button.isEnabled());
    }

    private int id(String name) {
        // getIdentifier returns 0 when no id has that name, and the following findViewById then
        // returns null.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /**
     * Builds the 16-byte frame the meter should receive. Byte 3 is the command, byte 4 the channel
     * and bytes 6 to 9 the step values; bytes 0, 1, 2 and 15 are fixed.
     */
    private static String frame(int command, int channel, int[] step) {
        byte[] frame = {(byte) 0xBB, 0x75, 1, (byte) command, (byte) channel, 0, (byte) step[0], (byte) step[1],
                (byte) step[2], (byte) step[3], 0, 0, 0, 0, 0, (byte) 0xEE};
        // Byte 14 starts at 0 and ends as the XOR of bytes 1 to 13, so the first and last bytes
        // are outside the check.
        for (int i = 1; i <= 13; i++) {
            frame[14] ^= frame[i];
        }
        // Frames become strings so that lists compare by content and a failure prints the bytes.
        return Arrays.toString(frame);
    }
}
