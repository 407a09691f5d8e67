/*
 * Final utility class with one static method, which takes an update-dialog listener.
 */
package com.mitanor.archiver.ui.dialog;

public final class DialogUtils {

    public static void bindListener(UpdateDialog.UpdateListener listener) {


    }
}
