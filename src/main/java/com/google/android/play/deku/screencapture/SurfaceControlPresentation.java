package com.google.android.play.deku.screencapture;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.AttachedSurfaceControl;
import android.view.Display;
import android.view.SurfaceControl;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.google.android.play.deku.Preconditions;

/**
 * A {@link Presentation} that hosts a {@link SurfaceControl} on a given display.
 * A layout containing a single placeholder `View` is added to the presentation, and on each draw
 * the SurfaceControl is reparented under the view's AttachedSurfaceControl and scaled.
 */
public final class SurfaceControlPresentation extends Presentation {

    /**
     * Supplied by the caller. This class reparents and scales it but never releases it.
     */
    private final SurfaceControl surfaceControl;

    /**
     * The dynamically created layout that acts as a container for the SurfaceControl.
     * This view is necessary to get a valid AttachedSurfaceControl instance, which
     * is required for reparenting the SurfaceControl.
     */
    private View layout;

    /**
     * The listener responsible for reparenting the SurfaceControl.
     */
    private ViewTreeObserver.OnDrawListener drawListener;

    /**
     * The scale that will be applied to the SurfaceControl before it's captured.
     * This is used to ensure the captured image matches the desired dimensions and prevent upscaling.
     */
    private final SurfaceScale scale;

    public SurfaceControlPresentation(
            Context context,
            Display display,
            SurfaceControl surfaceControl,
            SurfaceScale scale) {
        super(context, display);
        this.surfaceControl = surfaceControl;
        this.scale = scale;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final var layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        final var newLayout = new RelativeLayout(getContext());
        newLayout.setLayoutParams(layoutParams);

        // This view is purely a placeholder; its content is irrelevant.
        final var view = new View(getContext());
        view.setId(View.generateViewId());
        view.setLayoutParams(layoutParams);
        newLayout.addView(view);

        layout = newLayout;
        // layout stays null until onCreate runs. onStart and onStop return early in that case.
        setContentView(layout);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(null == layout) {
            return;
        }

        // We attach the drawListener to the view's tree observer. This listener performs the
        // SurfaceControl reparenting.
        drawListener = () -> {
            // Runs on every draw of the layout, so the reparent and scale are reapplied on each
            // draw pass.
            final var attachedSurfaceControl = layout.getRootSurfaceControl();
            // Null until the layout is attached to a window. A later draw retries.
            if (attachedSurfaceControl == null) {
                Log.e("SurfaceControlPreso", "AttachedSurfaceControl is null because the view is not attached to a window.");
                return;
            }

            try {
                // Build a transaction to reparent the SurfaceControl to the view's
                // AttachedSurfaceControl, making it a child of the presentation's surface.
                try (final var transaction = attachedSurfaceControl.buildReparentTransaction(surfaceControl)) {
                    if (null == transaction) {
                        Log.e("SurfaceControlPreso", "Failed to build reparent transaction");
                        return;
                    }

                    // Scale is applied so that a source larger than the capture surface is
                    // scaled down to fit.
                    transaction.setScale(surfaceControl, scale.scaleX, scale.scaleY);
                    transaction.apply();
                }
            } catch (RuntimeException e) {
                // The failure is logged, not thrown, so a failed reparent does not propagate out
                // of the draw pass. The next draw tries again.
                Log.e("SurfaceControlPreso", "Failed to reparent surface control", e);
            }
        };

        // We add the listener here to ensure it's only active when the presentation is visible.
        Preconditions.checkNotNull(drawListener);
        // Added in onStart and removed in onStop, so each start registers a fresh listener and no
        // listener outlives a stop.
        layout.getViewTreeObserver().addOnDrawListener(drawListener);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(null == layout) {
            return;
        }

        // Remove the draw listener so the reparent transaction only runs while the
        // presentation is active.
        Preconditions.checkNotNull(drawListener);
        layout.getViewTreeObserver().removeOnDrawListener(drawListener);
        // Cleared so that the next onStart installs a new listener rather than a stale one.
        drawListener = null;
    }
}
