/*
 * Drives the Menu_GFM, EPA_Automatic_GFM and GasAnalyzer_GFM activities under Robolectric against
 * a GfmMeterStandIn meter reached through a real BluetoothService. The tests check both the
 * command frames the meter records and the text rows written under the picked folder. setUp
 * connects the BluetoothService to device 1 and waits for its first command. It then routes binds
 * of GFMWriteSdFullService to one shared writer controller, which is created only once a test has
 * its tree ready. Screens open with serial GFM-0042, which with today's date and Well 7 forms the
 * folder path lines() reads.
 */
package com.valrorel.gfm_application;

import static com.valrorel.gfm_application.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.valrorel.gfm_application.stubs.GfmMeterStandIn;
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

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The GFM menu, the EPA run and the gas analyzer, over the GFM stand-in and a picked tree. */
@RunWith(RobolectricTestRunner.class)
public class GfmScreensTest {

    /**
     * Its root is the directory the picked tree points at, so lines() and the File checks read the
     * screens' output straight from disk.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Its commandsWith(3, c) results are compared with frame(c, ...), whose byte 3 is c.
     */
    private GfmMeterStandIn gfm;
    /**
     * Built in setUp but created later. Its binder answers every bind of GFMWriteSdFullService, so
     * the screens and the tests share this one instance.
     */
    private ServiceController<GFMWriteSdFullService> writer;
    /**
     * Holds the last controller open() built, so tearDown can destroy that screen. It stays null
     * when a test never calls open().
     */
    private ActivityController<?> screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBetweenTests();
        app = RuntimeEnvironment.getApplication();
        // Granted before onStartCommand below connects to the meter.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothService bluetooth = Robolectric.buildService(BluetoothService.class).create().get();
        // Built directly rather than started by the app, the service is handed the application
        // context, a main-looper handler and a reference to itself.
        bluetooth.setContext(app);
        bluetooth.setMainHandler(new Handler(Looper.getMainLooper()));
        bluetooth.setBluetoothService(bluetooth);
        // The MAC must match the MAC_address extra sent below. The serial matches the
        // deviceSerialNumber extra open() sends and the folder lines() reads.
        gfm = new GfmMeterStandIn("GFM-0042", "00:11:22:33:44:55");
        // The tests expect 87 back as the screens' battery text and as field 6 of a TextDataFull
        // row.
        gfm.setWord(GfmMeterStandIn.BATTERY, 87);
        gfm.setByte(0x20, 1);
        bluetooth.onStartCommand(new Intent().putExtra("ID_device", 1).putExtra("MAC_address", "00:11:22:33:44:55"), 0, 1);
        // A recorded command shows the connection is up before any screen opens.
        await(() -> !gfm.commands.isEmpty());
        // The write service Menu_GFM starts; every screen binds it.
        writer = Robolectric.buildService(GFMWriteSdFullService.class);
        // Binding to GFMWriteSdFullService now returns the writer's binder instead of starting a
        // separate service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GFMWriteSdFullService.class),
                new ComponentName(app, GFMWriteSdFullService.class), writer.get().onBind(null));
    }

    /**
     * Picks the temporary folder as the tree and writes configMainGFM/config.txt. Only then does
     * it create the writer, so the main config already exists when the service starts.
     */
    private void pickTreeWithMainConfig(boolean automaticPurge) {
        Uri tree = TestSupport.pickTree(folder.getRoot(), automaticPurge);
        DocumentFile directory = new WorkWithFiles().createDirectories(DocumentFile.fromTreeUri(app, tree),
                "GFM 2.0", "files", "configs", "configMainGFM");
        new ConfigFile_1(directory.createFile("text/plain", "config.txt"), app.getContentResolver()).writeConfigFile(0);
        writer.create();
    }

    /**
     * setup() runs the activity through its start-up lifecycle with serial GFM-0042. The
     * controller is stored in screen for tearDown.
     */
    private <T extends android.app.Activity> T open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(app, type).putExtra("deviceSerialNumber", "GFM-0042"));
        screen = controller;
        return controller.setup().get();
    }

    /** The lines of a file the screens write today, none while it is missing. */
    private List<String> lines(String fileName) {
        // The day folder is named from the current date as dd_MM_yyyy.
        String day = new SimpleDateFormat("dd_MM_yyyy").format(new Date());
        File file = new File(folder.getRoot(), "GFM 2.0/files/GFM-0042/data/GFM_data/" + day + "/Well 7/TextFiles/" + fileName);
        try {
            // A missing file gives an empty list, so await can poll before the screen has created
            // it.
            return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
        } catch (IOException e) {
            // Rethrown unchecked so lines() needs no throws clause and fits inside lambda
            // conditions.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds the 16-byte frame a test expects the meter to receive. It has fixed bytes 0 to 2, the
     * command at byte 3, byte8 and byte9 at bytes 8 and 9, and 0xEE at byte 15.
     */
    private static byte[] frame(int command, int byte8, int byte9) {
        byte[] bytes = {(byte) 0xBB, 0x75, 0x01, (byte) command, 0, 0, 0, 0, (byte) byte8, (byte) byte9, 0, 0, 0, 0, 0, (byte) 0xEE};
        // Byte 14 is filled last, with what XOR returns for the array while that byte is still 0.
        bytes[14] = new GFM_workData(1000, 0.77, false).XOR(bytes);
        return bytes;
    }

    /**
     * With the tree picked for automatic purge, opening the menu must send a 0x31 frame carrying
     * 0x78 and 0. Back must send a 0x32 frame. FLAGS01 set to 2 turns the three buttons on, and
     * set to 1 turns them off.
     */
    @Test
    public void menuEnablesButtonsWritesRowsPurgesOnOpenAndStopsOnBack() throws Exception {
        TestSupport.pickTree(folder.getRoot(), true);
        gfm.setWord(GfmMeterStandIn.FLAGS01, 2);
        Menu_GFM menu = open(Menu_GFM.class);
        writer.create();
        await(() -> menu.btnPurge.isEnabled() && menu.btnAOS.isEnabled() && menu.btnMOS.isEnabled());
        gfm.setWord(GfmMeterStandIn.FLAGS01, 1);
        await(() -> !menu.btnPurge.isEnabled() && !menu.btnAOS.isEnabled() && !menu.btnMOS.isEnabled());

        await(() -> lines("TextDataFull.txt").size() >= 2);
        // The -1 limit keeps trailing empty fields, so all 28 are counted. The second line of the
        // file is the first data row.
        String[] row = lines("TextDataFull.txt").get(1).split("#", -1);
        assertEquals(28, row.length);
        assertEquals("87", row[6]);
        assertEquals("NONE", row[7]);
        assertArrayEquals(frame(0x31, 0x78, 0), gfm.commandsWith(3, 0x31).get(0));

        menu.onBackPressed();
        await(() -> !gfm.commandsWith(3, 0x32).isEmpty());
        assertArrayEquals(frame(0x32, 0, 0), gfm.commandsWith(3, 0x32).get(0));
    }

    /** The picked tree as it is once the folder is deleted or its access revoked: its root is gone. */
    private void pickGoneTree() {
        LocalDocumentsProvider.install(folder.getRoot());
        // commit rather than apply, so the preference is stored before the next screen reads it.
        app.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit().putString("selected_folder_uri",
                DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, "root/gone").toString()).commit();
    }

    @Test
    public void menuClosesWithoutAPickedFolderOrWithItsTreeGone() throws Exception {
        Intent intent = new Intent(app, Menu_GFM.class).putExtra("deviceSerialNumber", "GFM-0042");
        // With no folder picked, the menu is already finishing after setup.
        assertTrue(Robolectric.buildActivity(Menu_GFM.class, intent).setup().pause().stop().destroy().get().isFinishing());
        pickGoneTree();
        ActivityController<Menu_GFM> menu = Robolectric.buildActivity(Menu_GFM.class, intent).setup();
        // The meter's frames still come until the closing screen is destroyed.
        int sent = gfm.commands.size();
        // sent is taken after setup, so at least three further commands must arrive before the
        // screen is destroyed.
        await(() -> gfm.commands.size() > sent + 2);
        assertTrue(menu.pause().stop().destroy().get().isFinishing());
    }

    @Test
    public void writeServiceWritesNoRowWithoutItsConfigsOrItsTree() throws Exception {
        pickTreeWithMainConfig(false);
        writer.get().setDeviceSerialNumber("GFM-0042");
        // A battery of 87 in gfmWorkData shows the meter's data has reached the writer.
        await(() -> writer.get().gfmWorkData.SOC_battery == 87);
        // Started without the global config, then without the main config, then the tree goes: no row, no crash.
        File configs = new File(folder.getRoot(), "GFM 2.0/files/configs");
        // The assert also shows the global config file existed before this delete.
        assertTrue(new File(configs, "globalConfigGFM/config.txt").delete());
        GFMWriteSdFullService withoutGlobalConfig = Robolectric.buildService(GFMWriteSdFullService.class).create().get();
        withoutGlobalConfig.setDeviceSerialNumber("GFM-0042");
        await(() -> withoutGlobalConfig.gfmWorkData.SOC_battery == 87);
        withoutGlobalConfig.writeSdFull();
        assertTrue(new File(configs, "configMainGFM/config.txt").delete());
        // This third instance starts after both configs are gone and writes without a serial.
        Robolectric.buildService(GFMWriteSdFullService.class).create().get().writeSdFull();
        pickGoneTree();
        writer.get().writeSdFull();
        // TextDataFull.txt has no lines, so none of the three writes produced a row.
        assertEquals(List.of(), lines("TextDataFull.txt"));
    }

    private static void clickNeutral() {
        // Draining the main looper lets the next dialog appear before the caller looks for it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void epaRunShowsTheResultsAndWritesThem() throws Exception {
        pickTreeWithMainConfig(false);
        // leak 20 % CH4 (O2 16.72 % agrees with it), back 2 %, flow 100 l/min
        gfm.setByte(GfmMeterStandIn.CH4_LEAK_FORMAT, GfmMeterStandIn.HUNDREDTHS);
        gfm.setWord(GfmMeterStandIn.CH4_LEAK, 2000);
        gfm.setByte(GfmMeterStandIn.O2_LEAK_FORMAT, GfmMeterStandIn.HUNDREDTHS);
        gfm.setWord(GfmMeterStandIn.O2_LEAK, 1672);
        gfm.setByte(GfmMeterStandIn.CH4_BACK_FORMAT, GfmMeterStandIn.HUNDREDTHS);
        gfm.setWord(GfmMeterStandIn.CH4_BACK, 200);
        gfm.setWord(GfmMeterStandIn.FLAGS01, 1);
        gfm.setWord(GfmMeterStandIn.FLOW, 100);
        EPA_Automatic_GFM epa = open(EPA_Automatic_GFM.class);
        await(() -> epa.tvBatteryEPA.getText().toString().equals("87"));

        epa.startEPABtn.performClick();
        clickNeutral();
        clickNeutral();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("EPA first\nwell head");
        // The typed comment contains a line break, which the saved row stores as '{' (see row[2]
        // below).
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // By tick 241 the second-minute average reads 0.64 while the percentage is still empty.
        runUntilTick(epa, 241);
        await(() -> !gfm.commandsWith(3, 0x31).isEmpty());
        // The first 0x31 frame of the run carries 0xC4 and 0x09 in bytes 8 and 9, unlike the
        // menu's 0x78 and 0.
        assertArrayEquals(frame(0x31, 0xC4, 0x09), gfm.commandsWith(3, 0x31).get(0));
        assertEquals("0.64", epa.tvAverageValueSecondMinuteLeakEPA.getText().toString());
        assertEquals("", epa.tvPercentageEPA.getText().toString());
        // Tick 242, run by hand, fills in every result.
        epa.myTimerTaskEPA_gfm.run();
        shadowOf(Looper.getMainLooper()).idle();

        TextView[] shown = {epa.tvAverageValueBackEPA, epa.tvAverageValueFirstMinuteLeakEPA, epa.tvAverageValueSecondMinuteLeakEPA,
                epa.tvAverageValueThirdMinuteLeakEPA, epa.tvPercentageEPA, epa.tvAverageValueFlowEPA, epa.tvAverageValueThreeMinutesLeakEPA};
        // The expected texts follow the order of shown. The same order must appear as fields 17 to
        // 23 of the saved row.
        String[] results = {"2.00", "0.64", "0.64", "0.64", "18.00", "3.53", "0.64"};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(results[i], shown[i].getText().toString());
        }
        assertTrue(epa.startEPABtn.isEnabled() && epa.writeSDEPABtn.isEnabled());
        await(() -> !gfm.commandsWith(3, 0x32).isEmpty());

        epa.writeSDEPABtn.performClick();
        // The row is read with no await, so Write has stored it by the time the click returns.
        // Field 2 holds the comment and field 3 the run type.
        String[] row = lines("TextData.txt").get(1).split("#");
        assertEquals("EPA first{well head", row[2]);
        assertEquals("EPA", row[3]);
        assertEquals(Arrays.asList(results), Arrays.asList(row).subList(17, 24));

        // A second run started Without comment writes no comment.
        epa.startEPABtn.performClick();
        clickNeutral();
        clickNeutral();
        clickNeutral();
        // This run is driven through all 242 ticks by runUntilTick.
        runUntilTick(epa, 242);
        await(() -> epa.writeSDEPABtn.isEnabled());
        epa.writeSDEPABtn.performClick();
        // The -1 limit keeps the empty comment field. The third line of the file is the second
        // row.
        assertEquals("", lines("TextData.txt").get(2).split("#", -1)[2]);

        // The picked folder is gone: Write saves nothing, and the screen stays.
        File gone = new File(folder.getRoot().getPath() + "-gone");
        // The folder is renamed back after the click so it is at its own path again for the
        // TemporaryFolder cleanup.
        assertTrue(folder.getRoot().renameTo(gone));
        epa.writeSDEPABtn.performClick();
        assertTrue(gone.renameTo(folder.getRoot()));
    }

    @Test
    public void epaFinishesWithoutTheMainConfig() {
        TestSupport.pickTree(folder.getRoot(), false);
        // Only the tree is picked, with no configMainGFM config, so the screen is finishing right
        // after setup.
        assertTrue(open(EPA_Automatic_GFM.class).isFinishing());
    }

    /** The Timer takes a run's first background sample; the test takes the other ticks up to last. */
    private static void runUntilTick(EPA_Automatic_GFM epa, int last) throws InterruptedException {
        // Once the Timer has run the task once, it is cancelled so only the hand-run calls advance
        // the run. Draining the main looper runs the work those calls posted.
        await(() -> epa.myTimerTaskEPA_gfm.counter == 1);
        epa.timerEPA.cancel();
        for (int tick = 2; tick <= last; tick++) {
            epa.myTimerTaskEPA_gfm.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gasAnalyzerShowsTheLeakChannelAndSwitchesTheReading() throws Exception {
        pickTreeWithMainConfig(true);
        gfm.setByte(GfmMeterStandIn.CH4_LEAK_FORMAT, GfmMeterStandIn.HUNDREDTHS);
        gfm.setWord(GfmMeterStandIn.CH4_LEAK, 250);
        GasAnalyzer_GFM analyzer = open(GasAnalyzer_GFM.class);
        // A CH4 leak word of 250 in hundredths shows as 2.50.
        await(() -> analyzer.tvDataGasConcentrationGasAnalyzer.getText().toString().equals("2.50"));
        assertEquals("87", analyzer.tvBatteryGasAnalyzer.getText().toString());

        analyzer.findViewById(R.id.buttonOnGasAnalyzer).performClick();
        await(() -> !gfm.commandsWith(3, 0x33).isEmpty());
        // On sends a 0x33 frame with bytes 8 and 9 both 0.
        assertArrayEquals(frame(0x33, 0, 0), gfm.commandsWith(3, 0x33).get(0));
        assertEquals("RUNNING", writer.get().active);
        // Idling the main looper by 3 seconds of its clock moves the elapsed time to 00:00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:00:03", analyzer.tvTimePassedGasAnalyzer.getText().toString());

        analyzer.findViewById(R.id.buttonOffGasAnalyzer).performClick();
        await(() -> !gfm.commandsWith(3, 0x31).isEmpty());
        // Off sends 0x34 and then 0x31: the first 0x31 must sit exactly one place after the first
        // 0x34 in commands.
        assertEquals(gfm.commands.indexOf(gfm.commandsWith(3, 0x34).get(0)) + 1, gfm.commands.indexOf(gfm.commandsWith(3, 0x31).get(0)));
        assertArrayEquals(frame(0x31, 0x78, 0), gfm.commandsWith(3, 0x31).get(0));
        assertEquals("STOPPED", writer.get().active);

        analyzer.onBackPressed();
        // Back sends a second 0x34 frame.
        await(() -> gfm.commandsWith(3, 0x34).size() == 2);
    }
}
