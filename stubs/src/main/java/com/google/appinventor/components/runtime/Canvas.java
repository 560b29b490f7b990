// Stand-in for App Inventor's Canvas, reduced to its Touched event (the host that runs screens is
// served by no registry; no drawing is done).
package com.google.appinventor.components.runtime;

public class Canvas extends AndroidNonvisibleComponent {
    public Canvas(ComponentContainer container) {
        super(container.$form());
    }

    /** Raised when the user touches the canvas at (x, y). */
    public void Touched(float x, float y, boolean touchedAnySprite) {
        EventDispatcher.dispatchEvent(this, "Touched", x, y, touchedAnySprite);
    }
}
