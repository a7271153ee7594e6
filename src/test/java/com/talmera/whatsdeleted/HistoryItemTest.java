/*
 * Checks HistoryItem's static helpers. They clean notification titles, turn stored records into
 * rows with date headings, and build the arrays behind the app and date filters. Records are
 * written with Fixtures.store and read back by the helpers, so the order of the store calls
 * decides the order the helpers see.
 */
package com.talmera.whatsdeleted;

import static com.talmera.whatsdeleted.Fixtures.DAY;
import static com.talmera.whatsdeleted.Fixtures.app;
import static com.talmera.whatsdeleted.Fixtures.record;
import static com.talmera.whatsdeleted.Fixtures.store;
import static com.talmera.whatsdeleted.Fixtures.storeNumbered;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talmera.whatsdeleted.notification.NotificationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryItemTest {

    @Test
    public void whatsAppMessageCountsAndTrailingColonsLeaveTheTitle() {
        assertEquals("Group", HistoryItem.RemoveWhatsAppNumMessages("Group (2 messages): "));
        assertEquals("Alice", HistoryItem.RemoveWhatsAppNumMessages("Ali\u200Bce (12 messages):"));
        assertEquals("Bob", HistoryItem.RemoveWhatsAppNumMessages("Bob : "));
        assertEquals("Team: Alice", HistoryItem.RemoveWhatsAppNumMessages("Team: Alice"));
        assertNull(HistoryItem.RemoveWhatsAppNumMessages(null));
    }

    /**
     * Collects GetTime() from heading rows only; for a heading it returns the date label.
     */
    private static List<String> headings(List<?> items) {
        List<String> headings = new ArrayList<>();
        for (Object item : items) {
            if (((HistoryItem) item).IsHeading()) {
                headings.add(((HistoryItem) item).GetTime());
            }
        }
        return headings;
    }

    @Test
    public void aHeadingStartsEachRunOfOneDayAndTheListStopsAt400Rows() {
        // 10.5 days after the epoch is noon UTC, so the date stays on the same calendar day in any
        // time zone less than 12 hours from UTC.
        long day1 = 10 * DAY + DAY / 2;
        long day2 = day1 + DAY;
        // Stored order is day1, day2, then day1 plus one second. The expected headings d1, d2, d1
        // show that a heading starts whenever the day changes between neighbouring rows, not once
        // per distinct date. The dates array repeats them the same way after "All dates".
        store(record("WhatsApp", "com.whatsapp", "Bob", "a", day1), record("WhatsApp", "com.whatsapp", "Bob", "b", day2),
                record("WhatsApp", "com.whatsapp", "Bob", "c", day1 + 1000));
        String d1 = HistoryItem.ConvertToShortDate(app(), day1, true);
        String d2 = HistoryItem.ConvertToShortDate(app(), day2, true);

        assertEquals(List.of(d1, d2, d1), headings(HistoryItem.getItems(app(), 0, 0, null, null, null)));
        assertArrayEquals(new String[]{"All dates", d1, d2, d1}, HistoryItem.getDatesArray(app(), 0, 0, null, null));

        // The 450 new records plus the earlier three and their headings come to more than 400
        // rows. The result is expected to be cut to exactly 400 rows, headings included.
        storeNumbered(450, day2 + 1000);
        assertEquals(400, HistoryItem.getItems(app(), 0, 0, null, null, null).size());
    }

    @Test
    public void appsArrayListsAllThenFavouritesThenEachAppNewestFirst() {
        NotificationData favourite = record("Telegram", "org.telegram.messenger", "Carol", "Keep", 2000);
        favourite.fav = true;
        store(record("WhatsApp", "com.whatsapp", "Bob", "a", 1000), favourite, record("Signal", "org.thoughtcrime.securesms", "Dan", "b", 3000),
                record("WhatsApp", "com.whatsapp", "Bob", "c", 4000));

        // After "All messages" and "Favourites", app names are ordered by each app's newest
        // record: 4000, then 3000, then 2000 ms. An app with two records appears only once.
        assertArrayEquals(new String[]{"All messages", "Favourites", "WhatsApp", "Signal", "Telegram"}, HistoryItem.getAppsArray(app()));
        // Filter position 1 is favourites. Its two items are a heading and the single favourite
        // record, so index 1 holds the record's text.
        List<?> favourites = HistoryItem.getItems(app(), 1, 0, null, null, null);
        assertEquals(2, favourites.size());
        assertEquals("Keep", ((HistoryItem) favourites.get(1)).GetText());
    }

    @Test
    public void exportTimesUseTwelveHourClockAndMonthNames() {
        // Shows the 12-hour conversion: hour 0 gives 12 AM, hour 12 gives 12 PM, and hour 23 gives
        // 11 PM. Minutes have two digits, while the day is unpadded and followed by a short month
        // name on a new line.
        assertEquals("12:05 AM\n3-Apr", HistoryItem.ConvertToShortTime(3, 4, 2020, 0, 5, false));
        assertEquals("12:00 PM\n31-Dec", HistoryItem.ConvertToShortTime(31, 12, 2020, 12, 0, false));
        assertEquals("11:59 PM\n1-Jan", HistoryItem.ConvertToShortTime(1, 1, 2020, 23, 59, false));
    }
}
