package com.google.android.play.deku.screencapture;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceControl;

/**
 * Projects a given {@link SurfaceControl} onto an off-screen display.
 *
 * This class is responsible for creating a {@link VirtualDisplay} and showing a
 * {@link SurfaceControlPresentation} on it.
 */
public final class SurfaceProjector {
    private final Context context;

    public SurfaceProjector(Context context) {
        this.context = context;
    }

    /**
     * Creates a virtual display rendering to the given surface.
     *
     * @param name The name of the virtual display.
     * @param surface The surface that the virtual display will render to.
     * @param width The width of the virtual display.
     * @param height The height of the virtual display.
     * @return The created {@link VirtualDisplay}.
     */
    public VirtualDisplay createVirtualDisplay(
            String name,
            Surface surface,
            int width,
            int height
    ) {
        final var manager =
                (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // getSystemService can return null when the service is unavailable. That case becomes the
        // same IllegalStateException that callers already handle.
        if (null == manager) {
            throw new IllegalStateException("DisplayManager service not available");
        }

        try {
            // FLAG_PRESENTATION makes this a presentation display, which a Presentation can be
            // shown on. The density is copied from the context's display metrics.
            return manager.createVirtualDisplay(
                    name,
                    width,
                    height,
                    context.getResources().getDisplayMetrics().densityDpi,
                    surface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
            );
        } catch (SecurityException e) {
            // Wrapped so that all failures here reach the caller as IllegalStateException.
            throw new IllegalStateException(
                    "Failed to create virtual display due to security exception",
                    e
            );
        }
    }

    /**
     * Shows a {@link SurfaceControlPresentation} on the given virtual display.
     *
     * On failure the virtual display is released.
     *
     * @param virtualDisplay The virtual display that will host the presentation.
     * @param surfaceControl The SurfaceControl to be displayed.
     * @param scale The scale applied to the SurfaceControl.
     * @return The created {@link SurfaceControlPresentation}.
     */
    public SurfaceControlPresentation showPresentation(
            VirtualDisplay virtualDisplay,
            SurfaceControl surfaceControl,
            SurfaceScale scale) {
        final Display display;
        try {
            // Read inside the try, so a failure here also releases the virtual display.
            display = virtualDisplay.getDisplay();
            final var surfaceControlPresentation = new SurfaceControlPresentation(
                    context,
                    display,
                    surfaceControl,
                    scale
            );
            surfaceControlPresentation.show();
            return surfaceControlPresentation;
        } catch (RuntimeException e) {
            // The display name is logged as the capture id. ScreenCaptureManager names displays
            // "ScreenCapture_" plus the session id.
            Log.e("SurfaceProjector", String.format("Failed to show SurfaceControlPresentation for captureId: %s with error: %s", virtualDisplay.getDisplay() == null ? null : virtualDisplay.getDisplay().getName(), e.getMessage()));

            // This method owns cleanup on failure. The display is already released when the
            // exception reaches the caller, so ScreenCaptureManager records no session.
            virtualDisplay.release();
            throw new IllegalStateException("Failed to show SurfaceControlPresentation", e);
        }
    }
}
