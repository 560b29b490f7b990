// Stand-in for App Inventor's EventDispatcher (the host that loads extensions; no registry serves it).
package com.google.appinventor.components.runtime;

public class EventDispatcher {
    /** Hands the event to the component's form; true when the form handled it. */
    public static boolean dispatchEvent(Component component, String eventName, Object... args) {
        return component.getDispatchDelegate().dispatchEvent(component, eventName, args);
    }
}
