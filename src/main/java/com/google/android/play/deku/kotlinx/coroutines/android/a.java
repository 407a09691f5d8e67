package com.google.android.play.deku.kotlinx.coroutines.android;

import android.os.Handler;

import com.google.android.play.deku.kotlinx.coroutines.g;

/**
 * Dispatcher bound to a Handler. Each public instance holds one paired instance whose flag is set,
 * and that paired instance refers back to itself.
 */
public final class a extends g {
    // Handler the dispatcher posts to
    private final Handler handler;
    // Optional name used by toString()
    private final String name;
    // Whether this is the immediate variant
    private final boolean invokeImmediately;
    // The immediate variant of this dispatcher
    private final a immediate;

    // Constructor for creating a new dispatcher
    public a(Handler handler, String name) {
        // Public callers always get the non-immediate variant. The paired variant is built here,
        // once per instance.
        this(handler, name, false); // Call the private constructor
    }

    // Private constructor used for internal instantiation
    private a(Handler handler, String name, boolean invokeImmediately) {
        this.handler = handler;
        this.name = name;
        this.invokeImmediately = invokeImmediately;

        // If immediate, set the immediate dispatcher to itself; otherwise, create a new one
        this.immediate = invokeImmediately ? this : new a(handler, name, true);
    }

    @Override
    public final g b() {
        return immediate;
    }

    @Override
    public final boolean equals(Object obj) {
        if(obj instanceof a) {
            a other = (a)obj;

            // Equality uses the handler's identity and the flag, not the name.
            return other.handler == handler && other.invokeImmediately == invokeImmediately;
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // Agrees with equals: the handler's identity hash mixed with the Boolean hash of the flag.
        return System.identityHashCode(handler) ^ Boolean.hashCode(invokeImmediately);
    }

    @Override
    public final String toString() {
        String str = a();
        if(str != null) {
            return str;
        }

        String name = this.name;
        if(name == null) {
            name = handler.toString();
        }

        return invokeImmediately ? name + ".immediate" : name;
    }
}
