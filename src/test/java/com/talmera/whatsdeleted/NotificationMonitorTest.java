/*
 * Calls NotificationMonitor.onNotificationPosted directly with posts built by Fixtures.post. Each
 * test checks what reaches storage and which notifications the service raises on the shadowed
 * NotificationManager. setUp installs and enables one chat package before the service is created.
 * Some tests install a second package that is not enabled, to reach the other branch. Ids 102 and
 * 101 are read back as the deletion alert and the daily reminder. Some tests shift the default
 * time zone, so the zone is saved in a field and restored after each test.
 */
package com.talmera.whatsdeleted;

import static com.talmera.whatsdeleted.Fixtures.app;
import static com.talmera.whatsdeleted.Fixtures.enable;
import static com.talmera.whatsdeleted.Fixtures.install;
import static com.talmera.whatsdeleted.Fixtures.post;
import static com.talmera.whatsdeleted.Fixtures.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;

import androidx.recyclerview.widget.RecyclerView;

import com.talmera.whatsdeleted.notification.NotificationData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationMonitorTest {
    /**
     * Captured when the test object is built, before any test moves the zone. Without restoring
     * it, later tests in the same JVM would run in the shifted zone.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private NotificationMonitor mMonitor;
    private NotificationManager mNotificationManager;

    @Before
    public void setUp() {
        // Install and enable run before setupService, so the service starts with this package
        // already enabled.
        install("com.whatsapp", "WhatsApp");
        enable("com.whatsapp");
        mMonitor = Robolectric.setupService(NotificationMonitor.class);
        mNotificationManager = app().getSystemService(NotificationManager.class);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void storesAChatNotificationOfAnEnabledApp() {
        // The title "Alice (2 messages):" is stored as "Alice": the message-count suffix and the
        // colon are cut from the sender.
        mMonitor.onNotificationPosted(post("com.whatsapp", "Alice (2 messages):", "Hello", 1000));

        List<NotificationData> stored = stored();
        assertEquals(1, stored.size());
        NotificationData record = stored.get(0);
        assertEquals("WhatsApp", record.appName);
        assertEquals("com.whatsapp", record.packageName);
        assertEquals("Alice", record.title);
        assertEquals("Hello", record.text);
        assertEquals(1000, record.timeInMS);
        // The processing notice was posted on its channel, then cancelled.
        assertNotNull(mNotificationManager.getNotificationChannel("100"));
        assertEquals(0, shadowOf(mNotificationManager).size());

        // A styled title is read as text too.
        StatusBarNotification styled = post("com.whatsapp", "", "Hi", 2000);
        styled.getNotification().extras.putCharSequence(Notification.EXTRA_TITLE, new SpannableString("Carol"));
        mMonitor.onNotificationPosted(styled);
        // The styled post is the second record stored, so it sits at index 1.
        assertEquals("Carol", stored().get(1).title);
    }

    @Test
    public void skipsPostsThatCarryNoSingleMessage() {
        install("com.other", "Other");
        // Each post is skipped for its own reason: the package is not enabled, the title is empty,
        // the text is empty, the title equals the app name, the title is a backup notice, the text
        // is a message count, and finally the reading preference is off. Times rise from 1000 to
        // 1006, so none of these posts is dropped for being older.
        mMonitor.onNotificationPosted(post("com.other", "Bob", "Not an enabled app", 1000));
        mMonitor.onNotificationPosted(post("com.whatsapp", "", "No title", 1001));
        mMonitor.onNotificationPosted(post("com.whatsapp", "Bob", "", 1002));
        mMonitor.onNotificationPosted(post("com.whatsapp", "WhatsApp", "Summary", 1003));
        mMonitor.onNotificationPosted(post("com.whatsapp", "Backup in progress", "50%", 1004));
        mMonitor.onNotificationPosted(post("com.whatsapp", "Bob", "3 new messages", 1005));
        // commit writes synchronously, so the preference is already off when the next post is
        // handled.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("enable_reading_chat_messages", false).commit();
        mMonitor.onNotificationPosted(post("com.whatsapp", "Bob", "Reading switched off", 1006));

        assertTrue(stored().isEmpty());
    }

    @Test
    public void skipsPostsNotNewerThanTheLastOneAndRepeats() {
        mMonitor.onNotificationPosted(post("com.whatsapp", "Bob", "First", 2000));
        // Times run 2000, 2000, 1500, 3000, 4000. The same-time post and the older post fail the
        // must-be-newer rule. "First" at 3000 is newer but repeats text already stored, so it is
        // dropped too, which leaves two records.
        mMonitor.onNotificationPosted(post("com.whatsapp", "Bob", "Same time", 2000));
        mMonitor.onNotificationPosted(post("com.whatsapp", "Bob", "Older", 1500));
        mMonitor.onNotificationPosted(post("com.whatsapp", "Bob", "First", 3000));
        mMonitor.onNotificationPosted(post("com.whatsapp", "Bob", "Second", 4000));

        List<NotificationData> stored = stored();
        assertEquals(2, stored.size());
        assertEquals("First", stored.get(0).text);
        assertEquals("Second", stored.get(1).text);
    }

    @Test
    public void tellsAnOpenHistoryScreenToReload() {
        ActivityController<HistoryActivityRecycled> history = Robolectric.buildActivity(HistoryActivityRecycled.class).setup();
        RecyclerView list = history.get().findViewById(R.id.recyclerView);
        // Storage is empty when the history screen opens, so its list starts with no items.
        assertEquals(0, list.getAdapter().getItemCount());
        // The shadowed ActivityManager reports the history screen as the top task. This is the
        // situation in which the monitor is expected to make that screen reload.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), HistoryActivityRecycled.class);
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));

        // The current time puts the message on today's date, which gives it a date heading. Idling
        // the main looper lets queued work run before the item count is read.
        mMonitor.onNotificationPosted(post("com.whatsapp", "Bob", "Hi", System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();

        // A date heading and the message.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aDeletedWhatsAppMessageIsMarkedAndAlerted() {
        mMonitor.onNotificationPosted(post("com.whatsapp", "Alice", "Secret", 1000));
        mMonitor.onNotificationPosted(post("com.whatsapp", "Alice", "This message was deleted", 2000));

        assertTrue(stored().get(0).deleted);
        // Alert id 102 names the sender in its title and carries the text of the message that was
        // deleted, not the text of the deletion notice.
        Notification alert = shadowOf(mNotificationManager).getNotification(102);
        assertEquals("Alice has deleted this message!", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Secret", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A repeat of the same deletion notice raises no second alert.
        mNotificationManager.cancelAll();
        // This repeat has the same time, 2000, as the notice already handled.
        mMonitor.onNotificationPosted(post("com.whatsapp", "Alice", "This message was deleted", 2000));
        assertNull(shadowOf(mNotificationManager).getNotification(102));
    }

    @Test
    public void twoDeletionsInAChatMarkAndAlertTwoMessages() {
        mMonitor.onNotificationPosted(post("com.whatsapp", "Alice", "First", 1000));
        mMonitor.onNotificationPosted(post("com.whatsapp", "Alice", "Second", 1500));
        mMonitor.onNotificationPosted(post("com.whatsapp", "Alice", "This message was deleted", 2000));
        mMonitor.onNotificationPosted(post("com.whatsapp", "Alice", "This message was deleted", 3000));

        // Both earlier messages end up marked deleted, and the alert left under the shared id 102
        // shows First. The record at index 2 is the first deletion notice itself, which is stored
        // unmarked.
        Notification alert = shadowOf(mNotificationManager).getNotification(102);
        assertEquals("First", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<NotificationData> stored = stored();
        assertTrue(stored.get(0).deleted && stored.get(1).deleted);
        assertFalse(stored.get(2).deleted);
    }

    @Test
    public void anAppOutsideTheListRaisesTheDailyReminderFrom21OnceADay() {
        install("com.other", "Other");
        // The hour is set to 22, at or after 21, and the post comes from a package that is not
        // enabled. This raises reminder 101, which opens MainActivity with origin "1", and the
        // post itself is not stored. After cancelAll, a second post on the same day raises
        // nothing.
        setLocalHour(22);
        mMonitor.onNotificationPosted(post("com.other", "Bob", "Hi", 1000));

        Notification reminder = shadowOf(mNotificationManager).getNotification(101);
        assertEquals("Check today's chat messages", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("1", opens.getStringExtra("origin"));
        assertTrue(stored().isEmpty());

        mNotificationManager.cancelAll();
        mMonitor.onNotificationPosted(post("com.other", "Bob", "Again", 2000));
        assertNull(shadowOf(mNotificationManager).getNotification(101));
    }

    @Test
    public void noDailyReminderBefore21() {
        install("com.other", "Other");
        // Hour 20 is before 21, so no reminder is raised.
        setLocalHour(20);
        mMonitor.onNotificationPosted(post("com.other", "Bob", "Hi", 1000));

        assertNull(shadowOf(mNotificationManager).getNotification(101));
    }

    /** Moves the default time zone so that the clock reads the given hour now. */
    private static void setLocalHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is chosen so that UTC hour plus offset gives the wanted hour. Adding 36 keeps
        // the sum positive, and the result falls in -12..11. Example: for hour 22 at UTC 3, (22 -
        // 3 + 36) % 24 - 12 = -5, and 3 - 5 = -2, which is 22 o'clock local time.
        int offsetHours = ((hour - utcHour + 36) % 24) - 12;
        TimeZone.setDefault(new SimpleTimeZone(offsetHours * 3600 * 1000, "Test"));
    }
}
