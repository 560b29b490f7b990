// Stand-in for App Inventor's AsynchUtil (the host that loads extensions; no registry serves it).
package com.google.appinventor.components.runtime.util;

public class AsynchUtil {
    /** Runs the task on a new thread. */
    public static void runAsynchronously(Runnable task) {
        new Thread(task).start();
    }
}
