package com.calbelix.band.pharis;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every delayMillis. The owner posts task to handler and sets
 * running; task posts itself again while running is set, and removing it from handler stops it.
 */
public class BlinkTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    public long delayMillis = 500;
    public boolean running;

    public BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();

                // Checked after the runnable returns, so clearing running lets the current run
                // finish but posts no further one.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
