/*
 * Holds one shared pool of four background threads and a main-thread handler. When more than four
 * tasks run at once, the extra work waits in the pool's queue, and runOnMain posts its runnable to
 * the main looper.
 */
package org.linphone.asycntasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppExecutors {
    private static final ExecutorService networkIO = Executors.newFixedThreadPool(4);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppExecutors() {}

    public static void runOnBackground(Runnable runnable) {
        networkIO.execute(runnable);
    }

    public static void runOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
