/*
 * Dates records by day of year in the default time zone; the year is not kept.
 */
package com.altavel.adsdk.info;

import java.util.Calendar;

public class DeviceInfo {
    /**
     * Today's day of the year (1 to 366).
     */
    public static int getToday() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }
}
