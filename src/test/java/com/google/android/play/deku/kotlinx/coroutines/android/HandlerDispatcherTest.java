/*
 * Robolectric tests that pin how a behaves on the main looper: what repeated b() calls return,
 * which constructor arguments count for equals and hashCode, and how toString is formed.
 */
package com.google.android.play.deku.kotlinx.coroutines.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandlerDispatcherTest {
    /**
     * One handler shared by the tests so instances built on it can be compared; a fresh Handler on
     * the same looper counts as different.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Test
    public void immediateVariantIsItsOwnImmediate() {
        a dispatcher = new a(handler, "Main");
        a immediate = (a) dispatcher.b();
        assertSame(immediate, immediate.b());
        assertNotEquals(dispatcher, immediate);
    }

    @Test
    public void equalityByHandlerAndFlagNotName() {
        a dispatcher = new a(handler, "Main");
        assertEquals(dispatcher, new a(handler, "Other"));
        assertEquals(dispatcher.hashCode(), new a(handler, null).hashCode());
        assertEquals(dispatcher.b(), new a(handler, null).b());
        assertNotEquals(dispatcher, new a(new Handler(Looper.getMainLooper()), "Main"));
    }

    @Test
    public void nameFromGivenNameElseHandler() {
        assertEquals("Main", new a(handler, "Main").toString());
        assertEquals("Main.immediate", new a(handler, "Main").b().toString());
        // With a null name, the handler's own toString comes before the suffix.
        assertEquals(handler + ".immediate", new a(handler, null).b().toString());
    }
}
