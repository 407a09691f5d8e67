/*
 * A single-button notice dialog built from layout files loaded by name. The constructor keeps the
 * activity, message and listener. onCreate inflates the layout, applies backgrounds and the
 * message, and makes the confirm button call the listener before closing. show resizes the window
 * from the display width and the current orientation.
 */
package com.mitanor.archiver.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitanor.archiver.ui.util.ResourceLoader;

public class ArchiveDialog extends Dialog {
    /**
     * The activity supplies ResourceLoader, the display used for sizing and the orientation.
     */
    private Activity activity;
    private String message;
    private OnConfirmListener listener;

    public ArchiveDialog(Activity activity, String message, OnConfirmListener listener) {
        super(activity);
        this.activity = activity;
        this.message = message;
        this.listener = listener;
    }

    /**
     * Static accessor the confirm handler uses to reach the listener.
     */
    public static OnConfirmListener getListener(ArchiveDialog dialog) {
        return dialog.listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background lets the rounded layout drawable decide the visible
        // shape.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View dialogContent = ResourceLoader.getInstance(activity).inflateLayout("bf_dialog_archive.xml");
        setContentView(dialogContent);
        TextView content = (TextView) ResourceLoader.getInstance(activity).findViewByName(dialogContent, "bf_dialog_content");
        TextView confirm = (TextView) ResourceLoader.getInstance(activity).findViewByName(dialogContent, "bf_dialog_confirm");

        RelativeLayout archiveDialogLayout = (RelativeLayout) ResourceLoader.getInstance(activity).findViewByName(dialogContent, "archive_dialog_layout");
        confirm.setBackground(ResourceLoader.getInstance(activity).loadDrawable("bf_dialog_btn_bg.xml"));
        archiveDialogLayout.setBackground(ResourceLoader.getInstance(activity).loadDrawable("bf_dialog_round_drawable.xml"));
        content.setText(message);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener(ArchiveDialog.this) != null) {
                    getListener(ArchiveDialog.this).onConfirm();
                }
                // Dismisses whether or not a listener is set.
                dismiss();
            }
        });
    }


    @Override
    public void show() {
        // Window attributes are changed after super.show(), which runs onCreate the first time and
        // attaches the window.
        super.show();
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Both dimensions come from the display width. A landscape width of 2000 px gives a
            // window 800 wide and 600 high. Orientations other than landscape and portrait keep
            // the default size.
            layoutParams.width = (int) (defaultDisplay.getWidth() * 0.4);
            layoutParams.height = (int) (defaultDisplay.getWidth() * 0.3);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // A portrait width of 1000 px gives a window 800 wide and 700 high.
            layoutParams.width = (int) (defaultDisplay.getWidth() * 0.8);
            layoutParams.height = (int) (defaultDisplay.getWidth() * 0.7);
        }
        getWindow().setAttributes(layoutParams);
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
