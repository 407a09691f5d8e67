package com.google.android.play.deku.screencapture;

/**
 * Scale descriptor for the presentation surface.
 */
public final class SurfaceScale {
    public final float scaleX;
    public final float scaleY;

    /**
     * Per-axis multipliers. computeScale never produces values above 1.0.
     */
    SurfaceScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
