/*
 * Dialog subclass that adds only a constructor taking a Context.
 */
package com.mitanor.archiver.ui.dialog;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {
    public BaseDialog(Context context) {
        super(context);
    }
}
