package com.mitanor.archiver.ui.floating;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.mitanor.archiver.ui.util.ResourceLoader;

/**
 * A small floating button over one activity's window. A tap calls the OnFloatClickListener; the
 * menu's hide entry calls the OnHideListener through {@link #requestHide()}.
 */
public class FloatingWindow {
    /** Where the button stands; the float menu opens at the same place. */
    public static final int GRAVITY = Gravity.START | Gravity.CENTER_VERTICAL;

    private final Activity activity;
    private final PopupWindow window;
    private boolean popupShowing;
    private OnFloatClickListener onFloatClickListener;
    private OnHideListener onHideListener;

    public interface OnFloatClickListener {
        void onFloatClick();
    }

    public interface OnHideListener {
        void onHide();
    }

    public FloatingWindow(Activity activity) {
        this.activity = activity;
        View button = ResourceLoader.getInstance(activity).inflateLayout("bf_floating_button.xml");
        window = new PopupWindow(button, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        button.setOnClickListener(v -> {
            if (onFloatClickListener != null) {
                onFloatClickListener.onFloatClick();
            }
        });
    }

    /**
     * Shows the button unless it is showing or the menu is open. Before the activity's window is
     * attached, the decor view runs this again once it is.
     */
    public void showIfNeeded() {
        if (window.isShowing() || popupShowing || activity.isFinishing()) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        if (decor.getWindowToken() == null) {
            decor.post(this::showIfNeeded);
            return;
        }
        window.showAtLocation(decor, GRAVITY, 0, 0);
    }

    public void dismiss() {
        window.dismiss();
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public boolean isPopupShowing() {
        return popupShowing;
    }

    public void setPopupShowing(boolean popupShowing) {
        this.popupShowing = popupShowing;
    }

    public View getContentView() {
        return window.getContentView();
    }

    public void setOnFloatClickListener(OnFloatClickListener listener) {
        onFloatClickListener = listener;
    }

    public void setOnHideListener(OnHideListener listener) {
        onHideListener = listener;
    }

    public void requestHide() {
        if (onHideListener != null) {
            onHideListener.onHide();
        }
    }
}
