// Stand-in for App Inventor's ReplForm, the Companion's form (the host that loads extensions; no registry serves it).
package com.google.appinventor.components.runtime;

public class ReplForm extends Form {
}
