/*
 * Repeats a task every 500 ms on the thread whose looper created it. The first run happens
 * immediately, and runs continue until stop removes the pending tick.
 */
package com.SymeVo.healty.uswa99dev;

import android.os.Handler;

/**
 * Runs a task every half second on the UI thread until stopped.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler();
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Stopping first keeps a second start from running two chains of ticks at once.
        stop();
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
