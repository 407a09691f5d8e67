package com.google.android.play.deku.screencapture;

import android.content.Context;
import android.hardware.display.VirtualDisplay;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A manager for handling screen capture operations.
 *
 * This class mirrors the root view's SurfaceControl and presents the mirror on a virtual display
 * per capture session.
 */
public final class ScreenCaptureManager {

    private final SurfaceControlManager surfaceControlManager;
    private final SurfaceProjector projector;
    /**
     * Keyed by the bundle's session id. A bundle with no id reads as 0, so all such bundles share
     * session 0.
     */
    private final Map<Long, CaptureSession> sessions = new ConcurrentHashMap<>();
    /**
     * Every public method holds this lock. The concurrent map alone cannot make check-then-put or
     * the shared root control's lifetime atomic.
     */
    private final Object lock = new Object();

    private View rootView = null;

    /**
     * Shared by all sessions. It is obtained on the first startCapture and released by stopCapture
     * once no session remains, or by setRootView when a new root replaces it.
     */
    private SurfaceControl rootSurfaceControl = null;

    public ScreenCaptureManager(Context context) {
        this.surfaceControlManager = new SurfaceControlManager();
        this.projector = new SurfaceProjector(context);
    }

    /**
     * Creates and initializes the necessary resources for a single capture session.
     *
     * The setup creates a mirror of the root SurfaceControl, a {@link VirtualDisplay} rendering
     * to the surface from the bundle, and a presentation on that display that hosts the mirror.
     *
     * @param bundle The bundle holding the session id, the target surface and its size.
     */
    public void startCapture(Bundle bundle) {
        synchronized (lock) {
            final var sessionId = bundle.getLong("deku_capture_session_id", 0L);
            if (null == rootView) {
                Log.w(
                        "ScreenCaptureManager",
                        "rootView is null, cannot get SurfaceControl for session: " + sessionId);
                return;
            }

            // Must run before getSurfaceControl, which throws until the bridge is initialized.
            surfaceControlManager.initialize();
            if (null == rootSurfaceControl) {
                rootSurfaceControl = surfaceControlManager.getSurfaceControl(rootView);
            }

            // A duplicate id is ignored, so the first request's surface and size stay in effect.
            if (sessions.containsKey(sessionId)) {
                Log.d("ScreenCaptureManager", "Capture resources already exist for session: " + sessionId);
                return;
            }

            final var mirrorSurfaceControl = surfaceControlManager
                    .getMirrorSurfaceControl(rootSurfaceControl);

            final Surface surface = bundle.getParcelable("deku_capture_surface");
            if (null == surface) {
                Log.w("ScreenCaptureManager", "Surface is null, cannot create VirtualDisplay");
                mirrorSurfaceControl.release();
                return;
            }

            // Missing width or height keys read as 0.
            final int width = bundle.getInt("deku_capture_surface_width");
            final int height = bundle.getInt("deku_capture_surface_height");

            final var name = "ScreenCapture_" + sessionId;
            final var display = projector.createVirtualDisplay(name, surface, width, height);
            // Scale is the capture size over the root view size, per axis. For example, a 540 x
            // 960 surface on a 1080 x 1920 view gives 0.5 x 0.5.
            final SurfaceControlPresentation presentation;
            try {
                presentation = projector.showPresentation(
                        display,
                        mirrorSurfaceControl,
                        new SurfaceScale(
                                computeScale(width, rootView.getWidth()),
                                computeScale(height, rootView.getHeight())
                        )
                );
            } catch (RuntimeException e) {
                // A scale failure comes before showPresentation, which releases the display only
                // on its own failures; releasing it twice is harmless.
                display.release();
                mirrorSurfaceControl.release();
                throw e;
            }

            // Recorded only after the display and presentation both exist, so a throw above leaves
            // no entry.
            sessions.put(
                    sessionId,
                    new CaptureSession(
                            new Dimensions(width, height),
                            display,
                            mirrorSurfaceControl,
                            presentation
                    )
            );

            if (Log.isLoggable("ScreenCaptureManager", Log.DEBUG)) {
                Log.d("ScreenCaptureManager", "Capture resources created for session: " + sessionId);
            }
        }
    }

    /**
     * Stops the capture for a given session ID and cleans up associated resources.
     *
     * It releases the session's mirror SurfaceControl and {@link VirtualDisplay} and dismisses its
     * presentation. Once no session remains, the root SurfaceControl is released as well.
     *
     * @param bundle The bundle containing the unique session id to uniquely identify the capture
     *               session whose resources need to be released.
     */
    public void stopCapture(Bundle bundle) {
        synchronized (lock) {
            final var sessionId = bundle.getLong("deku_capture_session_id", 0L);
            final var session = sessions.get(sessionId);
            if (null != session) {
                session.mirrorControl.release();
                session.display.release();
                session.presentation.dismiss();

                sessions.remove(sessionId);
                Log.d("ScreenCaptureManager", "Capture resources removed for session: " + sessionId);
            }

            // Runs even when the id was unknown. A stop with no live sessions still releases the
            // root control.
            if (sessions.isEmpty() && rootSurfaceControl != null) {
                surfaceControlManager.releaseSurfaceControl(rootSurfaceControl);
                rootSurfaceControl = null;
            }
        }
    }

    public void setRootView(View rootView) {
        synchronized (lock) {
            this.rootView = rootView;
            // Below API 33, or with no live sessions, only the view is stored and no mirror is
            // rebuilt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || sessions.isEmpty()) {
                return;
            }

            final var newRootSurfaceControl = surfaceControlManager.getSurfaceControl(rootView);
            if (null == newRootSurfaceControl) {
                Log.w("ScreenCaptureManager", "Failed to get SurfaceControl for new root view.");
                return;
            }

            surfaceControlManager.releaseSurfaceControl(rootSurfaceControl);
            rootSurfaceControl = newRootSurfaceControl;
            // Each session gets a fresh mirror of the new root and a new presentation on its
            // existing virtual display. The scale is recomputed from the stored size against the
            // new view.
            for (var session : sessions.values()) {
                session.mirrorControl.release();
                final var newMirrorSurfaceControl =
                        surfaceControlManager.getMirrorSurfaceControl(rootSurfaceControl);
                session.mirrorControl = newMirrorSurfaceControl;
                session.presentation.dismiss();

                try {
                    // Create a new presentation for the new mirror surface.
                    session.presentation = projector.showPresentation(
                            session.display,
                            newMirrorSurfaceControl,
                            new SurfaceScale(
                                    computeScale(session.dimensions.width, rootView.getWidth()),
                                    computeScale(session.dimensions.height, rootView.getHeight())
                            )
                    );
                } catch (RuntimeException e) {
                    // showPresentation has already released this session's display. The exception
                    // stops the loop, so the remaining sessions are not rebuilt.
                    newMirrorSurfaceControl.release();
                    throw new IllegalStateException(
                            "Failed to create/show SurfaceControlPresentation", e);
                }
            }
        }
    }

    /**
     * Ratio per axis, capped at 1.0. For example, 720 over 1440 gives 0.5, and 2000 over 1080
     * gives 1.0 with a warning. A zero parent, such as a view not yet laid out, throws.
     */
    private static final float computeScale(int currentDimension, int parentDimension) {
        if (0 == parentDimension) {
            throw new IllegalArgumentException(
                    "Cannot calculate scale factor: parent root view dimension is zero.");
        }

        // Scale the surface by the ratio of the current dimension to the parent dimension, but
        // never above 1.0f, as upscaling is not supported.
        float scale = 1.0f;
        if (currentDimension > parentDimension) {
            Log.w("ScreenCaptureManager", "Upscaling is not supported. Setting scale factor to 1.0f.");
        } else {
            scale = (float) currentDimension / parentDimension;
        }

        return scale;
    }
}
