/*
 * Turns a CountDownTimer into an elapsed-seconds counter ticking once per second.
 */
package com.valrorel.gfm_application;

import android.os.CountDownTimer;

public abstract class CountUpTimer extends CountDownTimer {
    private static final long INTERVAL_MS = 1000;
    private final long duration;

    protected CountUpTimer(long duration) {
        super(duration, INTERVAL_MS);
        this.duration = duration;
    }

    public abstract void onTick(int second);

    @Override
    public void onTick(long msUntilFinished) {
        // With duration 10000 and 7400 ms left this gives 2; onFinish reports the full 10.
        int second = (int) ((duration - msUntilFinished) / 1000);
        onTick(second);
    }

    @Override
    public void onFinish() {
        onTick((int) (duration / 1000));
    }
}
