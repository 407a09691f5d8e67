/*
 * Shows a floating window on each activity created after registration and lets the user open a
 * menu from it or hide it. The constructor tries to reach the process Application through
 * reflection on the ActivityThread class and falls back to the given Application. It then
 * registers itself for lifecycle callbacks. onActivityCreated makes a FloatingWindow per activity,
 * onActivityResumed wires its click and hide listeners and asks it to show, and
 * onActivityDestroyed dismisses and drops it. One allowShow flag is shared by every activity, so
 * clearing it stops the windows from showing again on any later resume.
 */
package com.mitanor.archiver.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mitanor.archiver.ui.floating.FloatingWindow;
import com.mitanor.archiver.ui.popup.FloatMenuPopup;
import com.mitanor.archiver.ui.util.DensityUtils;
import com.mitanor.archiver.ui.util.ResourceLoader;

import java.lang.reflect.Method;
import java.util.HashMap;

public class HiddenDialogTracker implements Application.ActivityLifecycleCallbacks {
    private String appKey;
    /**
     * Starts true. It is cleared by the hide button or by destroying any tracked activity, and
     * only setAllowShow sets it back.
     */
    private boolean allowShow = true;
    /**
     * Keyed by Activity.hashCode(). An entry is added on create and removed on destroy, so only
     * activities created after registration ever get a window.
     */
    private HashMap<Integer, FloatingWindow> floatingWindows;
    /**
     * The application context, used only by getScreenHeight to reach the window service.
     */
    private Context context;

    public HiddenDialogTracker(Application application, String appKey) {
        this.appKey = appKey;
        this.context = application.getApplicationContext();

        this.floatingWindows = new HashMap<>();
        // Keeps the passed Application as the fallback if any reflective step below throws.
        Application app = application;
        try {//通过反射获取当前进程的Application，失败时沿用传入的application
            @SuppressLint("PrivateApi") Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method getApplicationMethod = activityThreadClass.getMethod("getApplication");
            Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
            // The null receiver works because currentActivityThread is static. Its result is the
            // receiver for getApplication.
            Object currentActivityThread = currentActivityThreadMethod.invoke(null);
            app = (Application) getApplicationMethod.invoke(currentActivityThread);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Callbacks fire only for lifecycle events after this call, so activities already alive
        // get no FloatingWindow and are skipped on resume.
        app.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // A hashCode that matches a live entry replaces that activity's window in the map.
        floatingWindows.put(activity.hashCode(), new FloatingWindow(activity));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        int hashCode = activity.hashCode();
        if (floatingWindows.containsKey(hashCode)) {
            FloatingWindow floatingWindow = floatingWindows.get(hashCode);
            if (floatingWindow != null) {
                // The shared flag is cleared before dismissing, so resumes of other activities
                // stop showing their windows until setAllowShow(true) is called.
                allowShow = false;
                floatingWindow.dismiss();
            }
        }
        // Runs even when no entry exists; HashMap.remove is then a no-op.
        floatingWindows.remove(hashCode);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Activity 恢复时，显示悬浮对话框
        int hashCode = activity.hashCode();

        if (floatingWindows.containsKey(hashCode)) {
            FloatingWindow floatingWindow = floatingWindows.get(hashCode);

            if (floatingWindow == null) return;
            // Once any hide or destroy has cleared the flag, listeners are not rebound and nothing
            // is shown.
            if (!allowShow) return;


            // The listeners are rebound only while the menu popup is closed, so a resume during an
            // open menu leaves the current listeners in place.
            if (!floatingWindow.isPopupShowing()) {
                floatingWindow.setOnFloatClickListener(new FloatingWindow.OnFloatClickListener() {
                    @Override
                    public void onFloatClick() {
                        // A new popup is built on each click and given this tracker's app key.
                        FloatMenuPopup popupWindow = new FloatMenuPopup(activity, floatingWindow, getAppKey(HiddenDialogTracker.this));
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                floatingWindow.setPopupShowing(false);
                                floatingWindow.showIfNeeded();//判断是否需要弹出弹窗
                            }
                        });
                        // The order matters: the floating window is dismissed, the popup flag is
                        // set, then the popup opens. Its dismiss listener clears the flag and
                        // calls showIfNeeded to bring the window back.
                        floatingWindow.dismiss();//销毁窗口分离
                        floatingWindow.setPopupShowing(true);
                        popupWindow.showPopup();

                    }
                });
                floatingWindow.setOnHideListener(new FloatingWindow.OnHideListener() {
                    @Override
                    public void onHide() {
                        // The layout and views are found by file and view name through
                        // ResourceLoader. The casts assume those names resolve to a LinearLayout
                        // and TextViews.
                        View dialogHiddenView = ResourceLoader.getInstance(activity).inflateLayout("bf_dialog_hidden_floating.xml");
                        LinearLayout linearLayout = (LinearLayout) ResourceLoader.getInstance(activity).findViewByName(dialogHiddenView, "dialog_ll");
                        TextView btnCancel = (TextView) ResourceLoader.getInstance(activity).findViewByName(dialogHiddenView, "hd_btn_cancel");
                        TextView btnHidden = (TextView) ResourceLoader.getInstance(activity).findViewByName(dialogHiddenView, "hd_btn_hidden");
                        linearLayout.setBackground(ResourceLoader.getInstance(activity).loadDrawable("bf_dialog_round_drawable.xml"));

                        final Dialog dialogHidden = new Dialog(activity);
                        dialogHidden.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogHidden.setContentView(dialogHiddenView);
                        dialogHidden.setCanceledOnTouchOutside(true);
                        Window hWindow = dialogHidden.getWindow();

                        // The window can be null, so the size and gravity are applied only when it
                        // exists. The transparent background lets the rounded drawable on
                        // dialog_ll show.
                        if (hWindow != null) {
                            hWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            WindowManager.LayoutParams layoutParams = hWindow.getAttributes();
                            // The fixed 280 dp width goes through DensityUtils so it scales with
                            // screen density.
                            layoutParams.width = DensityUtils.dp2px(activity, 280.0F);
                            layoutParams.gravity = Gravity.CENTER;
                            hWindow.setAttributes(layoutParams);
                        }

                        btnHidden.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                floatingWindow.dismiss();
                                // Hiding is shared: besides this window, every activity's window
                                // stays hidden on later resumes.
                                allowShow = false;
                                dialogHidden.dismiss();
                            }
                        });
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancel only closes the dialog and leaves the floating window and
                                // the flag alone.
                                dialogHidden.dismiss();
                            }
                        });
                        dialogHidden.show();//显示自定义弹窗
                    }
                });
                // Called after both listeners are set, so a window that appears already responds
                // to clicks and hide requests.
                floatingWindow.showIfNeeded();//当前窗口获取到焦点要进行弹窗判断
            }
        }
    }

    /**
     * Height in pixels of the default display, read through the application context rather than an
     * activity.
     */
    private int getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Static access to the shared flag; returns the same value it was given.
     */
    public static boolean setAllowShow(HiddenDialogTracker tracker, boolean state) {
        tracker.allowShow = state;
        return state;
    }

    /**
     * Static accessor used by the click listener to pass the app key into the popup.
     */
    public static String getAppKey(HiddenDialogTracker tracker) {
        return tracker.appKey;
    }

}
