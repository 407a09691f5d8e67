package com.google.android.play.deku.screencapture;

/**
 * Responsible for loading the native library.
 */
final class NativeLibraryLoader {

    /**
     * Loads the native library.
     *
     * @throws IllegalStateException if the library fails to load.
     */
    static final void loadNativeLibrary() {
        try {
            System.loadLibrary("gpdeku");
        } catch (UnsatisfiedLinkError e) {
            // Wraps the Error, so callers see IllegalStateException, as with the uninitialized
            // checks in NativeBridge.
            throw new IllegalStateException("Failed to load native library", e);
        }
    }

}
