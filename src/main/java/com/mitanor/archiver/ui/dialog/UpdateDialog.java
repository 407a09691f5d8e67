/*
 * A two-button dialog with a title, scrolling content and customizable button labels, built from
 * layout files loaded by name. The constructor stores the texts and listener. onCreate looks up
 * the views, fills them, hides the cancel button and its divider when the cancel text is empty,
 * and wires both buttons to the listener. show sizes the window the same way ArchiveDialog does,
 * from the display width and orientation.
 */
package com.mitanor.archiver.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitanor.archiver.ui.util.ResourceLoader;

public class UpdateDialog extends Dialog {
    private Activity activity;
    private String title, content;
    private String cancelText, confirmText;
    /**
     * Both button handlers go through this listener. If it is null, neither button closes the
     * dialog.
     */
    private UpdateListener listener;

    public interface UpdateListener {
        void onConfirm();

        void cancel();
    }

    /**
     * Static accessor used by the button handlers.
     */
    public static UpdateListener getListener(UpdateDialog dialog) {
        return dialog.listener;
    }

    public UpdateDialog(Activity activity, String title, String content, String cancelText, String confirmText, UpdateListener listener) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.content = content;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Views are looked up on the inflated view itself, so doing it before setContentView
        // works.
        View dialogView = ResourceLoader.getInstance(activity).inflateLayout("bf_updata_dialog_default.xml");
        RelativeLayout dialogLayout = (RelativeLayout) ResourceLoader.getInstance(activity).findViewByName(dialogView, "dialog_layout");
        TextView dialogContent = (TextView) ResourceLoader.getInstance(activity).findViewByName(dialogView, "dialog_content");
        TextView dialogTitle = (TextView) ResourceLoader.getInstance(activity).findViewByName(dialogView, "title");
        View btnDivider = ResourceLoader.getInstance(activity).findViewByName(dialogView, "btnDivider");
        TextView cancelBtn = (TextView) ResourceLoader.getInstance(activity).findViewByName(dialogView, "cancel");
        TextView confirmBtn = (TextView) ResourceLoader.getInstance(activity).findViewByName(dialogView, "confirm");
        setContentView(dialogView);
        // Makes long content scroll inside its TextView instead of growing the dialog.
        dialogContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        dialogTitle.setText(title);
        cancelBtn.setText(cancelText);
        // 如果取消按钮文本为空，把隐藏掉
        if (TextUtils.isEmpty(cancelText)) {
            cancelBtn.setVisibility(View.GONE);
            btnDivider.setVisibility(View.GONE);
        }
        confirmBtn.setText(confirmText);
        dialogContent.setText(content);
        dialogLayout.setBackground(ResourceLoader.getInstance(activity).loadDrawable("bf_dialog_round_drawable.xml"));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener(UpdateDialog.this) != null) {
                    // dismiss sits inside the null check, so with no listener a tap leaves the
                    // dialog open.
                    getListener(UpdateDialog.this).cancel();
                    dismiss();
                }
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener(UpdateDialog.this) != null) {
                    // Same as cancel: the dialog closes only when a listener is present, after
                    // onConfirm returns.
                    getListener(UpdateDialog.this).onConfirm();
                    dismiss();
                }

            }
        });

    }

    @Override
    public void show() {
        // super.show() runs onCreate on first display, then the attributes are adjusted.
        super.show();
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.width = (int) (defaultDisplay.getWidth() * 0.4);
            layoutParams.height = (int) (defaultDisplay.getWidth() * 0.3);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // A portrait display 1080 px wide gives a window 864 wide and 756 high. Height is a
            // share of width, not of screen height.
            layoutParams.width = (int) (defaultDisplay.getWidth() * 0.8);
            layoutParams.height = (int) (defaultDisplay.getWidth() * 0.7);
        }
        getWindow().setAttributes(layoutParams);
    }

}
