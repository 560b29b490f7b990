// Stand-in for App Inventor's Component interface (the host that loads extensions; no registry serves it).
package com.google.appinventor.components.runtime;

public interface Component {
    /** The form that receives this component's events. */
    Form getDispatchDelegate();
}
