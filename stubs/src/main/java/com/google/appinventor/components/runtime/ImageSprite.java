// Stand-in for App Inventor's ImageSprite, reduced to its Visible property (the host that runs
// screens is served by no registry; no drawing is done).
package com.google.appinventor.components.runtime;

public class ImageSprite extends AndroidNonvisibleComponent {
    private boolean visible = true;

    public ImageSprite(ComponentContainer container) {
        super(container.$form());
    }

    public boolean Visible() {
        return visible;
    }

    public void Visible(boolean visible) {
        this.visible = visible;
    }
}
