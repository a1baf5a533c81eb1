package com.valrorel.gfm_application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** What the tests share: waiting on the app's threads, and a fresh LocalBroadcastManager per test. */
final class TestSupport {

    private TestSupport() {
    }

    /** Receivers of earlier tests' services and screens would otherwise still be registered. */
    static void resetBroadcasts() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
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
