/*
 * Posts a reminder notification at most once per day, and only from 21:00 on. The day of the last
 * reminder is read from and written back to Settings, so later calls on the same day do nothing.
 */
package com.talmera.whatsdeleted;

import android.content.Context;

import com.talmera.whatsdeleted.util.BackgroundNotifications;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DailyNotification {

    public static void CheckAndShowDailyNotification(Context context) {
        Settings settings = new Settings();
        settings.Initialize(context);
        Date date = new Date();
        // The day of month (1 to 31) is the value compared with the stored last-notified day.
        int day = Integer.parseInt(new SimpleDateFormat("dd").format(date));
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Notify at most once per day, from 21:00 on
        if ((settings.getLastNotifiedDate() != day) && hour >= 21) {
            BackgroundNotifications.generateBackgroundNotification(context, null, "Check today's chat messages", true);
            settings.setLastNotifiedDate(day, System.currentTimeMillis());
            settings.SaveSettings();
        }
    }

}
