// Stand-in for App Inventor's component annotations (the host that loads extensions; no registry serves it).
package com.google.appinventor.components.annotations;

public @interface SimpleEvent {
    String description() default "";
}
