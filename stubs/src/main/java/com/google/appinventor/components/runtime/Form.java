// Stand-in for App Inventor's Form, the screen: an Activity that contains its components, finds
// them by name and receives their events (App Inventor, the host, is served by no registry).
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class Form extends Activity implements ComponentContainer {
    private static Form activeForm;
    private final Map<String, Component> components = new HashMap<String, Component>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeForm = this;
        $define();
    }

    /** Creates the screen's components; a screen overrides it. */
    protected void $define() {
    }

    public static Form getActiveForm() {
        return activeForm;
    }

    public void registerComponent(String name, Component component) {
        components.put(name, component);
    }

    public Component lookupComponent(String name) {
        return components.get(name);
    }

    /** Receives an event of one of its components; a screen overrides it to handle the event. */
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
        return false;
    }

    @Override
    public Form $form() {
        return this;
    }

    @Override
    public Activity $context() {
        return this;
    }
}
