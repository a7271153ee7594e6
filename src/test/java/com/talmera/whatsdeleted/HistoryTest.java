/*
 * Runs the history screen and the per-sender history screen under Robolectric, against records
 * seeded through Fixtures, and reads back the rows RecyclerView has laid out. rows() and row() see
 * only child views that are currently attached, so the tall screen qualifier keeps every row of
 * these small data sets on screen. Record times are built around today's local noon so the Today
 * and Yesterday headings are predictable. Option dialogs are reached by clicking a row and then
 * taking the latest AlertDialog; after any change the main looper is idled before the list is read
 * again.
 */
package com.talmera.whatsdeleted;

import static com.talmera.whatsdeleted.Fixtures.DAY;
import static com.talmera.whatsdeleted.Fixtures.app;
import static com.talmera.whatsdeleted.Fixtures.install;
import static com.talmera.whatsdeleted.Fixtures.record;
import static com.talmera.whatsdeleted.Fixtures.store;
import static com.talmera.whatsdeleted.Fixtures.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmera.whatsdeleted.appslist.AppsListViewActivity;
import com.talmera.whatsdeleted.notification.NotificationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class HistoryTest {
    /**
     * Today at 12:00 local time, with seconds and milliseconds left as they were when the test
     * started. Records sit a minute or a day away from it, so each one falls on today or
     * yesterday.
     */
    private long mTodayNoon;

    @Before
    public void setUp() {
        // Both packages are installed so their stored app names match installed apps. The
        // uninstalled-app test uses a package that is deliberately left out here.
        install("com.whatsapp", "WhatsApp");
        install("org.telegram.messenger", "Telegram");
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        mTodayNoon = noon.getTimeInMillis();
    }

    /**
     * Four records are stored oldest first: a deleted one from yesterday, then three from today at
     * 11:59, 12:00 (the favourite) and 12:01.
     */
    private void storeChats() {
        NotificationData deleted = record("WhatsApp", "com.whatsapp", "Alice", "Gone", mTodayNoon - DAY);
        deleted.deleted = true;
        NotificationData favourite = record("Telegram", "org.telegram.messenger", "Carol", "Keep this", mTodayNoon);
        favourite.fav = true;
        store(deleted, record("WhatsApp", "com.whatsapp", "Bob", "Hello", mTodayNoon - 60000), favourite,
                record("WhatsApp", "com.whatsapp", "Alice", "Hi again", mTodayNoon + 60000));
    }

    /** Each shown row's sender (or the heading's date) and text, top to bottom. */
    private static List<String> rows(Activity activity) {
        // Idling first lets pending adapter changes be laid out. A row whose sender view is shown
        // reads "sender: text"; a heading row hides the sender and reads "# date".
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String note = ((TextView) row.findViewById(R.id.tv_note)).getText().toString();
            rows.add(row.findViewById(R.id.tv_sender).isShown() ? ((TextView) row.findViewById(R.id.tv_sender)).getText() + ": " + note : "# " + note);
        }
        return rows;
    }

    /**
     * Matches on tv_note text, so a heading is found by its date label, such as "Today".
     */
    private static View row(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tv_note)).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not shown");
    }

    /**
     * Idles the looper after setSelection so the reload started by the selection finishes before
     * the next read.
     */
    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> entries(Activity activity, int spinnerId) {
        Spinner spinner = activity.findViewById(spinnerId);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            entries.add(spinner.getItemAtPosition(i).toString());
        }
        return entries;
    }

    /**
     * Clicking a message row opens its options dialog. getRootView from the delete button gives
     * the dialog's whole content, so the other buttons can be looked up from the returned view.
     */
    private static View optionsOf(Activity activity, String text) {
        row(activity, text).performClick();
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.delete_button).getRootView();
    }

    @Test
    public void historyListsNewestFirstUnderDateHeadingsWithFilters() {
        storeChats();
        HistoryActivityRecycled activity = Robolectric.buildActivity(HistoryActivityRecycled.class).setup().get();

        // Newest first, with a heading before each day's run. The colour checks that follow expect
        // white heading text, red text for the deleted record and black for the others, while a
        // favourite row gets the 0xffcce3eb background.
        assertEquals(List.of("# Today", "Alice: Hi again", "Carol: Keep this", "Bob: Hello", "# Yesterday", "Alice: Gone"), rows(activity));
        assertEquals(Color.WHITE, ((TextView) row(activity, "Today").findViewById(R.id.tv_note)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) row(activity, "Gone").findViewById(R.id.tv_note)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) row(activity, "Hello").findViewById(R.id.tv_note)).getCurrentTextColor());
        assertEquals(0xffcce3eb, ((ColorDrawable) row(activity, "Keep this").getBackground()).getColor());
        assertEquals(View.GONE, activity.findViewById(R.id.no_recordings_yet_text).getVisibility());

        // Filter entries are built from stored records: the two fixed entries, then app names
        // ordered by each app's newest record (12:01 before 12:00).
        assertEquals(List.of("All messages", "Favourites", "WhatsApp", "Telegram"), entries(activity, R.id.filters_spinner));
        select(activity, R.id.filters_spinner, 1);
        assertEquals(List.of("# Today", "Carol: Keep this"), rows(activity));
        // Position 2 is the first app. The date list then shows only that app's days, and date
        // position 2 selects Yesterday.
        select(activity, R.id.filters_spinner, 2);
        assertEquals(List.of("All dates", "Today", "Yesterday"), entries(activity, R.id.date_spinner));
        select(activity, R.id.date_spinner, 2);
        assertEquals(List.of("# Yesterday", "Alice: Gone"), rows(activity));
    }

    @Test
    public void emptyHistoryShowsItsTextShortcutAndHelp() {
        // The screen starts with no stored records, so the empty-state text is visible.
        HistoryActivityRecycled activity = Robolectric.buildActivity(HistoryActivityRecycled.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_recordings_yet_text).getVisibility());
        store(record("WhatsApp", "com.whatsapp", "Bob", "Hello", mTodayNoon));
        // The record is stored after the screen is already up, and the static sendBroadcast with
        // this activity is expected to make the list reload.
        HistoryActivityRecycled.sendBroadcast(activity);
        assertEquals(List.of("# Today", "Bob: Hello"), rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.no_recordings_yet_text).getVisibility());
        // The view tagged gotoapplist in the empty state opens the app-list screen.
        activity.getWindow().getDecorView().findViewWithTag("gotoapplist").performClick();
        assertEquals(AppsListViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        assertEquals(activity.getString(R.string.chat_message_help), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void messageOptionsDeleteCopyFavouriteAndViewAllFromTheSender() {
        storeChats();
        HistoryActivityRecycled activity = Robolectric.buildActivity(HistoryActivityRecycled.class).setup().get();
        rows(activity);

        // Delete removes the row and leaves three of the four stored records.
        optionsOf(activity, "Hello").findViewById(R.id.delete_button).performClick();
        assertFalse(rows(activity).contains("Bob: Hello"));
        assertEquals(3, stored().size());
        // Headings shown in rows that held messages before the reload offer no options.
        ShadowAlertDialog.reset();
        // The reset above means any dialog found after these clicks would have come from them.
        row(activity, "Today").performClick();
        row(activity, "Yesterday").performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Copy puts the sender and the text, joined by a newline, on the clipboard.
        optionsOf(activity, "Hi again").findViewById(R.id.copy_text_button).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("Alice\nHi again", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // After the delete, stored order is Gone, Keep this, Hi again, so index 2 is the row being
        // favourited and index 1 is the existing favourite.
        View options = optionsOf(activity, "Hi again");
        assertEquals("Add favorite", ((TextView) options.findViewById(R.id.add_fav_button)).getText().toString());
        options.findViewById(R.id.add_fav_button).performClick();
        assertTrue(stored().get(2).fav);
        rows(activity);
        assertEquals(0xffcce3eb, ((ColorDrawable) row(activity, "Hi again").getBackground()).getColor());
        // The same button on a row that is already a favourite removes the favourite mark.
        optionsOf(activity, "Keep this").findViewById(R.id.add_fav_button).performClick();
        assertFalse(stored().get(1).fav);

        // View-all starts the per-sender screen, with the sender under "user" and the app name
        // under "app".
        optionsOf(activity, "Hi again").findViewById(R.id.view_all_from_user_button).performClick();
        Intent sender = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserHistoryActivityRecycled.class.getName(), sender.getComponent().getClassName());
        assertEquals("Alice", sender.getStringExtra("user"));
        assertEquals("WhatsApp", sender.getStringExtra("app"));
    }

    @Test
    public void messagesOfAnUninstalledAppStillOpenTheirOptions() {
        // The package is not installed in setUp, yet its row is still expected to open options and
        // show the sender's history.
        store(record("Gone", "org.example.gone", "Dan", "Bye", mTodayNoon));
        HistoryActivityRecycled history = Robolectric.buildActivity(HistoryActivityRecycled.class).setup().get();
        rows(history);
        optionsOf(history, "Bye").findViewById(R.id.view_all_from_user_button).performClick();
        Intent sender = shadowOf(history).getNextStartedActivity();
        assertEquals("Dan", sender.getStringExtra("user"));

        // Starts the per-sender screen with the intent captured above; deleting its only record
        // empties the store.
        UserHistoryActivityRecycled activity = Robolectric.buildActivity(UserHistoryActivityRecycled.class, sender).setup().get();
        rows(activity);
        optionsOf(activity, "Bye").findViewById(R.id.delete_button).performClick();
        assertTrue(stored().isEmpty());
    }

    @Test
    public void senderHistoryShowsOneSenderInOneAppAndDeletesThem() {
        storeChats();
        // Adds the same sender under a different app to check that the per-sender screen filters
        // on app as well as on sender.
        store(record("Telegram", "org.telegram.messenger", "Alice", "Other app", mTodayNoon + 120000));
        Intent intent = new Intent(app(), UserHistoryActivityRecycled.class).putExtra("user", "Alice").putExtra("app", "WhatsApp");
        UserHistoryActivityRecycled activity = Robolectric.buildActivity(UserHistoryActivityRecycled.class, intent).setup().get();

        // Only this sender's two records for this app are shown, and its date list covers just
        // their two days.
        assertEquals(List.of("# Today", "Alice: Hi again", "# Yesterday", "Alice: Gone"), rows(activity));
        assertEquals(List.of("All dates", "Today", "Yesterday"), entries(activity, R.id.date_spinner));
        select(activity, R.id.date_spinner, 1);
        assertEquals(List.of("# Today", "Alice: Hi again"), rows(activity));
        optionsOf(activity, "Hi again");
        // On the per-sender screen the view-all option is hidden.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.view_all_from_user).getVisibility());

        // The delete menu item asks for confirmation. The positive button is expected to finish
        // the screen and remove every record from this sender in this app; idling runs the work
        // posted by the click.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        List<String> left = new ArrayList<>();
        for (NotificationData record : stored()) {
            left.add(record.appName + "/" + record.title);
        }
        // What remains keeps its stored order: the other sender in the same app, the favourite,
        // and the record from the other app.
        assertEquals(List.of("WhatsApp/Bob", "Telegram/Carol", "Telegram/Alice"), left);
    }
}
