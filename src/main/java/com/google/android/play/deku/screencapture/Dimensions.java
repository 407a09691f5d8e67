/*
 * Immutable width and height of a capture surface, used to recompute scale.
 */
package com.google.android.play.deku.screencapture;

final class Dimensions {
    final int width;
    final int height;

    Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
