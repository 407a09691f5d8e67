/*
 * Robolectric tests of ScreenCaptureManager driven through Bundles. startCapture makes a virtual
 * display named ScreenCapture_<id> and shows a presentation scaled to the root view, and
 * stopCapture tears it down. The private fields sessions, rootSurfaceControl and scale are read by
 * reflection. A shadow records each mirrored SurfaceControl so a test can check that it was
 * released.
 */
package com.google.android.play.deku.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceControl;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceControl;
import org.robolectric.util.ReflectionHelpers;

/** Runs through the real native library gpdeku; all its tests share one sandbox configuration. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi", shadows = ScreenCaptureManagerTest.ShadowMirror.class)
public class ScreenCaptureManagerTest {
    /** Robolectric's mirrors have no native object; a copy has one, so its release shows. */
    @Implements(value = SurfaceControl.class, isInAndroidSdk = false)
    public static class ShadowMirror extends ShadowSurfaceControl {
        /**
         * Static, so it outlives each test; setUp clears it, and its indices follow the order of
         * mirrorSurface calls within one test.
         */
        static final List<SurfaceControl> mirrors = new ArrayList<>();

        @Implementation
        protected static SurfaceControl mirrorSurface(SurfaceControl mirrorOf) {
            SurfaceControl mirror = new SurfaceControl(mirrorOf, "mirror");
            mirrors.add(mirror);
            return mirror;
        }
    }

    private Activity activity;
    private View root;
    private ScreenCaptureManager manager;

    @Before
    public void setUp() {
        // Cleared before the activity is built so mirror indices start at 0 in each test.
        ShadowMirror.mirrors.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = activity.getWindow().getDecorView();
        // Drains the main looper so the activity's posted start-up work has run before the manager
        // is built.
        idle();
        manager = new ScreenCaptureManager(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bundle bundle(long id, int width, int height, boolean withSurface) {
        Bundle bundle = new Bundle();
        bundle.putLong("deku_capture_session_id", id);
        // Leaving out the surface gives both the invalid start request and the plain form that
        // stop requests use.
        if (withSurface) {
            bundle.putParcelable("deku_capture_surface",
                    ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).getSurface());
        }
        bundle.putInt("deku_capture_surface_width", width);
        bundle.putInt("deku_capture_surface_height", height);
        return bundle;
    }

    private Display display(String name) {
        for (Display display : activity.getSystemService(DisplayManager.class).getDisplays()) {
            if (display.getName().equals(name)) {
                return display;
            }
        }
        return null;
    }

    private CaptureSession session(long id) {
        // The manager's private map of live sessions by id; null when the id has none.
        Map<Long, CaptureSession> sessions = ReflectionHelpers.getField(manager, "sessions");
        return sessions.get(id);
    }

    private static SurfaceScale scale(CaptureSession session) {
        return ReflectionHelpers.getField(session.presentation, "scale");
    }

    @Test
    public void startMakesDisplayAndScaledPresentation() {
        manager.setRootView(root);
        manager.startCapture(bundle(1, 540, 960, true));
        manager.startCapture(bundle(2, 2160, 1920, true));
        idle();

        Display display = display("ScreenCapture_1");
        assertEquals(540, display.getWidth());
        assertEquals(960, display.getHeight());
        CaptureSession first = session(1);
        assertTrue(first.presentation.isShowing());
        assertEquals(display.getDisplayId(), first.presentation.getDisplay().getDisplayId());
        // The view is 1080 px wide at mdpi, so a 540 surface scales by 540 / 1080 = 0.5, and 960 /
        // 1920 = 0.5.
        assertEquals(0.5f, scale(first).scaleX, 0f);
        assertEquals(0.5f, scale(first).scaleY, 0f);
        // Larger than the view: capped at 1.0.
        assertEquals(1.0f, scale(session(2)).scaleX, 0f);
    }

    @Test
    public void checkedMistakesMakeNothing() {
        // Before setRootView there is nothing to mirror, so no display is made.
        manager.startCapture(bundle(1, 540, 960, true));
        assertNull(display("ScreenCapture_1"));

        manager.setRootView(root);
        manager.startCapture(bundle(2, 540, 960, false));
        assertNull(display("ScreenCapture_2"));
        assertNull(session(2));
        // The surfaceless start still mirrored the root and then released that mirror, which is
        // first in the list.
        assertFalse(ShadowMirror.mirrors.get(0).isValid());

        manager.startCapture(bundle(3, 540, 960, true));
        // A second start with a used id is ignored: the display keeps the first width, 540.
        manager.startCapture(bundle(3, 270, 480, true));
        assertEquals(540, display("ScreenCapture_3").getWidth());

        ScreenCaptureManager unsized = new ScreenCaptureManager(activity);
        View empty = new View(activity);
        // A 0 by 0 view leaves no size to scale against, which startCapture rejects with
        // IllegalArgumentException.
        activity.addContentView(empty, new FrameLayout.LayoutParams(0, 0));
        idle();
        unsized.setRootView(empty);
        assertThrows(IllegalArgumentException.class, () -> unsized.startCapture(bundle(4, 540, 960, true)));
        assertNull(display("ScreenCapture_4"));
        // Mirrors so far: index 0 from session 2, 1 from session 3 and 2 from this failed start,
        // so the duplicate start made none.
        assertFalse(ShadowMirror.mirrors.get(2).isValid());
    }

    @Test
    public void stopReleasesSessionThenRootControl() {
        manager.setRootView(root);
        manager.startCapture(bundle(1, 540, 960, true));
        manager.startCapture(bundle(2, 540, 960, true));
        idle();
        CaptureSession first = session(1);
        // One control for the root view serves every session and stays until the last session
        // stops.
        SurfaceControl rootControl = ReflectionHelpers.getField(manager, "rootSurfaceControl");

        manager.stopCapture(bundle(1, 0, 0, false));
        idle();
        assertFalse(first.presentation.isShowing());
        assertNull(display("ScreenCapture_1"));
        assertTrue(rootControl.isValid());

        manager.stopCapture(bundle(2, 0, 0, false));
        // No idle needed: the root control is released within stopCapture itself.
        assertFalse(rootControl.isValid());
        assertNull(ReflectionHelpers.getField(manager, "rootSurfaceControl"));
    }

    @Test
    public void stopOfUnknownIdStillReleasesRootControl() {
        manager.setRootView(root);
        manager.startCapture(bundle(1, 540, 960, false));
        SurfaceControl rootControl = ReflectionHelpers.getField(manager, "rootSurfaceControl");
        // A stop releases the root control once no session is left, even for an id never started;
        // here session 1 failed for lack of a surface.
        manager.stopCapture(bundle(9, 0, 0, false));
        assertFalse(rootControl.isValid());
    }

    @Test
    public void newRootViewRebuildsEachPresentation() {
        manager.setRootView(root);
        manager.startCapture(bundle(1, 540, 960, true));
        idle();
        CaptureSession session = session(1);
        SurfaceControlPresentation old = session.presentation;
        SurfaceControl oldRoot = ReflectionHelpers.getField(manager, "rootSurfaceControl");

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        other.setContentView(new FrameLayout(other));
        idle();
        View newRoot = other.getWindow().getDecorView();
        // Lays the new root out at 540 by 960 so the 540 by 960 surface scales by exactly 1.0.
        newRoot.layout(0, 0, 540, 960);
        manager.setRootView(newRoot);
        idle();

        // The old presentation is dismissed and the old root control released, while the same
        // session object gets a new presentation.
        assertFalse(old.isShowing());
        assertFalse(oldRoot.isValid());
        assertNotSame(old, session.presentation);
        assertTrue(session.presentation.isShowing());
        assertEquals(1.0f, scale(session).scaleX, 0f);
    }

    @Test
    public void callsBeforeInitializeThrow() {
        // An uninitialized manager rejects each of these calls with IllegalStateException, even
        // with a null argument.
        SurfaceControlManager controls = new SurfaceControlManager();
        assertThrows(IllegalStateException.class, () -> controls.getSurfaceControl(root));
        assertThrows(IllegalStateException.class, () -> controls.getMirrorSurfaceControl(null));
        assertThrows(IllegalStateException.class, () -> controls.releaseSurfaceControl(null));
    }
}
