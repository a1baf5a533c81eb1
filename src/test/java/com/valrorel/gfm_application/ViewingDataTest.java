package com.valrorel.gfm_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ViewingDataTest {

    private static final String HEADER = "Date#Time#Comment#Measurement type#Latitude#Longitude#Barcode#Battery#Leakage rate#Leak rate units#Flow rate#Recalculated concentration CH4 leak#Recalculated concentration CH4 back#Concentration O2 leak#Concentration O2 back#Concentration CH4 leak#Concentration CH4 back#Average value back#Average leakage value for the first minute#Average leakage value for the second minute#Average leakage value for the third minute#Percentage#Average flow rate#Average leakage value for three minutes\n";
    // Rows as MOS_GFM.writeSD, AOS_GFM.writeSD and the EPA screen append them.
    private static final String[] ROWS = {
            "01.02.2024#10:00:01#north{valve#MOS#55.1#37.2#BC1#90#1.5#cfm#0.9#2.0#0.1#20.9#21.0#2.1#0.0#---#---#---#---#---#---#---",
            "01.02.2024#10:05:02#c2#AOSC 0.72#55.2#37.3#BC2#88#40.0#g/h#30.0#3.0#0.2#20.8#21.0#3.1#0.1#---#---#---#---#---#---#---",
            "01.02.2024#10:10:03#c3#EPA#55.3#37.4#BC3#87#---#g/h#---#---#---#---#---#---#---#0.1#10.0#11.0#12.0#9,5#25.0#11.0",
            "01.02.2024#10:20:04#c4#EPA#55.4#37.5#BC4#86#---#cfm#---#---#---#---#---#---#---#0.2#1.0#1.1#1.2#10.0#0.8#1.1"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBetweenTests();
    }

    @Test
    public void browsesDownToTextDataAndPagesThroughItsRows() throws Exception {
        File gfm = new File(folder.getRoot(), "GFM 2.0");
        File serial = new File(gfm, "files/SN1");
        File textFiles = new File(serial, "data/GFM_data/01_02_2024/Well 7/TextFiles");
        for (String hidden : new String[]{"tests", "calibrations", "data/Laser_data", "data/GFM_data/01_02_2024/Well 7/Pictures"}) {
            new File(serial, hidden).mkdirs();
        }
        textFiles.mkdirs();
        Files.write(new File(textFiles, "TextData.txt").toPath(), (HEADER + String.join("\n", ROWS) + "\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(textFiles, "TextDataFull.txt").toPath(), "x\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(textFiles, "EPA report.pdf").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        TestSupport.pickTree(folder.getRoot(), false);

        ChooseFile_GFM chooser = Robolectric.buildActivity(ChooseFile_GFM.class).setup().get();
        ListView list = chooser.findViewById(R.id.listViewDir);
        assertEquals(Arrays.asList("files"), names(list));
        chooser.onClickBackDir(null);
        assertEquals(chooser.getString(R.string.cannot_str), ShadowToast.getTextOfLatestToast());

        tap(list, "files");
        assertEquals(Arrays.asList("SN1"), names(list));
        tap(list, "SN1");
        assertEquals(Arrays.asList("data"), names(list));
        chooser.onClickBackDir(null);
        assertEquals(Arrays.asList("SN1"), names(list));
        for (String name : new String[]{"SN1", "data", "GFM_data", "01_02_2024", "Well 7"}) {
            tap(list, name);
        }
        assertEquals(Arrays.asList("TextFiles"), names(list));
        tap(list, "TextFiles");
        assertEquals(Arrays.asList("TextData.txt"), names(list));
        tap(list, "TextData.txt");

        Intent started = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Viewer_GFM.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ActivityController<Viewer_GFM> controller = Robolectric.buildActivity(Viewer_GFM.class, started).setup();
        Viewer_GFM viewer = controller.get();
        ViewPager2 pager = viewer.findViewById(R.id.pager);
        assertEquals(ROWS.length, pager.getAdapter().getItemCount());
        View next = viewer.findViewById(R.id.buttonNextViewingData);
        View previous = viewer.findViewById(R.id.buttonPreviousViewingData);

        View page = page(viewer, pager);
        assertPage(page, 0, false);
        assertEquals("north\nvalve", text(page, R.id.textViewCommentViewingData2));
        assertEquals("cfm", text(page, R.id.textViewSpeedOfFlow1IzmUnitsViewingData));

        next.performClick();
        page = page(viewer, pager);
        assertPage(page, 1, false);
        assertEquals("lpm", text(page, R.id.textViewSpeedOfFlow1IzmUnitsViewingData));

        next.performClick();
        page = page(viewer, pager);
        assertPage(page, 2, true);
        assertEquals("lpm", text(page, R.id.textViewAverageFlowRateUnitsViewingData));
        assertEquals(Color.GREEN, colour(page, R.id.textViewPercentageViewingData));

        next.performClick();
        next.performClick();
        page = page(viewer, pager);
        assertPage(page, 3, true);
        assertEquals("cfm", text(page, R.id.textViewAverageFlowRateUnitsViewingData));
        assertEquals(Color.RED, colour(page, R.id.textViewPercentageViewingData));
        assertEquals(Color.RED, colour(page, R.id.textViewPercentageLabelViewingData));

        previous.performClick();
        assertPage(page(viewer, pager), 2, true);

        // A rotation rebuilds the pages from their arguments.
        viewer = controller.recreate().get();
        assertPage(page(viewer, viewer.findViewById(R.id.pager)), 2, true);
    }

    @Test
    public void emptyDataFileOpensAViewerWithNoPages() throws Exception {
        File gfm = new File(folder.getRoot(), "GFM 2.0");
        gfm.mkdirs();
        new File(gfm, "TextData.txt").createNewFile();
        TestSupport.pickTree(folder.getRoot(), false);

        ChooseFile_GFM chooser = Robolectric.buildActivity(ChooseFile_GFM.class).setup().get();
        tap(chooser.findViewById(R.id.listViewDir), "TextData.txt");
        Viewer_GFM viewer = Robolectric.buildActivity(Viewer_GFM.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
        assertEquals(0, ((ViewPager2) viewer.findViewById(R.id.pager)).getAdapter().getItemCount());
        viewer.findViewById(R.id.buttonNextViewingData).performClick();
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void viewerWithoutADataUriLetsThePageButtonsBeTapped() {
        Viewer_GFM viewer = Robolectric.buildActivity(Viewer_GFM.class).setup().get();
        viewer.findViewById(R.id.buttonPreviousViewingData).performClick();
        viewer.findViewById(R.id.buttonNextViewingData).performClick();
        assertFalse(viewer.isFinishing());
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }

    private static void tap(ListView list, String name) {
        int position = names(list).indexOf(name);
        assertTrue(name, position >= 0);
        list.performItemClick(null, position, position);
    }

    private static View page(Viewer_GFM viewer, ViewPager2 pager) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Fragment fragment = viewer.getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
        return fragment.requireView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int colour(View page, int id) {
        return ((ColorDrawable) page.findViewById(id).getBackground()).getColor();
    }

    /** The page shows row number's fields, and only the group of its mode. */
    private static void assertPage(View page, int number, boolean epa) {
        String[] f = ROWS[number].split("#");
        assertEquals(String.valueOf(number + 1), text(page, R.id.textViewNumberViewingData2));
        int[] always = {R.id.textViewDateViewingData, R.id.textViewTimeViewingData, 0, R.id.textViewMeasurementModeViewingData,
                R.id.textViewLatitudeViewingData, R.id.textViewLongitudeViewingData, R.id.textViewBarcodeViewingData,
                R.id.textViewBatteryViewingData};
        for (int i = 0; i < always.length; i++) {
            if (always[i] != 0) assertEquals(f[i], text(page, always[i]));
        }
        int[] group = epa
                ? new int[]{R.id.textViewAverageValueBackViewingData, R.id.textViewAverageValueFirstMinuteLeakViewingData,
                R.id.textViewAverageValueSecondMinuteLeakViewingData, R.id.textViewAverageValueThirdMinuteLeakViewingData,
                R.id.textViewPercentageViewingData, R.id.textViewAverageFlowRateViewingData,
                R.id.textViewAverageValueThreeMinutesLeakViewingData}
                : new int[]{R.id.textViewLeak1ViewingData, R.id.textViewLeak1UnitsViewingData,
                R.id.textViewSpeedOfFlow1IzmViewingData, R.id.textViewRecalculatedConcentrationCH4_0BDouble1IzmViewingData,
                R.id.textViewRecalculatedConcentrationCH4_2BDouble1IzmViewingData, R.id.textViewConcentrationO2_0BDouble1IzmViewingData,
                R.id.textViewConcentrationO2_2BDouble1IzmViewingData, R.id.textViewConcentrationCH4_0BDouble1IzmViewingData,
                R.id.textViewConcentrationCH4_2BDouble1IzmViewingData};
        for (int i = 0; i < group.length; i++) {
            assertEquals(f[(epa ? 17 : 8) + i], text(page, group[i]));
            assertEquals(View.VISIBLE, page.findViewById(group[i]).getVisibility());
        }
        assertEquals(epa ? View.GONE : View.VISIBLE, page.findViewById(R.id.textViewLeak1LabelViewingData).getVisibility());
        assertEquals(epa ? View.VISIBLE : View.GONE, page.findViewById(R.id.textViewPercentageLabelViewingData).getVisibility());
        if (epa) {
            assertEquals(f[9], text(page, R.id.textViewAverageValueFirstMinuteLeakUnitsViewingData));
        }
    }
}
