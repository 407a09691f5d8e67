package com.google.android.play.deku.screencapture;

import android.view.SurfaceControl;
import android.view.View;

/**
 * Manager for interacting with Surface Control.
 */
public class SurfaceControlManager {
    private final NativeBridge nativeBridge;

    public SurfaceControlManager() {
        this(/* nativeBridge= */ new NativeBridge());
    }

    /**
     * Lets a caller supply its own NativeBridge. The public constructor always creates a new one.
     */
    SurfaceControlManager(NativeBridge nativeBridge) {
        this.nativeBridge = nativeBridge;
    }

    /**
     * Obtains the mirror SurfaceControl for a given root SurfaceControl.
     * @param surfaceControl The root SurfaceControl.
     * @return The mirror SurfaceControl.
     */
    public SurfaceControl getMirrorSurfaceControl(SurfaceControl surfaceControl) {
        // Throws IllegalStateException if initialize() has not yet succeeded. The same applies to
        // the other pass-through methods.
        return nativeBridge.getMirrorSurfaceControl(surfaceControl);
    }

    /**
     * Obtains a root SurfaceControl for a given View.
     * @param view The view Surface Control originates from.
     * @return The root SurfaceControl, or null if not found.
     */
    public SurfaceControl getSurfaceControl(View view) {
        return nativeBridge.getSurfaceControl(view);
    }

    /**
     * Must succeed before any other method is used. Once it has succeeded, further calls return
     * early.
     */
    public void initialize() {
        nativeBridge.initialize();
    }

    /**
     * Releases a root SurfaceControl obtained by getSurfaceControl().
     */
    public void releaseSurfaceControl(SurfaceControl surfaceControl) {
        nativeBridge.releaseSurfaceControl(surfaceControl);
    }
}
