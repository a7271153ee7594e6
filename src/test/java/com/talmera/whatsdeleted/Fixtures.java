/*
 * Static helpers that every test class imports to seed Robolectric's package manager and the app's
 * own stores, and to read them back. Each writer or reader builds a new Settings or
 * NotificationDatabase and calls Initialize; writers then call SaveSettings once. As a result,
 * data reaches screens and other helpers only through what was saved. Each record carries both its
 * millisecond time and that time formatted as a string.
 */
package com.talmera.whatsdeleted;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.talmera.whatsdeleted.notification.NotificationData;
import com.talmera.whatsdeleted.notification.NotificationDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Shared set-up for the tests: installed apps, the enabled list, stored records and posts. */
final class Fixtures {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. The leading 24L keeps the product
     * in long arithmetic.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    private Fixtures() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a non-system app with the given label and an icon. */
    static void install(String packageName, CharSequence label) {
        install(packageName, label, 0);
    }

    /**
     * The flags are copied into ApplicationInfo.flags so callers can mark system or updated-system
     * apps. Every install also sets a solid green icon, so screens that load app icons find one.
     */
    static void install(String packageName, CharSequence label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GREEN));
    }

    /**
     * Adds each package to the enabled list and saves once after the loop. With no arguments it
     * only saves again.
     */
    static void enable(String... packageNames) {
        Settings settings = new Settings();
        settings.Initialize(app());
        for (String packageName : packageNames) {
            settings.addEnabledApp(packageName);
        }
        settings.SaveSettings();
    }

    /**
     * The time string uses the pattern dd-MM-yyyy-HH-mm:ss through utils.getDate. Fields not set
     * here, such as fav and deleted, keep their defaults.
     */
    static NotificationData record(String appName, String packageName, String title, String text, long timeInMS) {
        NotificationData data = new NotificationData();
        data.appName = appName;
        data.packageName = packageName;
        data.title = title;
        data.text = text;
        data.timeInMS = timeInMS;
        data.time = utils.getDate(timeInMS, "dd-MM-yyyy-HH-mm:ss");
        return data;
    }

    /** Appends the records, oldest first, as the app stores them. */
    static void store(NotificationData... records) {
        // Uses the same two false Initialize flags as stored(). Records are added in argument
        // order, with a single save after the loop.
        NotificationDatabase db = new NotificationDatabase();
        db.Initialize(app(), false, false);
        for (NotificationData record : records) {
            db.addData(record);
        }
        db.SaveSettings();
    }

    /** Appends count records from Bob, texts m0, m1, ..., one millisecond apart from firstTime. */
    static void storeNumbered(int count, long firstTime) {
        // For example, storeNumbered(3, 1000) stores m0, m1 and m2 at 1000, 1001 and 1002 ms.
        NotificationData[] records = new NotificationData[count];
        for (int i = 0; i < count; i++) {
            records[i] = record("WhatsApp", "com.whatsapp", "Bob", "m" + i, firstTime + i);
        }
        store(records);
    }

    /**
     * Reads back through a new database, initialised with the same flags that store() writes with.
     */
    static List<NotificationData> stored() {
        NotificationDatabase db = new NotificationDatabase();
        db.Initialize(app(), false, false);
        return db.getAllData();
    }

    /**
     * Builds a notification with the title and text extras. It is wrapped with id 1, no tag, uid
     * and pid 0, the current user's handle, and a post time equal to when.
     */
    static StatusBarNotification post(String packageName, String title, String text, long when) {
        Notification notification = new Notification();
        notification.when = when;
        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification, Process.myUserHandle(), null, when);
    }
}
