package com.mivorio.dev453956.app913139;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is set. The screens start it by
 * posting blinkRunnable with the interval and setting running, and stop it by removing the post.
 */
public class BlinkController {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long interval = 500;
    public final Runnable blinkRunnable;

    public BlinkController(final Runnable task) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    // Checked on every run, so clearing running ends the loop after at most one
                    // more pending post.
                    task.run();
                    // Reposts only after the task has run, so each cycle takes the task's own time
                    // plus interval.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
