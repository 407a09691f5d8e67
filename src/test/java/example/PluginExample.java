/*
 * A host application runs the plug-in, walks its floating-button flow and saves a screenshot after
 * each step. The `HostApp` application starts the plug-in before the test's activity exists. The
 * test waits until the region and privacy requests finish and closes any agreement dialog. It then
 * taps the floating button, opens the hide action from the menu and confirms it in a dialog.
 * `screenshot` composites every window of the window manager into one bitmap, the first window
 * sized to the whole screen, and writes it as a PNG.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mitanor.archiver.ui.MitanorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Example host of the plug-in: its Application starts the plug-in, and a plain activity gets the
 * floating button. A PNG of the screen is saved after each step under target/screenshots/.
 * Needs the app-store stand-in (stubs/start.sh). Run: mvn test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PluginExample.HostApp.class, qualifiers = "w411dp-h731dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginExample {
    public static class HostApp extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            MitanorPlugin.init(this, "demo-key");
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        text.setText("Host app");
        text.setTextSize(24);
        activity.setContentView(text);
        // Lets the plug-in's region and privacy requests answer.
        for (int quiet = 0; quiet < 2; Thread.sleep(20)) {
            // Unlike the `settle` helper in the flow tests, this loop sleeps 20 ms on every pass,
            // including quiet ones. It still needs two quiet passes in a row to stop.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("HttpRequest"));
            quiet = busy ? 0 : quiet + 1;
        }
        // This is null when no dialog was shown during the requests.
        Dialog agreement = ShadowDialog.getLatestDialog();
        if (agreement != null) {
            // The privacy agreement of the region check; the example closes it to reach the menu.
            agreement.dismiss();
        }
        screenshot("1-button-shown");

        // The latest popup at this point is the floating button. Its click opens the menu popup,
        // which then becomes the latest one.
        PopupWindow button = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        button.getContentView().performClick();
        screenshot("2-menu-open");

        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(id(activity, "menu_hide")).performClick();
        screenshot("3-hide-confirmation");

        // The hide confirmation is the latest dialog; pressing its button takes the floating
        // button away.
        ShadowDialog.getLatestDialog().findViewById(id(activity, "hd_btn_hidden")).performClick();
        screenshot("4-button-gone");
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** Draws every window, bottom first, at its place on the screen. */
    private static void screenshot(String name) throws IOException {
        // Idling first runs pending layout, so the windows have their sizes before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = null;
        Bitmap bitmap = null;
        Canvas canvas = null;
        Rect place = new Rect();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            // The first window in the list sets the bitmap size and is treated as the whole
            // screen, painted white beneath everything else.
            if (bitmap == null) {
                screen = window;
                bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
            }
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // The screen window fills the whole rectangle. Every other window is placed by its own
            // gravity and x/y offsets, and the result goes into `place`.
            Gravity.apply(window == screen ? Gravity.FILL : params.gravity, window.getWidth(), window.getHeight(),
                    new Rect(0, 0, screen.getWidth(), screen.getHeight()), params.x, params.y, place);
            System.out.println(name + ": window " + params.getTitle() + " at " + place.toShortString());
            canvas.save();
            canvas.translate(place.left, place.top);
            window.draw(canvas);
            canvas.restore();
        }
        // The output directory comes from the `screenshots` system property, and `mkdirs` creates
        // it if missing.
        File file = new File(System.getProperty("screenshots"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
