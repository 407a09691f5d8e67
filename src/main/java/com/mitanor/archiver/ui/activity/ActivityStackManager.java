/*
 * Tracks live activities in a stack through lifecycle callbacks, so callers can fetch the most
 * recently created activity that is still alive. getInstance lazily builds the single instance.
 * Tracking starts only once register is called and AppUtils returns an Application. The same
 * object holds a plugin version, and setPluginVersion schedules a delayed version check with it.
 */
package com.mitanor.archiver.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.mitanor.archiver.ui.util.AppUtils;
import com.mitanor.archiver.ui.version.VersionChecker;

import java.util.Stack;

public class ActivityStackManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "mitanorPlugin";
    /*插件版本号*/
    private int pluginVersion = 66217;
    /**
     * Stays null until the first push, so every reader checks for null first.
     */
    private Stack<Activity> activities;
    private static ActivityStackManager instance;

    public static int getPluginVersion(ActivityStackManager manager) {
        return manager.pluginVersion;
    }

    /**
     * The instance is created on the first call and reused after that.
     */
    public static ActivityStackManager getInstance() {
        if (instance == null) {
            instance = new ActivityStackManager();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        if (activities == null) {
            activities = new Stack<>();
        }
        // search returns -1 when the activity is absent, so each activity is pushed at most once.
        if (activities.search(activity) == -1) {
            activities.push(activity);
        }
    }

    public int getVersion() {
        return pluginVersion;
    }

    /**
     * Returns the latest created activity still present, not the one in front. For example, if A
     * and then B are created and B is destroyed, A is returned. A paused or stopped activity still
     * counts.
     */
    public Activity getTopActivity() {
        if (activities != null && activities.size() > 0) {
            return activities.peek();
        }
        return null; // 若栈为空，则返回 null
    }

    public void register() {
        Application app = AppUtils.getApplication();

        // With no Application available, nothing is registered and the stack stays empty.
        if (app == null) return;
        app.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Removes by equality from any position; an activity not in the stack leaves it unchanged.
     */
    public void popActivity(Activity activity) {
        if (activities != null && activities.size() > 0) {
            activities.remove(activity);
        }
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
        pushActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        popActivity(activity);
    }

    public void setPluginVersion(int version) {
        pluginVersion = version;
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. The version is read when the Runnable runs 2000 ms later, so a second call
        // within that time makes the first check use the newer value as well.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                VersionChecker.check(getPluginVersion(ActivityStackManager.this));
            }
        }, 2000);
    }
}
