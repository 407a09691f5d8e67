package com.mitanor.archiver.ui.callback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The default behaviour of {@link RequestCallback}: a body that is a JSON object goes to onSuccess,
 * one that isn't and an exception go to onFailure with code -1; the rest do nothing.
 */
public final class RequestCallbackDefaults {
    private RequestCallbackDefaults() {
    }

    public static void onResponse(RequestCallback callback, String data) {
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException | NullPointerException e) {
            callback.onFailure(-1, "Not a JSON object: " + data);
            return;
        }
        callback.onSuccess(json);
    }

    public static void onException(RequestCallback callback, Exception e) {
        callback.onFailure(-1, String.valueOf(e));
    }

    public static void onUploadStart(RequestCallback callback, String uploadFormat, int totalSize) {
    }

    public static void onContentLength(RequestCallback callback, long size) {
    }

    public static void onFinish(RequestCallback callback) {
    }

    public static void onCancel(RequestCallback callback) {
    }

    public static void onProgress(RequestCallback callback, int progress) {
    }

    public static void onComplete(RequestCallback callback) {
    }
}
