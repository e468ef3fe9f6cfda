package com.cyranex.forouhar.amardig;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval ms on the main thread while running. The caller posts task once and
 * sets running; the task posts itself again until stop().
 */
class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    boolean running;
    final Runnable task;

    Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
