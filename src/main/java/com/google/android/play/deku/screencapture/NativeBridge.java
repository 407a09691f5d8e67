/*
 * Wraps the native SurfaceControl calls behind a one-time initialization: initialize loads the
 * library and runs native setup, then sets the flag that the other three methods check before
 * calling into native code, throwing IllegalStateException otherwise.
 */
package com.google.android.play.deku.screencapture;

import android.view.SurfaceControl;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bridge for interacting with native capabilities.
 */
class NativeBridge {
    /**
     * Set only after both the library load and native setup succeed, so a failure leaves it false
     * and a later initialize call tries again.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    public NativeBridge() {}

    /**
     * Returns the native result as is; ScreenCaptureManager frees each mirror with
     * SurfaceControl.release rather than through this bridge.
     */
    public final SurfaceControl getMirrorSurfaceControl(SurfaceControl surfaceControl) {
        if(!initialized.get()) {
            throw new IllegalStateException("Native library is not initialized");
        }

        return nativeGetMirrorSurfaceControl(surfaceControl);
    }

    public final SurfaceControl getSurfaceControl(View rootView) {
        if(!initialized.get()) {
            throw new IllegalStateException("Native library is not initialized");
        }

        return nativeGetSurfaceControl(rootView);
    }

    public final void initialize() {
        if(initialized.get()) {
            return;
        }

        NativeLibraryLoader.loadNativeLibrary();

        nativeInitialize();

        initialized.set(true);
    }

    public final void releaseSurfaceControl(SurfaceControl surfaceControl) {
        if(!initialized.get()) {
            throw new IllegalStateException("Native library is not initialized");
        }

        nativeReleaseSurfaceControl(surfaceControl);
    }

    private static native SurfaceControl nativeGetMirrorSurfaceControl(SurfaceControl surfaceControl);
    private static native SurfaceControl nativeGetSurfaceControl(View rootView);
    private static native void nativeInitialize();
    private static native void nativeReleaseSurfaceControl(SurfaceControl surfaceControl);
}
