package com.zenmevik.yehrishtakehlatahai;

import android.os.Handler;
import android.os.Looper;

/**
 * Timer that runs a task on the main thread every interval while it is running. The owner starts
 * it by posting runnable with the handler and setting running, and stops it by removing runnable
 * and clearing running.
 */
public class BlinkTimer {
    /** True while the timer is scheduled */
    boolean running;
    /** Handler of the main thread that runs the task */
    final Handler handler = new Handler(Looper.getMainLooper());
    /** Delay between two runs of the task, in milliseconds */
    final long interval = 500L;
    /** Runs the task and schedules the next run while the timer is running */
    final Runnable runnable;

    /**
     * Creates a stopped timer
     * @param task Task to run at each tick; it does not schedule itself
     */
    public BlinkTimer(final Runnable task) {
        // The check comes after the task, so clearing running, even from inside the task, ends the
        // chain: no next run is posted.
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The check runs on the main thread like the owner, so no run posts again after
                // the owner clears running.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
