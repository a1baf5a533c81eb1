/*
 * Checks the crash path end to end. CustomExceptionHandler.logError writes a log under the app's
 * crash_logs folder and queues the unique work "UploadLogWork". WorkManager runs that work against
 * a CrashLogServer listening on the port of upload_log_url. One test expects success, with the
 * server's copy equal byte for byte to the log; the other starts no server and expects a retry.
 */
package com.valrorel.gfm_application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.valrorel.gfm_application.stubs.CrashLogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBetweenTests();
        context = RuntimeEnvironment.getApplication();
        // WorkManager waits for a validated network before it uploads.
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        // On a device the start-up provider of the manifest does this.
        WorkManager.initialize(context, new Configuration.Builder().build());
    }

    @After
    public void tearDown() {
        // Clearing the WorkManager singleton lets the next test's setUp call initialize again,
        // which WorkManager refuses while an instance exists.
        WorkManagerImpl.setDelegate(null);
    }

    /** Logs an error and waits until WorkManager has run the queued upload once. */
    private WorkInfo logAndRunUpload() throws Exception {
        CustomExceptionHandler.logError(context, new IllegalStateException("link lost"), "GFM-0042");
        WorkInfo info = null;
        // Polls at most 200 times, 50 ms apart, about 10 seconds. It stops once the work has
        // finished, or is ENQUEUED again after at least one run, which is how a retry shows.
        for (int i = 0; i < 200; i++) {
            // Idling the main looper before each poll runs callbacks that WorkManager posted to
            // it.
            ShadowLooper.idleMainLooper();
            info = WorkManager.getInstance(context).getWorkInfosForUniqueWork("UploadLogWork").get().get(0);
            if (info.getState().isFinished() || info.getRunAttemptCount() > 0 && info.getState() == WorkInfo.State.ENQUEUED) break;
            Thread.sleep(50);
        }
        return info;
    }

    @Test
    public void crashLogIsWrittenAndUploaded() throws Exception {
        // The server takes its port from the same resource the worker posts to, so the two always
        // agree.
        int port = URI.create(context.getString(R.string.upload_log_url)).getPort();
        CrashLogServer server = new CrashLogServer(port, serverFolder.getRoot());
        server.start();
        try {
            WorkInfo info = logAndRunUpload();
            assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        } finally {
            server.stop();
        }
        File[] logs = context.getExternalFilesDir("crash_logs").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        // The log must hold the serial number line passed to logError and the exception's message.
        assertEquals(true, log.contains("Device Serial Number: GFM-0042\n") && log.contains("link lost"));
        File[] received = serverFolder.getRoot().listFiles();
        assertEquals(1, received.length);
        assertArrayEquals(Files.readAllBytes(logs[0].toPath()), Files.readAllBytes(received[0].toPath()));
    }

    @Test
    public void serverDownGivesRetry() throws Exception {
        // No server is started, so connecting fails and the worker returns retry: the work is
        // ENQUEUED again with one attempt counted.
        WorkInfo info = logAndRunUpload();
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
    }
}
