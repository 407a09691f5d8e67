/*
 * Robolectric tests of the floating button that HiddenDialogTracker attaches to an activity. It
 * shows on resume, and a tap swaps it for FloatMenuPopup. Closing the menu brings it back. The
 * menu's hide entry opens a confirm dialog whose hide button keeps the button down across resumes,
 * while cancel leaves it showing.
 */
package com.mitanor.archiver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.PopupWindow;

import com.mitanor.archiver.ui.activity.ActivityStackManager;
import com.mitanor.archiver.ui.floating.FloatingWindow;
import com.mitanor.archiver.ui.popup.FloatMenuPopup;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FloatingButtonTest {
    private Application app;
    private HiddenDialogTracker tracker;
    private ActivityController<Activity> controller;
    private FloatingWindow button;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Built before the activity so the tracker sees that activity's lifecycle from creation.
        tracker = new HiddenDialogTracker(app, "demo-key");
        controller = Robolectric.buildActivity(Activity.class).setup();
        idle();
        Map<Integer, FloatingWindow> windows = ReflectionHelpers.getField(tracker, "floatingWindows");
        // The tracker's private map is keyed by the activity's hashCode; null here would mean it
        // never saw the activity.
        button = windows.get(controller.get().hashCode());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FloatMenuPopup openMenu() {
        button.getContentView().performClick();
        idle();
        // The menu is the last popup shown on the application, found through its shadow.
        return (FloatMenuPopup) shadowOf(app).getLatestPopupWindow();
    }

    private Dialog askToHide() {
        FloatMenuPopup menu = openMenu();
        menu.getContentView().findViewById(id("menu_hide")).performClick();
        idle();
        // Hide closes the menu and calls FloatingWindow.requestHide, after which the latest dialog
        // is the confirm dialog.
        return ShadowDialog.getLatestDialog();
    }

    private int id(String name) {
        // Ids are looked up by name, as ResourceLoader does.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    @Test
    public void stackKeepsCreationOrderAndDropsDestroyed() {
        // Registered here on its own, since setUp made only the tracker; activities built after it
        // are tracked.
        ActivityStackManager.getInstance().register();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(second.get(), ActivityStackManager.getInstance().getTopActivity());
        second.pause().stop().destroy();
        assertEquals(first.get(), ActivityStackManager.getInstance().getTopActivity());
        first.pause().stop().destroy();
        // Once both are destroyed, the top is no longer the first activity.
        assertNotEquals(first.get(), ActivityStackManager.getInstance().getTopActivity());
    }

    @Test
    public void buttonShowsOnResume() {
        assertTrue(button.isShowing());
    }

    @Test
    public void tapOpensMenuAndClosingItBringsButtonBack() {
        PopupWindow menu = openMenu();
        assertTrue(menu.isShowing());
        assertFalse(button.isShowing());
        // While the menu is open, this flag stops showIfNeeded from bringing the button back.
        assertTrue(button.isPopupShowing());

        menu.dismiss();
        idle();
        assertTrue(button.isShowing());
        assertFalse(button.isPopupShowing());
    }

    @Test
    public void hideConfirmedTakesButtonDownForGood() {
        Dialog confirm = askToHide();
        assertTrue(confirm.isShowing());
        confirm.findViewById(id("hd_btn_hidden")).performClick();
        idle();
        assertFalse(confirm.isShowing());
        assertFalse(button.isShowing());

        // A pause and resume re-shows the button in other tests; after a confirmed hide it stays
        // down.
        controller.pause().resume();
        idle();
        assertFalse(button.isShowing());
    }

    @Test
    public void hideCancelledKeepsButton() {
        Dialog confirm = askToHide();
        confirm.findViewById(id("hd_btn_cancel")).performClick();
        idle();
        assertFalse(confirm.isShowing());
        assertTrue(button.isShowing());
    }
}
