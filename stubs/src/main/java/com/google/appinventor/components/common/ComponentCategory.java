// Stand-in for App Inventor's component categories (the host that loads extensions; no registry serves it).
package com.google.appinventor.components.common;

public enum ComponentCategory {
    EXTENSION
}
