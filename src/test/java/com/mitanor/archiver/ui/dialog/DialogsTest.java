/*
 * Robolectric tests check the layout and button behaviour of `ArchiveDialog` and `UpdateDialog` on
 * a 1080×1920 portrait mdpi screen, where 1 dp is 1 px. `ArchiveDialog` must show its message,
 * size its window from the screen, call the confirm callback and close. `UpdateDialog` must hide
 * its cancel button and divider when the cancel text is empty. It must call its listener from the
 * buttons, closing only when a listener is set. A shared helper finds views by resource name.
 */
package com.mitanor.archiver.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
public class DialogsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * An unknown name gives id 0, so the lookup finds no view.
     */
    static View view(Dialog dialog, String name) {
        return dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier(name, "id", dialog.getContext().getPackageName()));
    }

    @Test
    public void archiveDialogShowsMessageConfirmsThenCloses() {
        AtomicInteger confirmed = new AtomicInteger();
        ArchiveDialog dialog = new ArchiveDialog(activity, "Saved", confirmed::incrementAndGet);
        dialog.show();

        assertEquals("Saved", ((TextView) view(dialog, "bf_dialog_content")).getText().toString());
        // 864 is 80% of the 1080 px screen width, and the height asserted below is 756.
        assertEquals(864, dialog.getWindow().getAttributes().width);
        assertEquals(756, dialog.getWindow().getAttributes().height);
        view(dialog, "bf_dialog_confirm").performClick();
        assertEquals(1, confirmed.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void archiveDialogInLandscapeScalesFromWidth() {
        // A null callback is accepted; the confirm click must still close the dialog.
        ArchiveDialog dialog = new ArchiveDialog(activity, "Saved", null);
        dialog.show();
        assertEquals(768, dialog.getWindow().getAttributes().width);
        assertEquals(576, dialog.getWindow().getAttributes().height);
        view(dialog, "bf_dialog_confirm").performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void updateDialogWithoutCancelTextHidesCancelAndDivider() {
        // An empty cancel text hides the cancel button and its divider.
        UpdateDialog dialog = new UpdateDialog(activity, "New", "Details", "", "Update", null);
        dialog.show();

        assertEquals("New", ((TextView) view(dialog, "title")).getText().toString());
        assertEquals("Details", ((TextView) view(dialog, "dialog_content")).getText().toString());
        assertEquals(View.GONE, view(dialog, "cancel").getVisibility());
        assertEquals(View.GONE, view(dialog, "btnDivider").getVisibility());
        // No listener: the buttons don't close it.
        view(dialog, "confirm").performClick();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void updateDialogButtonsCallListenerAndClose() {
        AtomicInteger calls = new AtomicInteger();
        // Confirm adds 1 and cancel adds 10, so the total shows which callbacks ran and how often.
        UpdateDialog.UpdateListener listener = new UpdateDialog.UpdateListener() {
            @Override
            public void onConfirm() {
                calls.addAndGet(1);
            }

            @Override
            public void cancel() {
                calls.addAndGet(10);
            }
        };
        UpdateDialog dialog = new UpdateDialog(activity, "New", "Details", "Later", "Update", listener);
        dialog.show();
        assertEquals(View.VISIBLE, view(dialog, "btnDivider").getVisibility());
        view(dialog, "cancel").performClick();
        // A total of 10 means cancel ran once and confirm never ran.
        assertEquals(10, calls.get());
        assertFalse(dialog.isShowing());
    }
}
