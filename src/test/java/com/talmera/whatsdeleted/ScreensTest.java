/*
 * Opens the settings, export and help screens, plus the status screen in the last test, through
 * Robolectric. Each test clicks views and dialog buttons, then checks the preferences, stored
 * records and started intents that result. Records are seeded with Fixtures.store before a screen
 * is built, so the screen sees them during setup. Views are found by id or by tag. Dialog clicks
 * go through clickButton, which idles the main looper so work posted by a click has run before
 * anything is asserted.
 */
package com.talmera.whatsdeleted;

import static com.talmera.whatsdeleted.Fixtures.app;
import static com.talmera.whatsdeleted.Fixtures.record;
import static com.talmera.whatsdeleted.Fixtures.store;
import static com.talmera.whatsdeleted.Fixtures.stored;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static void clickButton(AlertDialog dialog, int which) {
        // Performs the click, then idles the main looper so any work the dialog's handler posts
        // has run before state is checked.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsSwitchReadingOffAndOnAndResetAllRecords() {
        store(record("WhatsApp", "com.whatsapp", "Bob", "Hello", 1000));
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        // List position 0 is the reading switch: the first click turns the preference off, the
        // second turns it back on.
        activity.getListView().performItemClick(null, 0, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("enable_reading_chat_messages", true));
        activity.getListView().performItemClick(null, 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("enable_reading_chat_messages", false));

        // Position 1 asks for confirmation before deleting every record. The negative button keeps
        // the one stored record, and the positive button empties storage.
        activity.getListView().performItemClick(null, 1, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.are_you_sure_to_delete_recs), shadowOf(confirm).getMessage().toString());
        clickButton(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, stored().size());

        activity.getListView().performItemClick(null, 1, 1);
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(stored().isEmpty());
    }

    private static Intent exportMail(ExportActivity activity) throws InterruptedException {
        activity.getWindow().getDecorView().findViewWithTag("export_button").performClick();
        // The mail is put together on a background task.
        Intent chooser = null;
        // Polls up to 100 times at 20 ms each, about two seconds in all, idling the main looper
        // each round so the background result can start the chooser. The mail is the chooser's
        // inner EXTRA_INTENT.
        for (int wait = 0; wait < 100 && chooser == null; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void exportMailsTheChosenDaysRecords() throws Exception {
        // Fixing today at 13:05 makes the formatted time a predictable "01:05 PM". The earlier
        // record is moved two days back, so the spinner lists it by date after All and Today.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 13);
        today.set(Calendar.MINUTE, 5);
        Calendar earlier = (Calendar) today.clone();
        earlier.add(Calendar.DAY_OF_MONTH, -2);
        store(record("WhatsApp", "com.whatsapp", "Alice", "Old news", earlier.getTimeInMillis()),
                record("Telegram", "org.telegram.messenger", "Bob", "Fresh", today.getTimeInMillis()));
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).setup().get();
        Spinner period = activity.findViewById(R.id.period);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < period.getCount(); i++) {
            entries.add(period.getItemAtPosition(i).toString());
        }
        // Rebuilds the spinner's day label in the form day-Mon: for example, the 3rd of March
        // gives "3-Mar".
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String day = earlier.get(Calendar.DAY_OF_MONTH) + "-" + months[earlier.get(Calendar.MONTH)];
        assertEquals(List.of("All", "Today", day), entries);

        // Position 2 exports only the earlier day. The subject adds the year, each body line reads
        // "time day : app : sender : " followed by a newline and the text, and today's record is
        // left out.
        period.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = exportMail(activity);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("My chat message History for " + day + "-" + earlier.get(Calendar.YEAR), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("This Chat message history was sent from Chats Recovered app"));
        assertTrue(body, body.contains("01:05 PM " + day + " : WhatsApp : Alice : \nOld news"));
        assertFalse(body, body.contains("Fresh"));

        // Position 0 exports all records with the bare subject, and Fresh comes before Old news,
        // so the newest record is listed first.
        period.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        mail = exportMail(activity);
        assertEquals("My chat message History", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.indexOf("Fresh") < body.indexOf("Old news"));
    }

    @Test
    public void exportWithNoRecordsOffersNotificationAccess() {
        // With nothing stored, the export screen opens a dialog during setup. Its positive button
        // starts the notification-listener settings action.
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_data_to_export), shadowOf(dialog).getTitle().toString());
        clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void helpSendsAFeedbackMail() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();

        // The feedback mail is wrapped in a chooser, and its inner EXTRA_INTENT holds the
        // ACTION_SEND mail with one recipient.
        activity.getWindow().getDecorView().findViewWithTag("email_us").performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@chatsapp.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void bannersStayHiddenAndBackFinishesAtOnceWithoutAnInterstitial() {
        List<Class<? extends Activity>> screens = List.of(HelpActivity.class, PreferencesActivity.class, ExportActivity.class, WhatsAppStatus.class);
        // Not every layout has adView, so the banner check runs only when the view exists. Every
        // screen must finish on the first back press.
        for (Class<? extends Activity> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            View banner = activity.findViewById(R.id.adView);
            if (banner != null) {
                assertEquals(screen.getName(), View.GONE, banner.getVisibility());
            }
            activity.onBackPressed();
            assertTrue(screen.getName(), activity.isFinishing());
        }
    }
}
