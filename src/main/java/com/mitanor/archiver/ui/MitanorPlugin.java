package com.mitanor.archiver.ui;

import android.app.Application;

import com.mitanor.archiver.ui.activity.ActivityStackManager;
import com.mitanor.archiver.ui.activity.PrivacyChecker;

/**
 * The plug-in's start. A host calls {@link #init} from its Application.onCreate, on the main thread.
 */
public final class MitanorPlugin {
    private MitanorPlugin() {
    }

    public static void init(Application application, String appKey) {
        ActivityStackManager manager = ActivityStackManager.getInstance();
        manager.register();
        new HiddenDialogTracker(application, appKey);
        // The built-in version; the update check runs 2 s later.
        manager.setPluginVersion(manager.getVersion());
        PrivacyChecker.fetchCountry();
    }
}
