/*
 * Records every component event instead of running handlers, and lets a test wait for one by
 * idling the main looper in a loop so that work posted to it runs.
 */
package com.cyreza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A screen that keeps the events its components dispatch, in the order they arrive. */
public class RecordingScreen extends Form {
    public final List<Object[]> events = new ArrayList<Object[]>();

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
        // copyOf pads to one more slot with nulls, then the arguments fill from index 1: Sent with
        // (true, "success") becomes [Sent, true, success].
        Object[] event = Arrays.copyOf(new Object[] {eventName}, args.length + 1);
        System.arraycopy(args, 0, event, 1, args.length);
        events.add(event);
        return true;
    }

    /** Runs the main looper until the named event has arrived; its arguments. */
    public List<Object> await(String eventName) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Scans from the start, so an older event of the same name wins; tests clear events
            // before waiting again.
            for (Object[] event : events) {
                if (event[0].equals(eventName)) {
                    return Arrays.asList(event).subList(1, event.length);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + eventName + " event; got " + events.size() + " others");
    }
}
