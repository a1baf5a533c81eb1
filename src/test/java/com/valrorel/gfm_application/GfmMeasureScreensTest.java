/*
 * Drives the GFM measure screens against a GfmMeterStandIn linked through BluetoothService, a
 * GFMWriteSdFullService bound by intent, and a document tree in a temporary folder. Each test
 * works a screen through clicks and dialog buttons, idling the main looper after each so posted
 * work runs. It then checks the shown text, the commands the meter received, the write service's
 * fields and the files under "GFM 2.0/files". Timed screens have their Timer cancelled and their
 * task stepped by hand, so a run takes almost no real time.
 */
package com.valrorel.gfm_application;

import static com.valrorel.gfm_application.TestSupport.await;
import static com.valrorel.gfm_application.stubs.GfmMeterStandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.valrorel.gfm_application.stubs.GfmMeterStandIn;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

/** The GFM screens Settings, Test, Purge, MOS and AOS, on a stand-in meter and document tree. */
@RunWith(RobolectricTestRunner.class)
public class GfmMeasureScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private GfmMeterStandIn gfm;
    private BluetoothService link;
    private GFMWriteSdFullService writer;
    private DocumentFile root;
    private final Intent serial = new Intent().putExtra("deviceSerialNumber", "GFM-0042");

    /** As MainActivity and Menu_GFM leave things: picked tree, default main config, meter linked, write service bound. */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetBetweenTests();
        app = RuntimeEnvironment.getApplication();
        root = DocumentFile.fromTreeUri(app, TestSupport.pickTree(folder.getRoot(), false));
        DocumentFile configs = new WorkWithFiles().createDirectories(root, "GFM 2.0", "files", "configs", "configMainGFM");
        new ConfigFile_1(configs.createFile("text/plain", "config.txt"), app.getContentResolver()).writeConfigFile(0);
        gfm = new GfmMeterStandIn("GFM-0042", "00:11:22:33:44:55");
        // The words below set what the screens read: in TENTHS format, CH4 leak 25 shows as 2.50,
        // CH4 back 5 as 0.50, and O2 209 as 20.9.
        gfm.setWord(BATTERY, 87);
        gfm.setWord(FLAGS01, 1);
        gfm.setWord(FLOW, 100);
        // These six bytes start at 1; the MOS test later raises two of them to 3 to change a
        // view's colour.
        for (int ready : new int[]{0x20, 0x54, 0x88, 0xC0, 0xF4, 0x128}) gfm.setByte(ready, 1);
        gfm.setByte(CH4_LEAK_FORMAT, TENTHS);
        gfm.setWord(CH4_LEAK, 25);
        gfm.setByte(CH4_BACK_FORMAT, TENTHS);
        gfm.setWord(CH4_BACK, 5);
        gfm.setByte(O2_LEAK_FORMAT, TENTHS);
        gfm.setWord(O2_LEAK, 209);
        gfm.setByte(O2_BACK_FORMAT, TENTHS);
        gfm.setWord(O2_BACK, 209);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        link = Robolectric.buildService(BluetoothService.class).create().get();
        link.setContext(app);
        link.setMainHandler(new Handler(Looper.getMainLooper()));
        link.setBluetoothService(link);
        link.onStartCommand(new Intent().putExtra("ID_device", 1).putExtra("MAC_address", "00:11:22:33:44:55"), 0, 1);
        writer = Robolectric.buildService(GFMWriteSdFullService.class).create().get();
        writer.setDeviceSerialNumber("GFM-0042");
        Intent bind = new Intent(app, GFMWriteSdFullService.class);
        // Binding with this exact intent is answered with the writer's binder, so the screens
        // share the writer the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, GFMWriteSdFullService.class), writer.onBind(bind));
    }

    @After
    public void tearDown() {
        // Stopping link 1 ends its connection so it does not run on into the next test.
        link.stopConnection(1);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click runs what the dialog's listener posted to the main looper before the
     * test checks the result.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(int item) {
        // Checking an item in a single-choice list and then pressing OK picks it, as a user would.
        dialog().getListView().setItemChecked(item, true);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String read(String path) throws Exception {
        // Paths are relative to "GFM 2.0/files" in the picked folder, and the content is read as
        // UTF-8.
        return new String(Files.readAllBytes(new File(folder.getRoot(), "GFM 2.0/files/" + path).toPath()), "UTF-8");
    }

    private String dayFolder() {
        // Data goes under a folder named by today's date in dd_MM_yyyy form, then "Well 7".
        return "GFM-0042/data/GFM_data/" + new SimpleDateFormat("dd_MM_yyyy").format(new Date()) + "/Well 7/";
    }

    private static String[] lastRow(String file) {
        String[] lines = file.split("\n");
        // The -1 limit keeps trailing empty fields, so a row ending in '#' still counts every
        // column; the MOS row must have 24.
        return lines[lines.length - 1].split("#", -1);
    }

    @Test
    public void settingsAreWrittenCheckedOnBackAndReachTheWriteService() throws Exception {
        gfm.setByte(CH4_LEAK_FORMAT, 0);
        gfm.setWord(CH4_LEAK, 100);
        gfm.setWord(O2_LEAK, 0);
        Settings_GFM settings = Robolectric.buildActivity(Settings_GFM.class, serial).setup().get();
        // These choices must reach config.txt at once, before any back press: lpm, 2 minutes, 250
        // lpm, coefficient 1000, density 0.77 and the switch as true.
        click(settings, R.id.radioButton2);
        settings.spinnerTime.setSelection(2);
        settings.spinnerFlow.setSelection(1);
        settings.switchButton.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("lpm (l/min)#2 minutes#250 lpm#1000#0.77#true", read("configs/configMainGFM/config.txt"));

        // A coefficient of 50 is refused; then, with coefficient 1000, a density of 1.5 is
        // refused. Each back press only toasts, and the screen stays open.
        settings.etNumberDecimalCoefficient.setText("50");
        settings.onBackPressed();
        assertEquals(settings.getString(R.string.pleaseEnterValidValueCoefficient), ShadowToast.getTextOfLatestToast());
        settings.etNumberDecimalCoefficient.setText("1000");
        settings.etNumberDensity.setText("1.5");
        settings.onBackPressed();
        assertEquals(settings.getString(R.string.pleaseEnterValidValueDensity), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        settings.etNumberDensity.setText("0.77");
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Density mode: 100 lpm of pure methane (density 0.77) counts as sqrt(100² * 1.22 / 0.77).
        await(() -> writer.gfmWorkData.speedOfFlow == 125);
        writer.writeSdFull();
        String[] row = lastRow(read(dayFolder() + "TextFiles/TextDataFull.txt"));
        // Fields 12, 13, 14 and 17 of the full-data row hold the unit, the meter's flow 100.0, the
        // 250 chosen in the flow spinner and the corrected 125.
        assertEquals("lpm 100.0 250 125", row[12] + " " + row[13] + " " + row[14] + " " + row[17]);
    }

    @Test
    public void settingsCloseWithoutTheMainConfig() {
        assertTrue(new File(folder.getRoot(), "GFM 2.0/files/configs/configMainGFM/config.txt").delete());
        // The full lifecycle runs, so the teardown of a screen that finished at creation is run
        // too.
        assertTrue(Robolectric.buildActivity(Settings_GFM.class, serial).setup().pause().stop().destroy().get().isFinishing());
    }

    @Test
    public void testChecksTheLeakChannelAndSavesTheResult() throws Exception {
        // 500 in tenths is 50.0 on the leak channel, the reading the check compares with the
        // entered value.
        gfm.setWord(CH4_LEAK, 500);
        DocumentFile gas = new WorkWithFiles().createDirectories(root, "GFM 2.0", "files", "configs", "configGasConcentration").createFile("text/plain", "config.txt");
        try (OutputStream out = app.getContentResolver().openOutputStream(gas.getUri())) {
            // The gas config holds two fields separated by '#'; the check must rewrite only the
            // second.
            out.write("2.5#99.99".getBytes());
        }
        Test_GFM test = Robolectric.buildActivity(Test_GFM.class, serial).setup().get();
        // Each pass opens Start Check, picks the second item in two list dialogs, types a value
        // and confirms. 30 is refused with a toast and Save stays disabled; 40.5 is accepted.
        for (String value : new String[]{"30", "40.5"}) {
            click(test, R.id.buttonStartCheck);
            choose(1);
            choose(1);
            ((EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1)).setText(value);
            press(DialogInterface.BUTTON_POSITIVE);
            if (value.equals("30")) {
                assertEquals("Invalid concentration value!", ShadowToast.getTextOfLatestToast());
                assertFalse(test.findViewById(R.id.buttonSaveCheck).isEnabled());
            }
        }
        assertEquals("LEAK - 40.5 %", text(test, R.id.textViewInfo));
        assertEquals("2.5#40.5", read("configs/configGasConcentration/config.txt"));
        await(() -> gfm.commandsWith(3, 0x33).size() == 1);
        // 19.00 matches (50.00 − 40.5) / 50.00 × 100. The back channel, not checked, shows ---.
        await(() -> text(test, R.id.textViewDifferenceLeakCheck).equals("19.00"));
        assertEquals("---", text(test, R.id.textViewDifferenceBackCheck));

        click(test, R.id.buttonSaveCheck);
        assertEquals(test.getString(R.string.data_saved_str), ShadowToast.getTextOfLatestToast());
        String[] rows = read("GFM-0042/tests/tests.txt").split("\n");
        assertEquals(2, rows.length);
        // The saved row writes the entered 40,5 with a comma, but the meter's 50.00 and the
        // difference with points.
        assertTrue(rows[1], rows[1].endsWith(";dd.MM.yyyy;HH:mm:ss;Leak;40,5;---;50.00;---;19.00"));
    }

    @Test
    public void purgeStartsZeroesResetsAndStops() throws Exception {
        gfm.setByte(CH4_LEAK_FORMAT, HUNDREDTHS);
        gfm.setWord(CH4_LEAK, 15);
        gfm.setByte(CH4_BACK_FORMAT, HUNDREDTHS);
        gfm.setWord(CH4_BACK, 10);
        Purge_GFM purge = Robolectric.buildActivity(Purge_GFM.class, serial).setup().get();
        // HUNDREDTHS makes 15 read as 0.15. The flow of 100 shows as 3.53, which is 100 l/min in
        // cfm (100 / 28.3168 ≈ 3.53).
        await(() -> text(purge, R.id.textViewCH4LeakBlowdown).equals("0.15"));
        assertEquals("3.53", text(purge, R.id.textViewSpeedOfFlowBlowdown));

        // Start enables the zero button and sets the writer RUNNING. The zero button then brings
        // both CH4 channels to 0.00. The O2 button sends two 0x85 commands and brings both O2
        // channels to 20.90.
        click(purge, R.id.buttonStartBlowdown);
        assertTrue(purge.findViewById(R.id.button0CH4Blowdown).isEnabled());
        assertEquals("RUNNING", writer.active);
        await(() -> text(purge, R.id.textViewCH4BackBlowdown).equals("0.10"));
        click(purge, R.id.button0CH4Blowdown);
        await(() -> text(purge, R.id.textViewCH4LeakBlowdown).equals("0.00")
                && text(purge, R.id.textViewCH4BackBlowdown).equals("0.00"));
        click(purge, R.id.button21O2Blowdown);
        await(() -> gfm.commandsWith(9, 0x85).size() == 2
                && (text(purge, R.id.textViewO2LeakBlowdown) + text(purge, R.id.textViewO2BackBlowdown)).equals("20.9020.90"));
        click(purge, R.id.buttonStopBlowdown);
        assertFalse(purge.findViewById(R.id.button21O2Blowdown).isEnabled());
        assertEquals("STOPPED", writer.active);

        click(purge, R.id.buttonResetBlowdown);
        assertEquals("Done 0 %", text(purge, R.id.textViewTimePassedBlowdown));
        assertEquals(View.VISIBLE, purge.findViewById(R.id.progressBar2).getVisibility());
        // The reset timer is cancelled and its task run 300 times by hand. This must take the
        // display from Done 0 % to Done 100 % and hide the bar, while the writer stays STOPPED.
        purge.mTimer.cancel();
        for (int second = 0; second < 300; second++) purge.mMyTimerTaskPurgeReset.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Done 100 %", text(purge, R.id.textViewTimePassedBlowdown));
        assertEquals(View.GONE, purge.findViewById(R.id.progressBar2).getVisibility());
        assertEquals("STOPPED", writer.active);
        await(() -> gfm.commandsWith(3, 0x32).size() == 2 && gfm.commandsWith(8, 0xD0).size() == 2);
        // Bytes 4 and 8 of each 0x36 command, in hex: channels 0B and 2B each receive 00 first,
        // then 01.
        assertEquals("0B00 2B00 0B01 2B01", gfm.commandsWith(3, 0x36).stream()
                .map(c -> String.format("%02X%02X", c[4], c[8])).reduce((a, b) -> a + " " + b).get());

        // Setting 0x10 in the error-state byte turns the flow display to ERROR.
        gfm.setByte(ERROR_STATE, 0x10);
        await(() -> text(purge, R.id.textViewSpeedOfFlowBlowdown).equals("ERROR"));
    }

    @Test
    public void mosStartsWithPhotoBarcodeAndCommentAndWritesTheShownValues() throws Exception {
        MOS_GFM mos = Robolectric.buildActivity(MOS_GFM.class, serial).setup().get();
        ShadowActivity screen = shadowOf(mos);
        await(() -> text(mos, R.id.textViewLeakManualOneStage).equals("2.50"));

        // Start leads through a chain of dialogs. The first leads to the camera, whose output Uri
        // gets a 4×4 JPEG; the second to the barcode scanner, answered with SCAN_RESULT; then a
        // comment box.
        click(mos, R.id.buttonStartManualOneStage);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent camera = screen.getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.receiveResult(camera, Activity.RESULT_OK, null);
        press(DialogInterface.BUTTON_POSITIVE);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4601234567890"));
        ((EditText) shadowOf(dialog()).getView()).setText("north\nvalve");
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> gfm.commandsWith(3, 0x31).size() == 1);
        // Exactly one 0x31 command goes out, with byte 8 set to 0xAC.
        assertEquals(0xAC, gfm.commandsWith(3, 0x31).get(0)[8] & 0xff);
        // The newline typed in the comment is stored as '{', as north{valve shows.
        assertEquals("RUNNING north{valve 4601234567890", writer.active + " " + writer.comment + " " + writer.barcode);
        assertTrue(new File(folder.getRoot(), "GFM 2.0/files/" + dayFolder() + "Pictures/" + writer.photoName).length() > 0);

        click(mos, R.id.buttonStartManualOneStage);
        // A second Start while a run is active only toasts.
        assertEquals(mos.getString(R.string.first_stop_the_previously_running_process_str), ShadowToast.getTextOfLatestToast());

        await(() -> text(mos, R.id.textViewLeakManualOneStage).equals("2.50"));
        click(mos, R.id.buttonWriteSDManualOneStage);
        String[] row = lastRow(read(dayFolder() + "TextFiles/TextData.txt"));
        assertEquals(24, row.length);
        // The row carries the values on screen, among them the comment, mode MOS, the barcode,
        // battery 87, flow 3.53 in cfm, and CH4 2.50 and 0.50.
        assertEquals("north{valve MOS 4601234567890 87 0.07 cfm 3.53 2.50 0.50 20.9 20.9 2.5 0.5",
                String.join(" ", row[2], row[3], row[6], row[7], row[8], row[9], row[10], row[11], row[12], row[13], row[14], row[15], row[16]));

        click(mos, R.id.buttonStopManualOneStage);
        assertFalse(mos.findViewById(R.id.buttonWriteSDManualOneStage).isEnabled());
        await(() -> gfm.commandsWith(3, 0x32).size() == 1);
        // Stop disables Write, sends one 0x32 command and clears the writer's comment and photo
        // name; hence the two spaces in the expected text.
        assertEquals("STOPPED  ", writer.active + " " + writer.comment + " " + writer.photoName);

        // The rust bit of each channel shows it on yellow.
        gfm.setByte(0x20, 3);
        // Bytes 0x20 and 0xC0 change from 1 to 3, adding the value 2 to each.
        gfm.setByte(0xC0, 3);
        int yellow = mos.getColor(R.color.yellow);
        await(() -> ((ColorDrawable) mos.findViewById(R.id.textViewLeakManualOneStage).getBackground()).getColor() == yellow
                && ((ColorDrawable) mos.findViewById(R.id.textViewBackManualOneStage).getBackground()).getColor() == yellow);
    }

    @Test
    public void aosTimedRunSendsItsParameterThenSavesAndFinishes() throws Exception {
        AOS_GFM aos = Robolectric.buildActivity(AOS_GFM.class, serial).setup().get();
        await(() -> text(aos, R.id.textViewLeakAutomaticTwoStage).equals("2.50"));
        // A first run with a comment, stopped at once.
        click(aos, R.id.buttonStartAutomaticTwoStage);
        // Two neutral presses skip two dialogs; the third, a comment box, gets text. The run is
        // then stopped straight away.
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_NEUTRAL);
        ((EditText) shadowOf(dialog()).getView()).setText("first run");
        press(DialogInterface.BUTTON_POSITIVE);
        click(aos, R.id.buttonStopAutomaticTwoStage);

        // The second run skips all three dialogs with neutral, so it carries no comment and its
        // row later starts with an empty field.
        click(aos, R.id.buttonStartAutomaticTwoStage);
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_NEUTRAL);
        // With the timer cancelled, the task is stepped by hand. tick counts on from the task's
        // counter until flagFirstDimension clears, which must happen at 31.
        aos.timerAOS.cancel();
        MyTimerTaskAOS_GFM task = aos.myTimerTaskAOS_gfm;
        int tick = task.counter;
        while (task.flagFirstDimension) {
            task.run();
            tick++;
        }
        assertEquals(31, tick);
        // Leak below 10 % sets 1500.
        await(() -> gfm.commandsWith(3, 0xCB).size() == 1);
        byte[] parameter = gfm.commandsWith(3, 0xCB).get(0);
        // Read low byte first: 1500 is 0x05DC, so byte 8 holds 0xDC and byte 9 holds 5.
        assertEquals(1500, (parameter[8] & 0xff) | parameter[9] << 8);
        // 59 more ticks, then two, finish the run: Write is enabled and the writer STOPPED. The
        // meter gets its second 0x32; the first came from the stopped first run.
        for (int second = 0; second < 59; second++) task.run();
        await(() -> text(aos, R.id.textViewLeakAutomaticTwoStage).equals("2.50"));
        task.run();
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(aos.findViewById(R.id.buttonWriteSDAutomaticTwoStage).isEnabled());
        assertEquals("STOPPED", writer.active);
        await(() -> gfm.commandsWith(3, 0x32).size() == 2);

        await(() -> text(aos, R.id.textViewLeakAutomaticTwoStage).equals("2.50"));
        click(aos, R.id.buttonWriteSDAutomaticTwoStage);
        String[] row = lastRow(read(dayFolder() + "TextFiles/TextData.txt"));
        assertEquals(" AOS 87 0.07 cfm 3.53 2.50 0.50", String.join(" ", row[2], row[3], row[7], row[8], row[9], row[10], row[11], row[12]));

        // The picked folder is gone: Write saves nothing, and the screen stays.
        File gone = new File(folder.getRoot().getPath() + "-gone");
        // The click must not throw while the folder is gone. Renaming it back lets TemporaryFolder
        // delete it after the test.
        assertTrue(folder.getRoot().renameTo(gone));
        click(aos, R.id.buttonWriteSDAutomaticTwoStage);
        assertTrue(gone.renameTo(folder.getRoot()));
    }

    @Test
    public void measureScreensFinishWithoutTheMainConfig() {
        assertTrue(new File(folder.getRoot(), "GFM 2.0/files/configs/configMainGFM/config.txt").delete());
        for (Class<? extends Activity> type : Arrays.asList(Test_GFM.class, Purge_GFM.class, MOS_GFM.class, AOS_GFM.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, serial).setup();
            // Each of the four screens must finish during setup and still pass through pause, stop
            // and destroy.
            assertTrue(screen.get().isFinishing());
            screen.pause().stop().destroy();
        }
    }

    /** Back while the write service is not running (the flag-0 bind never connects): each screen closes. */
    @Test
    public void backWithoutWriteServiceCloses() {
        // Binding to the write service now fails, so each of the five screens must still close on
        // back.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, GFMWriteSdFullService.class));
        for (Class<? extends Activity> type : Arrays.asList(Test_GFM.class, Purge_GFM.class, MOS_GFM.class, AOS_GFM.class, EPA_Automatic_GFM.class)) {
            Activity screen = Robolectric.buildActivity(type, serial).setup().get();
            screen.onBackPressed();
            assertTrue(type.getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void purgeDestroyedWhileRunningStopsBothTimers() throws Exception {
        ActivityController<Purge_GFM> screen = Robolectric.buildActivity(Purge_GFM.class, serial).setup();
        Purge_GFM purge = screen.get();
        click(purge, R.id.buttonStartBlowdown);
        click(purge, R.id.buttonResetBlowdown);
        screen.pause().stop().destroy();
        // The shown progress and the task's counter are captured right after destroy.
        String shown = text(purge, R.id.textViewTimePassedBlowdown) + " " + purge.mMyTimerTaskPurgeReset.counter;
        // Waiting 1.5 s of real time gives a live Timer thread the chance to tick, and idling 2 s
        // of main-looper time runs anything it posted. Unchanged values mean no tick ran after
        // destroy.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, text(purge, R.id.textViewTimePassedBlowdown) + " " + purge.mMyTimerTaskPurgeReset.counter);
    }
}
