/*
 * Sends the current plug-in version as a query parameter to the version URL. When the JSON answer
 * names a higher version, it shows an UpdateDialog on the top activity, and confirming opens
 * download_url through ACTION_VIEW. Only onSuccess is overridden, so a non-JSON body or an error
 * ends in the empty default onFailure.
 */
package com.mitanor.archiver.ui.version;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mitanor.archiver.ui.activity.ActivityStackManager;
import com.mitanor.archiver.ui.callback.RequestCallback;
import com.mitanor.archiver.ui.dialog.UpdateDialog;
import com.mitanor.archiver.ui.net.ApiConfig;
import com.mitanor.archiver.ui.net.HttpRequest;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks the server for the latest plug-in version and offers the update on the top activity when
 * it is newer. A forced update shows no cancel button.
 */
public class VersionChecker {
    public static void check(int pluginVersion) {
        HashMap<String, String> params = new HashMap<>();
        params.put("version", String.valueOf(pluginVersion));
        HttpRequest.get(params, ApiConfig.PLUGIN_VERSION_URL, new RequestCallback() {
            @Override
            public void onSuccess(JSONObject latest) {
                // Read on the main looper when the answer arrives, so the dialog goes to whichever
                // activity is on top then, not when the check began.
                Activity activity = ActivityStackManager.getInstance().getTopActivity();
                // A missing version reads as 0 and never offers an update; e.g. server 5 against
                // plug-in 4 shows it.
                if (latest.optInt("version") <= pluginVersion || activity == null || activity.isFinishing()) {
                    return;
                }
                String downloadUrl = latest.optString("download_url");
                new UpdateDialog(activity, latest.optString("title"), latest.optString("content"),
                        latest.optBoolean("force") ? "" : "Later", "Update", new UpdateDialog.UpdateListener() {
                    @Override
                    public void onConfirm() {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                    }

                    @Override
                    public void cancel() {
                    }
                }).show();
            }
        });
    }
}
