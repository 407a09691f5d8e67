package com.mitanor.archiver.ui.popup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mitanor.archiver.ui.activity.ActivityStackManager;
import com.mitanor.archiver.ui.floating.FloatingWindow;
import com.mitanor.archiver.ui.util.ResourceLoader;

/**
 * The float menu: a header with the app key and plug-in version, and a Hide entry that closes the
 * menu and asks the floating window to hide. Touching outside closes it.
 */
public class FloatMenuPopup extends PopupWindow {
    private final Activity activity;

    public FloatMenuPopup(Activity activity, FloatingWindow floatingWindow, String appKey) {
        super(ResourceLoader.getInstance(activity).inflateLayout("bf_float_menu.xml"),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        ResourceLoader loader = ResourceLoader.getInstance(activity);
        View menu = getContentView();
        setBackgroundDrawable(loader.loadDrawable("bf_dialog_round_drawable.xml"));
        setOutsideTouchable(true);
        ((TextView) loader.findViewByName(menu, "menu_header")).setText(
                appKey + "  v" + ActivityStackManager.getInstance().getVersion());
        loader.findViewByName(menu, "menu_hide").setOnClickListener(v -> {
            dismiss();
            floatingWindow.requestHide();
        });
    }

    public void showPopup() {
        showAtLocation(activity.getWindow().getDecorView(), FloatingWindow.GRAVITY, 0, 0);
    }
}
