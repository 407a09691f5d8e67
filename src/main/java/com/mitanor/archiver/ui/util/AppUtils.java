package com.mitanor.archiver.ui.util;

import android.app.Application;

public class AppUtils {
    /**
     * The process's Application, read from ActivityThread by reflection; null when that fails.
     */
    public static Application getApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object current = activityThread.getMethod("currentActivityThread").invoke(null);
            return (Application) activityThread.getMethod("getApplication").invoke(current);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
