/*
 * Agreeing to the privacy text writes a marker file and calls PrivacyChecker.checkAuthentication.
 * A valid ID number writes the birth time in seconds to a second file and calls that check again.
 * Each step thus hands control back to PrivacyChecker, which decides what comes next.
 */
package com.mitanor.archiver.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.mitanor.archiver.ui.activity.PrivacyChecker;
import com.mitanor.archiver.ui.dialog.ArchiveDialog;
import com.mitanor.archiver.ui.dialog.UpdateDialog;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The privacy agreement and real-name dialogs of PrivacyChecker's flow.
 */
public class DialogHelper {
    public static void showPrivacyAgreement(Activity activity, String privacyUrl, String appName) {
        new UpdateDialog(activity, appName + " Privacy Agreement",
                "Please read and agree to the privacy agreement: " + privacyUrl, "Disagree", "Agree",
                new UpdateDialog.UpdateListener() {
                    @Override
                    public void onConfirm() {
                        try {
                            // A failed write is only logged, and the authentication check still
                            // runs.
                            FileUtils.writeFile(activity, "/mitanor_privacy_agreement.t", "true");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        PrivacyChecker.checkAuthentication(activity);
                    }

                    @Override
                    public void cancel() {
                    }
                }).show();
    }

    /**
     * Age 0 means no known birth date: the real-name dialog asks for the ID number. An age of 1 to
     * 17 tells the player they are under 18.
     */
    public static void showAuthentication(Activity activity, int age) {
        // A negative age also falls through to the ID dialog.
        if (age > 0) {
            new ArchiveDialog(activity, "You are under 18. Play time is limited for minors.", null).show();
            return;
        }
        ResourceLoader loader = ResourceLoader.getInstance(activity);
        View view = loader.inflateLayout("bf_dialog_authentication.xml");
        view.setBackground(loader.loadDrawable("bf_dialog_round_drawable.xml"));
        EditText idNumber = (EditText) loader.findViewByName(view, "auth_id_number");
        Dialog dialog = new Dialog(activity);
        // No title bar, so the inflated layout fills the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        loader.findViewByName(view, "auth_confirm").setOnClickListener(v -> {
            // Only the length and the eight birth-date digits are checked; the other characters
            // are not.
            Date birth = parseBirthDate(idNumber.getText().toString().trim());
            if (birth == null) {
                idNumber.setError("Enter a valid 18-character ID number");
                return;
            }
            try {
                // Stored in seconds, truncated; e.g. 1500000123456 ms becomes 1500000123.
                FileUtils.writeFile(activity, "/mitanor_authentication.t", String.valueOf(birth.getTime() / 1000));
            } catch (IOException e) {
                // The dialog stays open and shows the I/O error on the field.
                idNumber.setError(e.getMessage());
                return;
            }
            dialog.dismiss();
            PrivacyChecker.checkAuthentication(activity);
        });
        dialog.show();
    }

    /**
     * The birth date held in characters 7 to 14 (yyyyMMdd) of an 18-character ID number, or null.
     */
    private static Date parseBirthDate(String idNumber) {
        // Any other length is rejected first, so substring(6, 14) cannot go out of range.
        if (idNumber.length() != 18 || !idNumber.substring(6, 14).matches("[0-9]{8}")) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Strict parsing rejects month 13, day 32 or the 30th of February instead of rolling them
        // into the next month.
        format.setLenient(false);
        try {
            return format.parse(idNumber.substring(6, 14));
        } catch (ParseException e) {
            return null;
        }
    }
}
