/*
 * An activity's view is driven through the screen capture library, printing the state of the
 * displays after each call. A `ScreenCaptureManager` receives the activity's decor view as its
 * root. It starts two capture sessions of different sizes and gets a second, larger root. It then
 * stops both sessions. Capture bundles carry a session id, and, when a size is given, a surface
 * plus its width and height. After each step, `print` lists every display and every showing
 * `SurfaceControlPresentation` with its scale.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.google.android.play.deku.screencapture.ScreenCaptureManager;
import com.google.android.play.deku.screencapture.SurfaceControlPresentation;
import com.google.android.play.deku.screencapture.SurfaceScale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Example host of the screen capture library: two captures of an activity's view, a new root view,
 * then both stopped. Run: mvn test -Dtest=ScreenCaptureExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ScreenCaptureExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        text.setText("Host content");
        activity.setContentView(text);
        // Idling lets layout run, so the root has a real size when it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();

        ScreenCaptureManager manager = new ScreenCaptureManager(activity);
        manager.setRootView(root);
        print("root view " + root.getWidth() + "x" + root.getHeight() + " set", activity);
        // Capture 1 is half of the 1080×1920 screen in each direction; capture 2 matches it.
        manager.startCapture(capture(1, 540, 960));
        print("started capture 1 (540x960)", activity);
        manager.startCapture(capture(2, 1080, 1920));
        print("started capture 2 (1080x1920)", activity);

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View newRoot = second.getWindow().getDecorView();
        // A forced layout gives the new root 2160×3840, twice capture 2's size and four times
        // capture 1's in each direction.
        newRoot.layout(0, 0, 2160, 3840);
        manager.setRootView(newRoot);
        print("new root view 2160x3840 set", activity);

        // Stop bundles pass zero sizes, so they carry only the session id and no surface.
        manager.stopCapture(capture(1, 0, 0));
        print("stopped capture 1", activity);
        manager.stopCapture(capture(2, 0, 0));
        print("stopped capture 2", activity);
    }

    private static Bundle capture(long id, int width, int height) {
        Bundle bundle = new Bundle();
        bundle.putLong("deku_capture_session_id", id);
        if (width > 0) {
            bundle.putParcelable("deku_capture_surface",
                    ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).getSurface());
        }
        bundle.putInt("deku_capture_surface_width", width);
        bundle.putInt("deku_capture_surface_height", height);
        return bundle;
    }

    private static void print(String step, Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + step);
        for (Display display : activity.getSystemService(DisplayManager.class).getDisplays()) {
            System.out.println("  display " + display.getName() + " " + display.getWidth() + "x" + display.getHeight());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SurfaceControlPresentation && dialog.isShowing()) {
                // The scale is read from the presentation's private `scale` field by reflection.
                SurfaceScale scale = ReflectionHelpers.getField(dialog, "scale");
                System.out.println("  presentation showing on " + ((SurfaceControlPresentation) dialog).getDisplay().getName()
                        + ", scale " + scale.scaleX + " x " + scale.scaleY);
            }
        }
    }
}
