/*
 * Groups one capture session's resources: its requested size, virtual display, mirror
 * SurfaceControl and the presentation that shows that mirror.
 */
package com.google.android.play.deku.screencapture;

import android.hardware.display.VirtualDisplay;
import android.view.SurfaceControl;

final class CaptureSession {
    final Dimensions dimensions;
    final VirtualDisplay display;
    /**
     * Not final, so a root view change can swap in a new mirror and presentation.
     */
    SurfaceControl mirrorControl;
    SurfaceControlPresentation presentation;

    CaptureSession(
            Dimensions dimensions,
            VirtualDisplay display,
            SurfaceControl mirrorControl,
            SurfaceControlPresentation presentation) {
        this.dimensions = dimensions;
        this.display = display;
        this.mirrorControl = mirrorControl;
        this.presentation = presentation;
    }
}
