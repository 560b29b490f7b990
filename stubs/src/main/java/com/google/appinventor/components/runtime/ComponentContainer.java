// Stand-in for App Inventor's ComponentContainer (the host that loads extensions; no registry serves it).
package com.google.appinventor.components.runtime;

import android.app.Activity;

public interface ComponentContainer {
    Form $form();

    Activity $context();
}
