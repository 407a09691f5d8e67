/*
 * Listener for one request whose defaults let an implementer override only the result methods:
 * onResponse parses the body as a JSON object for onSuccess or onFailure, and onException becomes
 * onFailure with code -1. HttpRequest posts onStart first and onFinish last.
 */
package com.mitanor.archiver.ui.callback;

import org.json.JSONObject;

/**
 * Callbacks of one request. Each default hands over to {@link RequestCallbackDefaults}.
 */
public interface RequestCallback {
    default void onStart() {
    }

    /**
     * Overriding this skips the JSON parsing, so onSuccess and onFailure then get only what the
     * override passes on.
     */
    default void onResponse(String data) {
        RequestCallbackDefaults.onResponse(this, data);
    }

    default void onFailure(int code, String message) {
    }

    default void onSuccess(JSONObject response) {
    }

    default void onUploadStart(String uploadFormat, int totalSize) {
        RequestCallbackDefaults.onUploadStart(this, uploadFormat, totalSize);
    }

    default void onContentLength(long size) {
        RequestCallbackDefaults.onContentLength(this, size);
    }

    default void onFinish() {
        RequestCallbackDefaults.onFinish(this);
    }

    default void onCancel() {
        RequestCallbackDefaults.onCancel(this);
    }

    default void onException(Exception e) {
        RequestCallbackDefaults.onException(this, e);
    }

    default void onProgress(int progress) {
        RequestCallbackDefaults.onProgress(this, progress);
    }

    default void onComplete() {
        RequestCallbackDefaults.onComplete(this);
    }
}
