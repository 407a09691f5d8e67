/*
 * Whole years of age from a birth time, by the device's default calendar and time zone.
 */
package com.mitanor.archiver.ui.util;

import java.util.Calendar;

public class AgeUtils {
    /**
     * Full years from the birth time (milliseconds) to now.
     */
    public static int getAge(long birthMillis) {
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(birthMillis);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        // The birthday is not reached yet this year, either an earlier month or the same month
        // with an earlier day, so one year comes off.
        if (month < 0 || (month == 0 && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }
}
