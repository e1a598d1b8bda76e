/*
 * Date arithmetic for local-time day boundaries.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * Local midnight of the day that lies days before today.
     */
    public static Date getZeroDateDaysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        // add rolls over month and year ends; 0 gives today's midnight, and a negative count a
        // future day.
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
