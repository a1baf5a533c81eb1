/*
 * Checks the two global settings screens, one for the GFM and one for the laser, by driving them
 * under Robolectric. Each test types into the form, then presses Save through the save helper.
 * Save must refuse an empty name with a toast and keep the screen open. With valid input it must
 * write one '#'-separated line to that screen's config.txt and finish the screen.
 */
package com.valrorel.gfm_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Presses the form's Save button, the last view beside the field fieldId. */
    private static void save(Activity activity, int fieldId) {
        // The field and the Save button share one parent, and Save must be the parent's last
        // child; if the layout moves the button, this clicks some other view.
        ViewGroup form = (ViewGroup) activity.findViewById(fieldId).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    @Test
    public void gfmSettingsSaveWhatWasTypedAndRefuseAnEmptyName() throws Exception {
        // Writes the global GFM config with object "Well 7" and operator "Ann", which the screen
        // loads into its fields.
        TestSupport.pickTree(folder.getRoot(), false);
        GlobalSettings_GFM activity = Robolectric.buildActivity(GlobalSettings_GFM.class).setup().get();
        assertEquals("Well 7", activity.etObjectName.getText().toString());
        activity.etObjectName.setText("");
        // R.id.spinnerDate is used only to find the form; any field in it would do.
        save(activity, R.id.spinnerDate);
        assertEquals(app.getString(R.string.please_enter_valid_name_of_object_str), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.etObjectName.setText("Pad 3");
        // Index 2 of the date spinner comes back as "yyyy-MM-dd" in the saved line, while the time
        // pattern, "HH:mm:ss", is untouched.
        activity.spinnerDate.setSelection(2);
        activity.switchPurgeMode.setChecked(true);
        save(activity, R.id.spinnerDate);
        // The fields are saved in the order date#time#object#operator#purge, and the operator
        // "Ann" is kept from pickTree.
        assertEquals("yyyy-MM-dd#HH:mm:ss#Pad 3#Ann#true",
                Files.readString(new File(folder.getRoot(), "GFM 2.0/files/configs/globalConfigGFM/config.txt").toPath()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laserSettingsSaveWhatWasTypedAndRefuseAnEmptyName() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "configs/globalConfigLaser/config.txt");
        // Seeds the laser config with an empty operator name, so the first Save below must be
        // refused.
        new GlobalConfigFileLaser(file).writeConfigFile("yyyy-MM-dd", "HH:mm:ss", "");
        GlobalSettings_Laser activity = Robolectric.buildActivity(GlobalSettings_Laser.class).setup().get();
        save(activity, R.id.spinnerDateLaser);
        assertEquals(app.getString(R.string.please_enter_valid_name_of_operator_str), ShadowToast.getTextOfLatestToast());

        activity.etOperatorNameLaser.setText("Bob");
        // Time spinner index 1 is saved as "hh:mm:ss a", and the fields are saved in the order
        // date#time#operator.
        activity.spinnerTimeLaser.setSelection(1);
        save(activity, R.id.spinnerDateLaser);
        assertEquals("yyyy-MM-dd#hh:mm:ss a#Bob", Files.readString(file.toPath()));
        assertTrue(activity.isFinishing());
    }
}
