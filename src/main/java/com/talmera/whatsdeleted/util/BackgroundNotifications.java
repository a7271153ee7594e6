package com.talmera.whatsdeleted.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.talmera.whatsdeleted.MainActivity;
import com.talmera.whatsdeleted.R;

/**
 * The notification ID equals the channel ID. 100 is the ongoing background notice, 101 the pop
 * notice and 102 the delete alert. A new post replaces any earlier one with the same ID, and every
 * failure is swallowed, so callers never learn whether a post worked.
 */
public class BackgroundNotifications {
    public static void generateBackgroundNotification(Context context, String title, String message, boolean popNotification) {
        int channelID=100;
        try {
            Intent intent = new Intent(context, MainActivity.class);
            // Pop notices get their own ID, and their extras tell MainActivity the origin and the
            // time when opened. Only the background notice (100) is ongoing, so it cannot be
            // swiped away.
            if (popNotification) {
                channelID=101;
                intent.putExtra("origin","1");
                intent.putExtra("date", System.currentTimeMillis());
            }
            PendingIntent contentIntent;
            // From Android S on, a PendingIntent must state its mutability. The current time cast
            // to int serves as a request code, so each call gets its own PendingIntent rather than
            // reusing an earlier one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_MUTABLE);
            } else {
                contentIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // A null title falls back to the app name. A null message is passed through.
            if (title == null)
                title = context.getResources().getString(R.string.app_name);

            // Display the notification
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;
            // From O on, a notification needs a channel. Recreating a channel with an existing ID
            // keeps the settings it was first created with, so IMPORTANCE_LOW here cannot later be
            // raised through this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setColor(Color.WHITE)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(false)
                        .setChannelId(""+channelID)
                        .setOnlyAlertOnce(true)
                        .setSound(null)
                        .setOngoing(!popNotification)
                        .getNotification();
                notificationManager.createNotificationChannel(new NotificationChannel(""+channelID, context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            } else {
                // setColor exists only from Lollipop on, so older releases build the notice
                // without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setColor(Color.WHITE)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(false)
                            .setSound(null)
                            .setOngoing(!popNotification)
                            .setOnlyAlertOnce(true)
                            .getNotification();
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(false)
                            .setSound(null)
                            .setOngoing(!popNotification)
                            .setOnlyAlertOnce(true)
                            .getNotification();
                }
            }
            notificationManager.notify(channelID, notification);
        } catch (Exception e) {
            // Notification errors are ignored
        }
    }

    /**
     * Posts a dismissible alert under its own ID 102, so it does not replace the background or pop
     * notice.
     */
    public static void generateDeleteAlert(Context context, String title, String message) {
        try {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("origin","1");
            intent.putExtra("date", System.currentTimeMillis());
            PendingIntent contentIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_MUTABLE);
            } else {
                // Before S, the intent can be sent only once.
                contentIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
            }

            if (title == null)
                title = context.getResources().getString(R.string.app_name);

            // Display the notification
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;
            int channelID = 102;
            // setPriority governs prominence only before O. From O on, the high-importance channel
            // decides it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setColor(Color.WHITE)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(false)
                        .setChannelId(""+channelID)
                        .setOnlyAlertOnce(true)
                        .setSound(null)
                        .setOngoing(false)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                        .getNotification();
                notificationManager.createNotificationChannel(new NotificationChannel(""+channelID, context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setColor(Color.WHITE)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(false)
                            .setSound(null)
                            .setOngoing(false)
                            .setOnlyAlertOnce(true)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .getNotification();
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(false)
                            .setSound(null)
                            .setOngoing(false)
                            .setOnlyAlertOnce(true)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .getNotification();
                }
            }
            notificationManager.notify(channelID, notification);
        } catch (Exception e) {
            // Notification errors are ignored
        }

    }

    /**
     * Cancels only ID 100, so pop notices and delete alerts remain.
     */
    public static void cancelBackgroundNotification(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(100);
        } catch (Exception e) {
            // Notification errors are ignored
        }
    }

    /**
     * Removes every notification this app has posted, including delete alerts.
     */
    public static void clearAllNotification(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception e) {
            // Notification errors are ignored
        }
    }
}
