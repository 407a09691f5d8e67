/*
 * Callback contract reporting start, error message, percent progress and finish.
 */
package com.mitanor.archiver.ui;

public interface StatusListener {
    void onStart();

    void onError(String msg);

    void onProgress(int percent);

    void onFinish();
}
