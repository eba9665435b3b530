/*
 * Posts work to the main thread from any thread through one handler bound to the main looper;
 * tasks run in posting order, delayed ones after delayMs.
 */
package com.telravel.mall.util;

import android.os.Handler;
import android.os.Looper;

public class TaskExecutor {
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static void runTaskOnUiThread(Runnable task) {
        uiHandler.post(task);
    }

    public static void scheduleTaskOnUiThread(long delayMs, Runnable task) {
        uiHandler.postDelayed(task, delayMs);
    }
}
