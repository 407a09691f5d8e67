package com.google.android.play.deku.kotlinx.coroutines;

/**
 * Base of the dispatchers. A subclass supplies its immediate variant and may report its own name.
 */
public abstract class g {
    public abstract g b();

    /**
     * The name this dispatcher reports for itself, or null when it has none.
     */
    public String a() {
        return null;
    }
}
