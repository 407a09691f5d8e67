/*
 * Callback contract for a task's start, failure text, progress and finish.
 */
package com.mitanor.archiver.ui;

public interface ProgressListener {
    void onStart();

    void onFail(final String error);

    void onProgress(int progress);

    void onFinish();
}
