package com.valrorel.gfm_application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrorel.gfm_application.stubs.LocalDocumentsProvider;
import com.valrorel.gfm_application.stubs.StandInDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the tests share: a clean start for each test, the picked tree, waiting on the app's threads. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Stops the polling of earlier tests' device links, ends them, lets their last frames drain, and drops their
     * receivers: services and screens of earlier tests would otherwise still get and send data.
     * FileProvider's cached roots would still point at an earlier test's folders.
     */
    static void resetBetweenTests() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ThreadConnected && ((ThreadConnected) thread).threadConnectBluetoothDevice.mTimer != null) {
                ((ThreadConnected) thread).threadConnectBluetoothDevice.mTimer.cancel();
            }
        }
        StandInDevice.stopAll();
        Thread.sleep(200);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * The folder the user picked, as MainActivity leaves it: a tree over folder in selected_folder_uri
     * and the global GFM config (object "Well 7", operator "Ann").
     */
    static Uri pickTree(File folder, boolean automaticPurge) {
        Context context = RuntimeEnvironment.getApplication();
        Uri tree = LocalDocumentsProvider.install(folder);
        context.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit()
                .putString("selected_folder_uri", tree.toString()).commit();
        DocumentFile directory = new WorkWithFiles().createDirectories(DocumentFile.fromTreeUri(context, tree),
                "GFM 2.0", "files", "configs", "globalConfigGFM");
        new GlobalConfigFileGFM(directory.createFile("text/plain", "config.txt"), context.getContentResolver())
                .writeConfigFile("dd.MM.yyyy", "HH:mm:ss", "Well 7", "Ann", automaticPurge);
        return tree;
    }

    /** Runs the main looper until condition holds (5 s at most), then asserts it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
