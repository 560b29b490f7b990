// Stand-in for App Inventor's designer property editor types (the host that loads extensions; no registry serves it).
package com.google.appinventor.components.common;

public class PropertyTypeConstants {
    public static final String PROPERTY_TYPE_BOOLEAN = "boolean";
    public static final String PROPERTY_TYPE_STRING = "string";
}
